package sse.ngts.val2legacy.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static sse.ngts.val2legacy.ui.MainWindowFixture.*;

import java.applet.AudioClip;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.Test;

import sse.ngts.common.swing.button.JEzToolBarButton;
import sse.ngts.common.swing.combobox.JEzComboBox;
import sse.ngts.common.swing.dialog.JEzDialog;
import sse.ngts.val2legacy.internalmonitor.DumpPiece;
import sse.ngts.val2legacy.internalmonitor.InternalMonitorListener;
import sse.ngts.val2legacy.internalmonitor.InternalMonitorManager;
import sse.ngts.val2legacy.session.Operator;

/** The jobs behind the main window's 工具, 维修通道, 报警 and 帮助 menus. */
public class MainMenuJobsTest {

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
        Window dlg = awaitWindow(w -> w instanceof JEzDialog && ((JDialog) w).getTitle().equals("维修通道-内部变量监控"));
        try {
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

            JTable table = find(dlg, JTable.class, t -> true);
            onEdt(() -> table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(),
                    InputEvent.BUTTON3_DOWN_MASK, 5, 5, 1, false, MouseEvent.BUTTON3)));
            Window popup = awaitWindow(w -> find(w, JMenuItem.class, i -> "导出当前页".equals(i.getText()) && i.isShowing()) != null);
            SwingUtilities.invokeLater(find(popup, JMenuItem.class, i -> "导出当前页".equals(i.getText()) && i.isShowing())::doClick);
            File csv = File.createTempFile("monitor", ".csv");
            JFileChooser chooser = find(awaitWindow(w -> find(w, JFileChooser.class, c -> true) != null), JFileChooser.class, c -> true);
            onEdt(() -> {
                chooser.setSelectedFile(csv);
                chooser.approveSelection();
            });
            answer("保存成功", JOptionPane.OK_OPTION);
            List<String> shown = new ArrayList<String>(Arrays.asList("属性,值"));
            for (int row = 0; row < table.getRowCount(); row++) {
                shown.add(table.getValueAt(row, 0) + "," + table.getValueAt(row, 1));
            }
            assertTrue(shown.contains("polls," + n));
            assertEquals(shown, Files.readAllLines(csv.toPath(), StandardCharsets.UTF_8));
        } finally {
            InternalMonitorManager.removeListener(counter);
            onEdt(find(dlg, JButton.class, b -> "关闭".equals(b.getText()))::doClick);
        }
        assertFalse(dlg.isDisplayable());
    }

    @Test
    public void dbTruncateListsOperatorsAsksPasswordRunsBackupAndCloses() throws Exception {
        MainOperationDlg main = main();
        SwingUtilities.invokeLater(() -> menuItem(main.getJMenuBar(), "清理接口表数据").doClick());
        Window dlg = awaitWindow(w -> w instanceof JEzDialog && ((JDialog) w).getTitle().equals("数据库日初清理备份"));
        JEzComboBox operators = find(dlg, JEzComboBox.class, c -> true);
        assertEquals(3, operators.getItemCount());
        assertEquals(SESSION, ((Operator) operators.getItemAt(2)).getSessionId());
        JButton ok = find(dlg, JButton.class, b -> "清理".equals(b.getText()));

        onEdt(() -> operators.setSelectedIndex(2));
        SwingUtilities.invokeLater(ok::doClick);
        answer("请输入数据库口令", JOptionPane.OK_OPTION);

        onEdt(() -> find(dlg, JPasswordField.class, p -> true).setText("secret"));
        SwingUtilities.invokeLater(ok::doClick);
        answer("确认要向以下PBU进行数据库清理备份操作吗？\n" + SESSION, JOptionPane.YES_OPTION);
        // The fixture's operator has no database, so the backup-and-clear reports its failure.
        answer("数据库备份清理操作失败", JOptionPane.OK_OPTION);

        onEdt(find(dlg, JButton.class, b -> "关闭".equals(b.getText()))::doClick);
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
        onEdt(find(about, JButton.class, b -> "确定".equals(b.getText()))::doClick);
        assertFalse(about.isDisplayable());
    }

    @Test
    public void warningBeepsUntilConfirmedAndStopAlarmStopsIt() throws Exception {
        MainOperationDlg main = main();
        AlarmLoop alarm = AlarmLoop.getInstance();
        assertNotNull("./misc/warning.wav must be in the working directory", get(alarm, "audioClip"));
        UIUtil.stopBeep();
        Thread.sleep(200);
        AtomicInteger loops = new AtomicInteger();
        AtomicInteger stops = new AtomicInteger();
        set(alarm, "audioClip", new AudioClip() {
            public void play() {
            }

            public void loop() {
                loops.incrementAndGet();
            }

            public void stop() {
                stops.incrementAndGet();
            }
        });

        Thread warner = new Thread(() -> UIUtil.alertNewFrame("test warning"));
        warner.start();
        Window frame = awaitWindow(w -> w instanceof UIUtil.WarningFrame);
        Thread.sleep(400);
        assertEquals(1, loops.get());
        assertTrue(warner.isAlive());

        onEdt(find(frame, JButton.class, b -> "确定".equals(b.getText()))::doClick);
        warner.join(2000);
        assertFalse(warner.isAlive());
        assertEquals(0, stops.get());

        onEdt(() -> menuItem(main.getJMenuBar(), "停止报警(T)").doClick());
        Thread.sleep(300);
        assertEquals(1, stops.get());
    }
}
