package sse.ngts.val2legacy;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.Permission;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;

import sse.ngts.connector.cs.ref.InqCommonRef;
import sse.ngts.val2legacy.data.bean.UserInfo;
import sse.ngts.val2legacy.session.Operator;
import sse.ngts.val2legacy.ui.EventInfo;
import sse.ngts.val2legacy.ui.LogonDlg;
import sse.ngts.val2legacy.ui.MainOperationDlg;

/**
 * Starts the program in the test JVM as EZOES.main does (working directory = a copy of ./run, the
 * committed settings), then drives its Swing windows as a user would, and reads/writes an
 * operator's interface tables over JDBC. Needs MariaDB (stubs/db-setup.sh), the stand-in exchange
 * on the configured envNo and a display (Xvfb).
 */
public final class EzoesFixture {
    public static final String[] PWD = { "11111111", "22222222" };
    public static final String DB_PWD = "ezoes";

    private static MainOperationDlg main;
    /** Exit codes the program asked for; System.exit from program code does not end the test JVM. */
    public static final List<Integer> exits = new ArrayList<Integer>();

    /** Starts the console once per JVM and answers the non-production prompt with "yes". */
    public static synchronized MainOperationDlg start(String... args) throws Exception {
        if (main != null) {
            return main;
        }
        // The start script puts Maven's mina-core-<version>.jar on the class path as lib/mina-core.jar.
        String cp = System.getProperty("java.class.path");
        for (String e : cp.split(File.pathSeparator)) {
            if (e.matches(".*mina-core-[0-9.]*\\.jar") && !cp.contains("mina-core.jar")) {
                File lib = new File("lib/mina-core.jar");
                lib.getParentFile().mkdirs();
                Files.copy(new File(e).toPath(), lib.toPath(), StandardCopyOption.REPLACE_EXISTING);
                System.setProperty("java.class.path", cp + File.pathSeparator + lib.getAbsolutePath());
            }
        }
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkPermission(Permission perm, Object context) {
            }

            @Override
            public void checkExit(int status) {
                for (StackTraceElement f : new Throwable().getStackTrace()) {
                    if (f.getClassName().startsWith("sse.ngts.") && !f.getClassName().startsWith(EzoesFixture.class.getName())) {
                        synchronized (exits) {
                            exits.add(status);
                        }
                        throw new SecurityException("exit " + status + " trapped by the test");
                    }
                }
            }
        });
        Thread t = new Thread(() -> EZOES.main(args), "EZOES-main");
        t.start();
        // main waits in the non-production prompt; "yes" goes on until main is through.
        for (long end = System.currentTimeMillis() + 60000; t.isAlive() && System.currentTimeMillis() < end; Thread.sleep(100)) {
            for (Window w : Window.getWindows()) {
                JOptionPane p = find(w, JOptionPane.class, x -> String.valueOf(x.getMessage()).contains("您现在的EzOES配置使用的是"));
                if (w.isShowing() && p != null && modalLoopsEntered()) {
                    onEdt(() -> p.setValue(JOptionPane.YES_OPTION));
                }
            }
        }
        if (t.isAlive()) {
            throw new AssertionError("start-up hangs in " + java.util.Arrays.toString(t.getStackTrace()));
        }
        main = MainOperationDlg.getInstance();
        return main;
    }

    public static Operator operator(int row) {
        return LegacyEngine.getInstance().getOperByIndex(row);
    }

    public static JTable operTable() throws Exception {
        return find(start(), JTable.class, t -> t.getColumnCount() > 10);
    }

    /** The operator row's state cell as shown (运行, 停止, ...). */
    public static String stateShown(int row) throws Exception {
        JTable t = operTable();
        for (int c = 0; c < t.getColumnCount(); c++) {
            Object v = t.getValueAt(row, c);
            if (v instanceof String && ((String) v).matches("停止|初始化中|运行|正在注销|正在登录")) {
                return (String) v;
            }
        }
        return null;
    }

    public static MouseEvent mouse(JTable t, int id, Rectangle cell, int button, int clicks) {
        int mask = button == MouseEvent.BUTTON3 ? InputEvent.BUTTON3_DOWN_MASK : InputEvent.BUTTON1_DOWN_MASK;
        return new MouseEvent(t, id, System.currentTimeMillis(), mask, cell.x + 2, cell.y + 2, clicks, false, button);
    }

    /** Right-clicks the operator row and clicks the popup item whose text starts with text. */
    public static void popup(int row, String text) throws Exception {
        JTable t = operTable();
        popup(t, t.getCellRect(row, 3, true), text);
    }

    /** Right-clicks the table cell and clicks the popup item whose text starts with text. */
    public static void popup(JTable t, Rectangle cell, String text) throws Exception {
        onEdt(() -> t.dispatchEvent(mouse(t, MouseEvent.MOUSE_CLICKED, cell, MouseEvent.BUTTON3, 1)));
        JPopupMenu menu = find(awaitWindow(w -> find(w, JPopupMenu.class, p -> p.isShowing()) != null), JPopupMenu.class, p -> true);
        JMenuItem item = menuItem(menu, text);
        if (!item.isEnabled()) {
            onEdt(() -> menu.setVisible(false));
            throw new AssertionError(text + " is disabled");
        }
        SwingUtilities.invokeLater(() -> {
            menu.setVisible(false);
            item.doClick();
        });
    }

    /** Double-clicks the operator row (toggles its check box). */
    public static void doubleClick(int row) throws Exception {
        JTable t = operTable();
        Rectangle cell = t.getCellRect(row, 3, true);
        onEdt(() -> {
            for (int n = 1; n <= 2; n++) {
                for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED }) {
                    t.dispatchEvent(mouse(t, id, cell, MouseEvent.BUTTON1, n));
                }
            }
        });
    }

    /** Clicks an item of the main window's menu bar. */
    public static void menu(String text) throws Exception {
        JMenuItem item = menuItem(start().getJMenuBar(), text);
        SwingUtilities.invokeLater(item::doClick);
    }

    /** 启动 from the row popup, then the logon dialog filled with the operator and DB passwords. */
    public static void logon(int row, String pwd, String dbPwd) throws Exception {
        popup(row, "启动");
        Window dlg = awaitWindow(w -> w instanceof LogonDlg);
        List<JTextField> fields = all(dlg, JTextField.class, f -> f.isEditable());
        onEdt(() -> {
            fields.get(0).setText(pwd);
            fields.get(1).setText(dbPwd);
        });
        click(dlg, "启动");
    }

    /** Logs the operator in from the logon dialog and waits until the row shows it running. */
    public static void startOperator(int row) throws Exception {
        logon(row, PWD[row], DB_PWD);
        await("operator " + row + " running", 30000, () -> operator(row).getOperInfo().getState() == 3);
    }

    /** Stops the operator, empties its tables and starts it again from the logon dialog. */
    public static void fresh(int row) throws Exception {
        stopOperator(row);
        clean(row);
        startOperator(row);
    }

    /** A first rec_num no earlier run has sent to the exchange (it keeps answers per user and rec_num). */
    public static int recBase() throws InterruptedException {
        Thread.sleep(1000);
        return (int) (System.currentTimeMillis() / 1000 % 900000) * 100;
    }

    /** The trade date the exchange gave at login. */
    public static String tradeDate() {
        return InqCommonRef.getInstance().getTradeDate();
    }

    /** The texts of the system information list for the session, newest first. */
    public static List<String> events(String sessionId) throws Exception {
        JTable t = start().getSysInfoTable();
        List<String> out = new ArrayList<String>();
        onEdt(() -> {
            for (int r = 0; r < t.getRowCount(); r++) {
                EventInfo e = (EventInfo) t.getValueAt(r, 4);
                if (sessionId.equals(e.getOperator())) {
                    out.add(e.getInfo());
                }
            }
        });
        return out;
    }

    /** 停止 from the row popup, confirmed; waits until it is stopped. */
    public static void stopOperator(int row) throws Exception {
        if (operator(row).getOperInfo().getState() == 1) {
            return;
        }
        await("operator " + row + " running", 30000, () -> operator(row).getOperInfo().getState() == 3);
        popup(row, "停止");
        answer("确认要停止操作员", JOptionPane.YES_OPTION);
        await("operator " + row + " stopped", 30000, () -> operator(row).getOperInfo().getState() == 1);
    }

    public static void click(Window w, String textStart) throws Exception {
        AbstractButton b = find(w, JButton.class, x -> x.getText() != null && x.getText().startsWith(textStart));
        SwingUtilities.invokeLater(b::doClick);
    }

    public static JMenuItem menuItem(MenuElement root, String text) {
        for (MenuElement e : root.getSubElements()) {
            JMenuItem found = e instanceof JMenuItem && ((JMenuItem) e).getText().startsWith(text) ? (JMenuItem) e : menuItem(e, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public static <T> T find(Component c, Class<T> type, Predicate<T> test) {
        List<T> l = all(c, type, test);
        return l.isEmpty() ? null : l.get(0);
    }

    /** All components of the type under c (c included) that pass the test, in tree order. */
    public static <T> List<T> all(Component c, Class<T> type, Predicate<T> test) {
        List<T> found = new ArrayList<T>();
        if (type.isInstance(c) && test.test(type.cast(c))) {
            found.add(type.cast(c));
        }
        for (Component child : c instanceof Container ? ((Container) c).getComponents() : new Component[0]) {
            found.addAll(all(child, type, test));
        }
        return found;
    }

    public static Window awaitWindow(Predicate<Window> test) throws InterruptedException {
        for (int i = 0; i < 800; i++) {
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
    public static String answer(String text, Object value) throws Exception {
        Window w = awaitWindow(x -> x instanceof Dialog && find(x, JOptionPane.class, p -> ((Dialog) x).getTitle().contains(text)
                || String.valueOf(p.getMessage()).contains(text)) != null);
        JOptionPane pane = find(w, JOptionPane.class, p -> true);
        await("the dialog's event loop", 10000, EzoesFixture::modalLoopsEntered);
        onEdt(() -> pane.setValue(value));
        return String.valueOf(pane.getMessage());
    }

    /**
     * False while a thread is inside Dialog.show but not yet in the dialog's event loop: a modal
     * dialog shown from a thread other than the event thread and closed in that moment leaves
     * that thread waiting for ever.
     */
    private static boolean modalLoopsEntered() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement f : stack) {
                if (f.getClassName().equals("java.awt.WaitDispatchSupport")) {
                    break;
                }
                if (f.getClassName().equals("java.awt.Dialog") && f.getMethodName().equals("show")) {
                    return false;
                }
            }
        }
        return true;
    }

    public static void await(String what, long millis, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(100);
        }
    }

    /** The value of c, with a checked exception rethrown unchecked (for conditions). */
    public static <T> T call(Callable<T> c) {
        try {
            return c.call();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static void onEdt(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }

    // ---- the operator's interface tables ----

    /** A connection to the operator's database, as configured for it. */
    public static Connection db(int row) throws SQLException {
        UserInfo u = operator(row).getUserInfo();
        return DriverManager.getConnection(u.getJdbcUrl(), u.getDbUserName(), DB_PWD);
    }

    /** Empties the operator's send, confirm and receive tables (the operator must be stopped). */
    public static void clean(int row) throws SQLException {
        UserInfo u = operator(row).getUserInfo();
        try (Connection c = db(row)) {
            for (String t : new String[] { u.getRequestTable(), u.getOrderConfirmTable(), u.getTradeConfirmTable() }) {
                c.createStatement().executeUpdate("delete from " + t);
            }
        }
    }

    /** Inserts one order (owflag ORD) or cancel (WTH, ordrec = the order's rec_num) in the send table. */
    public static void insertOrder(int row, int recNum, String date, String stock, String bs, String price, String qty,
            String owflag, String ordrec) throws SQLException {
        try (Connection c = db(row); PreparedStatement ps = c.prepareStatement("insert into " + operator(row).getUserInfo().getRequestTable()
                + " (rec_num, date, time, reff, acc, stock, bs, price, qty, status, owflag, ordrec, firmid, branchid)"
                + " values (?, ?, '09:30:00', ?, 'A123456789', ?, ?, ?, ?, ' ', ?, ?, ?, '00001')")) {
            Object[] v = { recNum, date, reff(recNum), stock, bs, price, qty, owflag, ordrec,
                    operator(row).getUserInfo().getPbu() };
            for (int i = 0; i < v.length; i++) {
                ps.setObject(i + 1, v[i]);
            }
            ps.executeUpdate();
        }
    }

    /** Runs an insert/update/delete with parameters on the operator's database. */
    public static int update(int row, String sql, Object... args) throws SQLException {
        try (Connection c = db(row); PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                ps.setObject(i + 1, args[i]);
            }
            return ps.executeUpdate();
        }
    }

    /** The reff (and trade sqbh) insertOrder gives the row. */
    public static String reff(int recNum) {
        return String.format("R%09d", recNum % 1000000000);
    }

    /** Rows of a query, each a list of column values as strings. */
    public static List<List<String>> rows(int row, String sql, Object... args) throws SQLException {
        try (Connection c = db(row); PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                ps.setObject(i + 1, args[i]);
            }
            List<List<String>> out = new ArrayList<List<String>>();
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                List<String> r = new ArrayList<String>();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    r.add(rs.getString(i));
                }
                out.add(r);
            }
            return out;
        }
    }

    /** Polls the query until it gives at least n rows, and returns them. */
    public static List<List<String>> awaitRows(int row, int n, String sql, Object... args) throws Exception {
        List<List<String>>[] last = new List[1];
        await(n + " rows of " + sql, 30000, () -> {
            try {
                last[0] = rows(row, sql, args);
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
            return last[0].size() >= n;
        });
        return last[0];
    }

    private EzoesFixture() {
    }
}
