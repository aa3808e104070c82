/*
 * Drives the one running console through its menus, dialogs and popups. The console is started
 * once for the class and shared, so each test closes the dialogs it opens and reads the newest or
 * selected rows rather than fixed positions. Background work is awaited with sleeps or await
 * conditions, so timing bounds are loose.
 */
package sse.ngts.val2legacy.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static sse.ngts.val2legacy.EzoesFixture.*;

import java.applet.AudioClip;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.BeforeClass;
import org.junit.Test;

import sse.ngts.common.swing.button.JEzToolBarButton;
import sse.ngts.common.swing.combobox.JEzComboBox;
import sse.ngts.val2legacy.internalmonitor.DumpPiece;
import sse.ngts.val2legacy.internalmonitor.InternalMonitorListener;
import sse.ngts.val2legacy.internalmonitor.InternalMonitorManager;

/** Jobs started from the main window of the console started as EZOES.main starts it: its menus and both tables. */
public class MainWindowJobsTest {
    /**
     * Shared by all tests; events added by one test stay in its tables for the next.
     */
    private static MainOperationDlg main;

    @BeforeClass
    public static void startConsole() throws Exception {
        main = start();
    }

    /**
     * Looks through every window for a showing popup menu and returns null when none is shown.
     */
    private static JPopupMenu shownPopup() {
        return List.of(Window.getWindows()).stream().map(w -> find(w, JPopupMenu.class, JPopupMenu::isShowing))
                .filter(Objects::nonNull).findFirst().orElse(null);
    }

    @Test
    public void internalMonitorPollsAtTypedIntervalStopsAndExportsShownRows() throws Exception {
        AtomicInteger polls = new AtomicInteger();
        // Each poll returns a piece whose polls property is the running count, so the count equals
        // the number of polls and its last value is what the table shows.
        InternalMonitorListener counter = () -> {
            DumpPiece piece = new DumpPiece();
            piece.putProperty("polls", polls.incrementAndGet());
            return piece;
        };
        InternalMonitorManager.addListener(counter);
        menu("内部监控");
        Window dlg = awaitWindow(w -> w instanceof JDialog && ((JDialog) w).getTitle().equals("维修通道-内部变量监控"));
        JTextField interval = find(dlg, JTextField.class, t -> true);
        JEzToolBarButton start = find(dlg, JEzToolBarButton.class, b -> "启动监控".equals(b.getToolTipText()));
        JEzToolBarButton stop = find(dlg, JEzToolBarButton.class, b -> "停止监控".equals(b.getToolTipText()));

        onEdt(() -> interval.setText("20"));
        // The click is queued without waiting because it raises a message that must be answered
        // first.
        SwingUtilities.invokeLater(start::doClick);
        // An interval of 20 is below the minimum in the message, so monitoring never starts and no
        // poll happens.
        answer("刷新间隔不能小于[50]", JOptionPane.OK_OPTION);
        Thread.sleep(200);
        assertEquals(0, polls.get());

        onEdt(() -> interval.setText("100"));
        onEdt(start::doClick);
        Thread.sleep(1000);
        onEdt(stop::doClick);
        Thread.sleep(200);
        int n = polls.get();
        // At 100 ms for about 1 s roughly 10 polls are expected; 5 to 14 allows for scheduling
        // delay around the clicks.
        assertTrue("polls in 1 s at 100 ms: " + n, n >= 5 && n <= 14);
        Thread.sleep(400);
        // An unchanged count 400 ms after stopping shows polling really ended.
        assertEquals(n, polls.get());
        InternalMonitorManager.removeListener(counter);

        JTable table = find(dlg, JTable.class, t -> true);
        popup(table, table.getCellRect(0, 0, true), "导出当前页");
        File csv = File.createTempFile("monitor", ".csv");
        JFileChooser chooser = find(awaitWindow(w -> find(w, JFileChooser.class, c -> true) != null), JFileChooser.class, c -> true);
        onEdt(() -> {
            chooser.setSelectedFile(csv);
            chooser.approveSelection();
        });
        answer("保存成功", JOptionPane.OK_OPTION);
        // Expected file: a header line, then one property,value line per row as displayed,
        // compared line by line as UTF-8.
        List<String> shown = new ArrayList<String>(List.of("属性,值"));
        for (int row = 0; row < table.getRowCount(); row++) {
            shown.add(table.getValueAt(row, 0) + "," + table.getValueAt(row, 1));
        }
        // The table must show the final poll count n.
        assertTrue(shown.contains("polls," + n));
        assertEquals(shown, Files.readAllLines(csv.toPath(), StandardCharsets.UTF_8));

        click(dlg, "关闭");
        await("closed", 5000, () -> !dlg.isDisplayable());
    }

    @Test
    public void dbTruncateListsOperatorsAsksPasswordRunsBackupAndCloses() throws Exception {
        menu("清理接口表数据");
        Window dlg = awaitWindow(w -> w instanceof JDialog && ((JDialog) w).getTitle().equals("数据库日初清理备份"));
        JEzComboBox operators = find(dlg, JEzComboBox.class, c -> true);
        // Two leading items, then the fixture's two operators, so index 2 selects operator(0).
        assertEquals(4, operators.getItemCount());
        assertEquals(List.of(operator(0), operator(1)), List.of(operators.getItemAt(2), operators.getItemAt(3)));
        onEdt(() -> operators.setSelectedIndex(2));
        click(dlg, "清理");
        // The first click, with no password entered, only asks for the database password.
        answer("请输入数据库口令", JOptionPane.OK_OPTION);

        // A wrong password: the backup-and-clear runs and fails at the database, which keeps its tables.
        onEdt(() -> find(dlg, JPasswordField.class, p -> true).setText("wrong"));
        click(dlg, "清理");
        // The confirmation names the selected operator's session; YES lets the backup run, which
        // fails on the wrong password.
        answer("确认要向以下PBU进行数据库清理备份操作吗？\n" + operator(0).getSessionId(), JOptionPane.YES_OPTION);
        answer("数据库备份清理操作失败", JOptionPane.OK_OPTION);

        click(dlg, "关闭");
        await("closed", 5000, () -> !dlg.isDisplayable());
    }

    @Test
    public void logLevelMenuSetsRootLevel() throws Exception {
        menu("ERROR");
        // The level is checked by polling because the menu action need not apply it before menu
        // returns.
        await("ERROR", 5000, () -> Level.ERROR.equals(Logger.getRootLogger().getLevel()));
        menu("DEBUG");
        await("DEBUG", 5000, () -> Level.DEBUG.equals(Logger.getRootLogger().getLevel()));
    }

    @Test
    public void aboutOpensAndCloses() throws Exception {
        menu("关于");
        Window about = awaitWindow(w -> w instanceof AboutDlg);
        click(about, "确定");
        await("closed", 5000, () -> !about.isDisplayable());
    }

    @Test
    public void warningBeepsUntilConfirmedAndStopAlarmStopsIt() throws Exception {
        AlarmLoop alarm = AlarmLoop.getInstance();
        Field clip = AlarmLoop.class.getDeclaredField("audioClip");
        clip.setAccessible(true);
        // The alarm's clip must have loaded from the working directory; otherwise there is no
        // sound to replace.
        assertNotNull("./misc/warning.wav must be in the working directory", clip.get(alarm));
        // Stops any beep left from earlier tests before the clip is swapped.
        UIUtil.stopBeep();
        Thread.sleep(200);
        AtomicInteger loops = new AtomicInteger();
        AtomicInteger stops = new AtomicInteger();
        // Stands in for the sound device: counts the loop and stop calls the alarm thread makes.
        clip.set(alarm, Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { AudioClip.class },
                (p, m, args) -> (m.getName().equals("loop") ? loops : stops).incrementAndGet()));

        // alertNewFrame runs on its own thread because it stays blocked until the warning is
        // confirmed, as the isAlive checks show.
        Thread warner = new Thread(() -> UIUtil.alertNewFrame("test warning"));
        warner.start();
        Window frame = awaitWindow(w -> w instanceof UIUtil.WarningFrame);
        Thread.sleep(400);
        assertEquals(1, loops.get());
        assertTrue(warner.isAlive());
        click(frame, "确定");
        warner.join(2000);
        assertFalse(warner.isAlive());
        // Confirming the warning ends the call without stopping the sound; only the stop-alarm
        // menu below stops it. The proxy counts any call other than loop as a stop.
        assertEquals(0, stops.get());

        menu("停止报警");
        Thread.sleep(300);
        assertEquals(1, stops.get());
    }

    @Test
    public void showDetailOpensOperatorDetailWithItsErrorTables() throws Exception {
        onEdt(() -> {
            // An H event feeds the host error table and an L event the local one; each appears as
            // the last row, text in column 2.
            main.onEvent(EventInfo.createEvent('H', operator(0).getSessionId(), "host refused", null, 1234));
            main.onEvent(EventInfo.createEvent('L', operator(0).getSessionId(), "local trouble", null, 7));
        });
        popup(0, "查看详细");
        Window dlg = awaitWindow(w -> w instanceof OperatorDetailDlg);
        // The host error table is above the local error table, the last two tables of the dialog.
        List<JTable> tables = all(dlg, JTable.class, t -> true);
        JTable host = tables.get(tables.size() - 2), local = tables.get(tables.size() - 1);
        assertEquals("host refused", host.getValueAt(host.getRowCount() - 1, 2));
        assertEquals("local trouble", local.getValueAt(local.getRowCount() - 1, 2));
        assertTrue(host.getDefaultRenderer(Object.class) instanceof MainOperationDlg.SysInfoTableRenderer);
        // Painting into an off-screen image runs the dialog's renderers; any renderer exception
        // fails the test.
        BufferedImage image = new BufferedImage(dlg.getWidth(), dlg.getHeight(), BufferedImage.TYPE_INT_RGB);
        onEdt(() -> dlg.paint(image.getGraphics()));

        click(dlg, "退出");
        await("closed", 5000, () -> !dlg.isDisplayable());
    }

    @Test
    public void sysInfoPopupPicksTheClickedRow() throws Exception {
        JTable table = main.getSysInfoTable();
        onEdt(() -> {
            main.onEvent(EventInfo.createEvent('M', operator(0).getSessionId(), "older", null, -1));
            main.onEvent(EventInfo.createEvent('M', operator(0).getSessionId(), "newer", null, -1));
            // Newest first: row 0 is "newer", row 1 "older".
            table.dispatchEvent(mouse(table, MouseEvent.MOUSE_PRESSED, table.getCellRect(1, 4, true), MouseEvent.BUTTON3, 1));
        });
        assertEquals(1, table.getSelectedRow());
        assertEquals("older", ((EventInfo) table.getValueAt(table.getSelectedRow(), 4)).getInfo());
        JPopupMenu popup = shownPopup();
        assertNotNull(popup);
        onEdt(() -> popup.setVisible(false));

        onEdt(() -> {
            // A point 3 pixels below the last row lies on no row, so no popup may appear.
            Rectangle below = table.getCellRect(table.getRowCount() - 1, 4, true);
            below.translate(0, below.height + 3);
            table.dispatchEvent(mouse(table, MouseEvent.MOUSE_PRESSED, below, MouseEvent.BUTTON3, 1));
        });
        assertNull(shownPopup());
    }
}
