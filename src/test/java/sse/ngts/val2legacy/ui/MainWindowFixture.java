package sse.ngts.val2legacy.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.Predicate;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;

import sse.ngts.val2legacy.configuration.Configuration;

/**
 * Builds the program's main window once per test JVM on a throw-away configuration (one operator,
 * no database behind it) and finds and drives windows as a user would. Tests run under Xvfb.
 */
final class MainWindowFixture {
    static final String SESSION = "12345OPER01";

    private static MainOperationDlg main;

    static synchronized MainOperationDlg main() throws Exception {
        if (main == null) {
            File dir = Files.createTempDirectory("ezoes-ui").toFile();
            File ini = new File(dir, "SystemConfiguration.ini");
            Files.write(ini.toPath(), ("[System]\nOperatorCounts=1\n[oper1]\nOperCode=" + SESSION
                    + "\nDbUser=ezoes\njdbc.driver=org.mariadb.jdbc.Driver\njdbc.url=jdbc:mariadb://127.0.0.1:1/ezoes\n"
                    + "SendTable=ordwth\nConfirmTable=ordwth2\nReceiveTable=cjhb\nWanRetry=3\nWanTimeOut=10\n"
                    + "GwipCounts=1\nGwip1=127.0.0.1:1\nLocalIP1=127.0.0.1\n").getBytes(StandardCharsets.UTF_8));
            // The settings file names are fixed relative paths; point them at the temp copy.
            Configuration cfg = Configuration.getInstance();
            set(cfg, "sysconf", ini.getPath());
            set(cfg, "pwdconf", new File(dir, "security.dat").getPath());
            set(cfg, "logs", dir.getPath() + "/logs/");
            main = MainOperationDlg.getInstance();
        }
        return main;
    }

    static void set(Object target, String field, Object value) throws Exception {
        Field f = target.getClass().getDeclaredField(field);
        f.setAccessible(true);
        f.set(target, value);
    }

    static Object get(Object target, String field) throws Exception {
        Field f = target.getClass().getDeclaredField(field);
        f.setAccessible(true);
        return f.get(target);
    }

    /** The menu item with this text anywhere under the given menu element. */
    static JMenuItem menuItem(MenuElement root, String text) {
        for (MenuElement e : root.getSubElements()) {
            if (e instanceof JMenuItem && text.equals(((JMenuItem) e).getText())) {
                return (JMenuItem) e;
            }
            JMenuItem found = menuItem(e, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** First component of the type under c (c included) that passes the test. */
    static <T> T find(Component c, Class<T> type, Predicate<T> test) {
        if (type.isInstance(c) && test.test(type.cast(c))) {
            return type.cast(c);
        }
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                T found = find(child, type, test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Waits up to 10 s for a showing window that passes the test. */
    static Window awaitWindow(Predicate<Window> test) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && test.test(w)) {
                    return w;
                }
            }
            Thread.sleep(50);
        }
        StringBuilder sb = new StringBuilder("window not shown; showing:");
        for (Window w : Window.getWindows()) {
            if (w.isShowing()) {
                JOptionPane p = find(w, JOptionPane.class, x -> true);
                sb.append(" [").append(w instanceof Dialog ? ((Dialog) w).getTitle() : w.getClass().getSimpleName())
                        .append(p == null ? "" : ": " + p.getMessage()).append("]");
            }
        }
        throw new AssertionError(sb.toString());
    }

    /** Waits for an option pane whose title or message contains text and answers it with value. */
    static JOptionPane answer(String text, Object value) throws Exception {
        Window w = awaitWindow(x -> find(x, JOptionPane.class, p -> ((Dialog) x).getTitle().contains(text)
                || String.valueOf(p.getMessage()).contains(text)) != null);
        JOptionPane pane = find(w, JOptionPane.class, p -> true);
        SwingUtilities.invokeAndWait(() -> pane.setValue(value));
        return pane;
    }

    static void onEdt(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }

    private MainWindowFixture() {
    }
}
