package sse.ngts.val2legacy.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static sse.ngts.val2legacy.ui.MainWindowFixture.*;

import java.applet.AudioClip;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.Test;

import sse.ngts.common.swing.button.JEzToolBarButton;
import sse.ngts.common.swing.combobox.JEzComboBox;
import sse.ngts.val2legacy.internalmonitor.DumpPiece;
import sse.ngts.val2legacy.internalmonitor.InternalMonitorListener;
import sse.ngts.val2legacy.internalmonitor.InternalMonitorManager;
import sse.ngts.val2legacy.session.Operator;

/** Jobs started from the main window: its menus, the operator table and the system-information table. */
public class MainWindowJobsTest {

    private static JButton button(Window w, String text) {
        return find(w, JButton.class, b -> text.equals(b.getText()));
    }

    private static MouseEvent rightClick(JTable table, int id, int x, int y) {
        return new MouseEvent(table, id, System.currentTimeMillis(), InputEvent.BUTTON3_DOWN_MASK, x, y, 1, false,
                MouseEvent.BUTTON3);
    }

    @Test
    public void internalMonitorPollsAtTypedIntervalStopsAndExportsShownRows() throws Exception {
        MainOperationDlg main = main();
        AtomicInteger polls = new AtomicInteger();
        InternalMonitorListener counter = () -> {
            DumpPiece piece = new DumpPiece();
            piece.putProperty("polls", polls.incrementAndGet());
            return piece;
        };
        InternalMonitorManager.addListener(counter);
        onEdt(() -> menuItem(main.getJMenuBar(), "内部监控").doClick());
        Window dlg = awaitWindow(w -> w instanceof JDialog && ((JDialog) w).getTitle().equals("维修通道-内部变量监控"));
        JTextField interval = find(dlg, JTextField.class, t -> true);
        JEzToolBarButton start = find(dlg, JEzToolBarButton.class, b -> "启动监控".equals(b.getToolTipText()));
        JEzToolBarButton stop = find(dlg, JEzToolBarButton.class, b -> "停止监控".equals(b.getToolTipText()));

        onEdt(() -> interval.setText("20"));
        SwingUtilities.invokeLater(start::doClick);
        answer("刷新间隔不能小于[50]", JOptionPane.OK_OPTION);
        Thread.sleep(200);
        assertEquals(0, polls.get());

        onEdt(() -> interval.setText("100"));
        onEdt(start::doClick);
        Thread.sleep(1000);
        onEdt(stop::doClick);
        Thread.sleep(200);
        int n = polls.get();
        assertTrue("polls in 1 s at 100 ms: " + n, n >= 5 && n <= 14);
        Thread.sleep(400);
        assertEquals(n, polls.get());
        InternalMonitorManager.removeListener(counter);

        JTable table = find(dlg, JTable.class, t -> true);
        onEdt(() -> table.dispatchEvent(rightClick(table, MouseEvent.MOUSE_CLICKED, 5, 5)));
        JMenuItem export = find(awaitWindow(w -> find(w, JMenuItem.class, i -> "导出当前页".equals(i.getText())) != null),
                JMenuItem.class, i -> "导出当前页".equals(i.getText()));
        SwingUtilities.invokeLater(export::doClick);
        File csv = File.createTempFile("monitor", ".csv");
        JFileChooser chooser = find(awaitWindow(w -> find(w, JFileChooser.class, c -> true) != null), JFileChooser.class, c -> true);
        onEdt(() -> {
            chooser.setSelectedFile(csv);
            chooser.approveSelection();
        });
        answer("保存成功", JOptionPane.OK_OPTION);
        List<String> shown = new ArrayList<String>(List.of("属性,值"));
        for (int row = 0; row < table.getRowCount(); row++) {
            shown.add(table.getValueAt(row, 0) + "," + table.getValueAt(row, 1));
        }
        assertTrue(shown.contains("polls," + n));
        assertEquals(shown, Files.readAllLines(csv.toPath(), StandardCharsets.UTF_8));

        onEdt(button(dlg, "关闭")::doClick);
        assertFalse(dlg.isDisplayable());
    }

    @Test
    public void dbTruncateListsOperatorsAsksPasswordRunsBackupAndCloses() throws Exception {
        MainOperationDlg main = main();
        SwingUtilities.invokeLater(() -> menuItem(main.getJMenuBar(), "清理接口表数据").doClick());
        Window dlg = awaitWindow(w -> w instanceof JDialog && ((JDialog) w).getTitle().equals("数据库日初清理备份"));
        JEzComboBox operators = find(dlg, JEzComboBox.class, c -> true);
        assertEquals(3, operators.getItemCount());
        assertEquals(SESSION, ((Operator) operators.getItemAt(2)).getSessionId());
        onEdt(() -> operators.setSelectedIndex(2));
        SwingUtilities.invokeLater(button(dlg, "清理")::doClick);
        answer("请输入数据库口令", JOptionPane.OK_OPTION);

        onEdt(() -> find(dlg, JPasswordField.class, p -> true).setText("secret"));
        SwingUtilities.invokeLater(button(dlg, "清理")::doClick);
        answer("确认要向以下PBU进行数据库清理备份操作吗？\n" + SESSION, JOptionPane.YES_OPTION);
        // The fixture's operator has no database, so the backup-and-clear reports its failure.
        answer("数据库备份清理操作失败", JOptionPane.OK_OPTION);

        onEdt(button(dlg, "关闭")::doClick);
        assertFalse(dlg.isDisplayable());
    }

    @Test
    public void logLevelMenuSetsRootLevel() throws Exception {
        MainOperationDlg main = main();
        onEdt(() -> menuItem(main.getJMenuBar(), "ERROR").doClick());
        assertEquals(Level.ERROR, Logger.getRootLogger().getLevel());
        onEdt(() -> menuItem(main.getJMenuBar(), "DEBUG").doClick());
        assertEquals(Level.DEBUG, Logger.getRootLogger().getLevel());
    }

    @Test
    public void aboutOpensAndCloses() throws Exception {
        MainOperationDlg main = main();
        SwingUtilities.invokeLater(() -> menuItem(main.getJMenuBar(), "关于(A)").doClick());
        Window about = awaitWindow(w -> w instanceof AboutDlg);
        onEdt(button(about, "确定")::doClick);
        assertFalse(about.isDisplayable());
    }

    @Test
    public void warningBeepsUntilConfirmedAndStopAlarmStopsIt() throws Exception {
        MainOperationDlg main = main();
        AlarmLoop alarm = AlarmLoop.getInstance();
        assertNotNull("./misc/warning.wav must be in the working directory", field(alarm, "audioClip").get(alarm));
        UIUtil.stopBeep();
        Thread.sleep(200);
        AtomicInteger loops = new AtomicInteger();
        AtomicInteger stops = new AtomicInteger();
        // Stands in for the sound device: counts the loop and stop calls the alarm thread makes.
        field(alarm, "audioClip").set(alarm, Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { AudioClip.class }, (p, m, args) -> (m.getName().equals("loop") ? loops : stops).incrementAndGet()));

        Thread warner = new Thread(() -> UIUtil.alertNewFrame("test warning"));
        warner.start();
        Window frame = awaitWindow(w -> w instanceof UIUtil.WarningFrame);
        Thread.sleep(400);
        assertEquals(1, loops.get());
        assertTrue(warner.isAlive());
        onEdt(button(frame, "确定")::doClick);
        warner.join(2000);
        assertFalse(warner.isAlive());
        assertEquals(0, stops.get());

        onEdt(() -> menuItem(main.getJMenuBar(), "停止报警(T)").doClick());
        Thread.sleep(300);
        assertEquals(1, stops.get());
    }

    @Test
    public void showDetailOpensOperatorDetailWithItsErrorTables() throws Exception {
        MainOperationDlg main = main();
        onEdt(() -> {
            main.onEvent(EventInfo.createEvent('H', SESSION, "host refused", null, 1234));
            main.onEvent(EventInfo.createEvent('L', SESSION, "local trouble", null, 7));
        });
        JTable operTable = (JTable) field(main, "jOperTable").get(main);
        Rectangle cell = operTable.getCellRect(0, 3, true);
        onEdt(() -> operTable.dispatchEvent(rightClick(operTable, MouseEvent.MOUSE_CLICKED, cell.x + 2, cell.y + 2)));
        SwingUtilities.invokeLater(menuItem((MenuElement) field(main, "jOperPopupMenu").get(main), "查看详细(V)")::doClick);

        Window dlg = awaitWindow(w -> w instanceof OperatorDetailDlg);
        JTable host = (JTable) field(dlg, "jTableHstErr").get(dlg);
        JTable local = (JTable) field(dlg, "jTableLocalErr").get(dlg);
        assertEquals("host refused", host.getValueAt(host.getRowCount() - 1, 2));
        assertEquals("local trouble", local.getValueAt(local.getRowCount() - 1, 2));
        assertTrue(host.getDefaultRenderer(Object.class) instanceof MainOperationDlg.SysInfoTableRenderer);
        BufferedImage image = new BufferedImage(dlg.getWidth(), dlg.getHeight(), BufferedImage.TYPE_INT_RGB);
        onEdt(() -> dlg.paint(image.getGraphics()));

        onEdt(button(dlg, "退出(E)")::doClick);
        assertFalse(dlg.isDisplayable());
    }

    @Test
    public void sysInfoPopupPicksTheClickedRow() throws Exception {
        MainOperationDlg main = main();
        onEdt(() -> {
            main.onEvent(EventInfo.createEvent('M', SESSION, "older", null, -1));
            main.onEvent(EventInfo.createEvent('M', SESSION, "newer", null, -1));
        });
        JTable table = main.getSysInfoTable();
        JPopupMenu popup = (JPopupMenu) field(main, "jSysInfoPopupMenu").get(main);
        // Newest first: row 0 is "newer", row 1 "older".
        Rectangle row1 = table.getCellRect(1, 4, true);
        onEdt(() -> main.jSysInfoTable_mousePressed(rightClick(table, MouseEvent.MOUSE_PRESSED, row1.x + 2, row1.y + 2)));
        assertEquals(1, table.getSelectedRow());
        assertEquals("older", ((EventInfo) table.getValueAt(table.getSelectedRow(), 4)).getInfo());
        assertTrue(popup.isVisible());
        onEdt(() -> popup.setVisible(false));

        Rectangle below = table.getCellRect(table.getRowCount() - 1, 4, true);
        onEdt(() -> main.jSysInfoTable_mousePressed(rightClick(table, MouseEvent.MOUSE_PRESSED, below.x + 2, below.y + below.height + 5)));
        assertFalse(popup.isVisible());
    }
}
