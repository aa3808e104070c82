package sse.ngts.val2legacy.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static sse.ngts.val2legacy.ui.MainWindowFixture.*;

import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.JButton;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** The operator table's 查看详细 and the system-information table's popup. */
public class OperatorTablesTest {

    private static MouseEvent rightClick(JTable table, int id, int x, int y) {
        return new MouseEvent(table, id, System.currentTimeMillis(), InputEvent.BUTTON3_DOWN_MASK, x, y, 1, false,
                MouseEvent.BUTTON3);
    }

    @Test
    public void showDetailOpensOperatorDetailWithItsErrorTables() throws Exception {
        MainOperationDlg main = main();
        onEdt(() -> {
            main.onEvent(EventInfo.createEvent('H', SESSION, "host refused", null, 1234));
            main.onEvent(EventInfo.createEvent('L', SESSION, "local trouble", null, 7));
        });
        JTable operTable = (JTable) get(main, "jOperTable");
        Rectangle cell = operTable.getCellRect(0, 3, true);
        onEdt(() -> operTable.dispatchEvent(rightClick(operTable, MouseEvent.MOUSE_CLICKED, cell.x + 2, cell.y + 2)));
        SwingUtilities.invokeLater(menuItem((MenuElement) get(main, "jOperPopupMenu"), "查看详细(V)")::doClick);

        Window dlg = awaitWindow(w -> w instanceof OperatorDetailDlg);
        JTable host = (JTable) get(dlg, "jTableHstErr");
        JTable local = (JTable) get(dlg, "jTableLocalErr");
        assertEquals("host refused", host.getValueAt(host.getRowCount() - 1, 2));
        assertEquals("local trouble", local.getValueAt(local.getRowCount() - 1, 2));
        assertTrue(host.getDefaultRenderer(Object.class) instanceof MainOperationDlg.SysInfoTableRenderer);
        BufferedImage image = new BufferedImage(dlg.getWidth(), dlg.getHeight(), BufferedImage.TYPE_INT_RGB);
        onEdt(() -> dlg.paint(image.getGraphics()));

        onEdt(find(dlg, JButton.class, b -> "退出(E)".equals(b.getText()))::doClick);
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
        JPopupMenu popup = (JPopupMenu) get(main, "jSysInfoPopupMenu");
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
