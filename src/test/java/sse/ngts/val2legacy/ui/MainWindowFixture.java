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
 * Builds the program's main window once per test JVM on a throw-away configuration (one operator
 * whose database does not answer), and finds and drives windows as a user would. Needs a display
 * (Xvfb) and ./misc/ of the run directory in the working directory.
 */
final class MainWindowFixture {
    static final String SESSION = "12345OPER01";

    private static MainOperationDlg main;

    static synchronized MainOperationDlg main() throws Exception {
        if (main == null) {
            File dir = Files.createTempDirectory("ezoes-ui").toFile();
            File ini = new File(dir, "SystemConfiguration.ini");
            Files.write(ini.toPath(), ("[System]\nOperatorCounts=1\n[oper1]\nOperCode=" + SESSION + "\nDbUser=ezoes\n"
                    + "jdbc.driver=org.mariadb.jdbc.Driver\njdbc.url=jdbc:mariadb://127.0.0.1:1/ezoes\nSendTable=ordwth\n"
                    + "ConfirmTable=ordwth2\nReceiveTable=cjhb\nWanRetry=3\nWanTimeOut=10\nGwipCounts=1\n"
                    + "Gwip1=127.0.0.1:1\nLocalIP1=127.0.0.1\n").getBytes(StandardCharsets.UTF_8));
            // The settings file names are fixed relative paths; point them at the temp files.
            Configuration cfg = Configuration.getInstance();
            field(cfg, "sysconf").set(cfg, ini.getPath());
            field(cfg, "pwdconf").set(cfg, new File(dir, "security.dat").getPath());
            field(cfg, "logs").set(cfg, dir.getPath() + "/logs/");
            main = MainOperationDlg.getInstance();
        }
        return main;
    }

    static Field field(Object target, String name) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static JMenuItem menuItem(MenuElement root, String text) {
        for (MenuElement e : root.getSubElements()) {
            JMenuItem found = e instanceof JMenuItem && text.equals(((JMenuItem) e).getText()) ? (JMenuItem) e : menuItem(e, text);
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
        for (Component child : c instanceof Container ? ((Container) c).getComponents() : new Component[0]) {
            T found = find(child, type, test);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static Window awaitWindow(Predicate<Window> test) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && test.test(w)) {
                    return w;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("window not shown");
    }

    /** Waits for an option pane whose title or message contains text and answers it with value. */
    static void answer(String text, Object value) throws Exception {
        Window w = awaitWindow(x -> find(x, JOptionPane.class, p -> ((Dialog) x).getTitle().contains(text)
                || String.valueOf(p.getMessage()).contains(text)) != null);
        onEdt(() -> find(w, JOptionPane.class, p -> true).setValue(value));
    }

    static void onEdt(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }

    private MainWindowFixture() {
    }
}
