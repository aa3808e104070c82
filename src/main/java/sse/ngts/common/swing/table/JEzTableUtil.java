/*
 * Static helpers for any JTable. They provide a Ctrl+C binding that copies one cell's text,
 * per-column tooltip setup, and column width fitting from header and cell renderers. A print
 * Action prints landscape at page width with an optional header and a page-number footer, then
 * reports the outcome in a dialog. JEzTable applies the key binding and tooltip setup while it
 * initialises.
 */
package sse.ngts.common.swing.table;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.print.PrinterException;
import java.text.MessageFormat;

import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.OrientationRequested;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JToolTip;
import javax.swing.KeyStroke;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import sse.ngts.common.swing.SwingCommon;
import sse.ngts.common.swing.UIConstant;
import sse.ngts.common.util.ValidityUtil;

public class JEzTableUtil {

	public static void setToolTipCellRenderer(JTable table) {
		ToolTipCellRenderer toolTipCellRenderer = new ToolTipCellRenderer();
		for (int i = 0; i < table.getColumnCount(); i++) {
			// A column's existing renderer must be a DefaultTableCellRenderer, or the cast throws
			// ClassCastException. Its tooltip is set once to whatever text it holds now, not per
			// cell; only columns without a renderer get the shared ToolTipCellRenderer, which sets
			// the tooltip on every render.
			DefaultTableCellRenderer tableCellRenderer =
					(DefaultTableCellRenderer) table.getColumnModel().getColumn(i).getCellRenderer();
			if (tableCellRenderer != null) {
				tableCellRenderer.setToolTipText(tableCellRenderer.getText());
			} else {
				table.getColumnModel().getColumn(i).setCellRenderer(toolTipCellRenderer);
			}
		}
	}

	public static void setDefaultKeyAction(final JTable table) {
		AbstractAction copyaction = new AbstractAction() {
			private static final long serialVersionUID = 5394666797127358256L;

			@Override
			public void actionPerformed(ActionEvent e) {
				// Only the first selected row and column are copied; JTable.getValueAt converts
				// these view indexes to model indexes.
				int row = table.getSelectedRow();
				if (row < 0) {
					return;
				}
				int col = table.getSelectedColumn();
				Object obj = table.getValueAt(row, col);
				String data = (obj != null ? obj.toString() : "");
				StringSelection selection = new StringSelection(data);
				Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, null);
			}
		};
		KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_C, KeyEvent.CTRL_MASK);
		String command = "GxluTable_DefaultKeyAction_Copy";
		// getInputMap is the WHEN_FOCUSED map, so the binding acts only while the table itself has
		// focus.
		table.getInputMap().put(ks, command);
		table.getActionMap().put(command, copyaction);
	}

	private static class ToolTipCellRenderer extends DefaultTableCellRenderer {
		private static final long serialVersionUID = -2960751209706392579L;

		public ToolTipCellRenderer() {
			super();
		}

		public Component getTableCellRendererComponent(JTable _table,
		                                               Object _value, boolean _isSelected,
		                                               boolean _hasFocus, int _row, int _col) {
			super.getTableCellRendererComponent(_table, _value,
					_isSelected, _hasFocus, _row, _col);
			// A null value clears the tooltip so empty cells show none.
			if (_value != null) {
				this
						.setToolTipText(_value.toString());
			} else {
				this
						.setToolTipText(null);
			}
			return this;
		}

		public JToolTip createToolTip() {
			JToolTip toolTip = new JToolTip();
			toolTip.setComponent(this);
			return toolTip;
		}
	}

	public static void adjustTableColumnWidths(JTable table, int leastColumnWidth) {
		// Auto resize is turned off so the preferred widths set below are not redistributed by the
		// table.
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

		JTableHeader header = table.getTableHeader();

		int rowCount = table.getRowCount();

		TableColumnModel cm = table.getColumnModel();
		for (int i = 0; i < cm.getColumnCount(); i++) {
			TableColumn column = cm.getColumn(i);

			String columnName = column.getHeaderValue().toString();

			// A blank header marks the column as exempt from the minimum width.
			boolean setLeastColumnWith = true;
			if (columnName.trim().length() == 0) {
				setLeastColumnWith = false;
			}

			// Row -1 asks the header renderer for the header cell; its preferred width is the
			// starting width.
			int width = (int) header.getDefaultRenderer()
					.getTableCellRendererComponent(table,
							column.getIdentifier(), false, false,
							-1, i).getPreferredSize().getWidth();

			for (int row = 0; row < rowCount; row++) {
				int preferedWidth = (int) table.getCellRenderer(row, i)
						.getTableCellRendererComponent(table,
								table.getValueAt(row, i), false, false,
								row, i).getPreferredSize().getWidth();
				width = Math.max(width, preferedWidth);

				// The floor sits inside the row loop, so a table with no rows gets no minimum
				// width. Example: header 40, cells 55 and 30, minimum 60, spacing 2 gives a
				// preferred width of 62.
				if (setLeastColumnWith) {
					width = Math.max(width, leastColumnWidth);
				}
			}
			column.setPreferredWidth(width + table.getIntercellSpacing().width);
		}
		// doLayout applies the new preferred widths at once.
		table.doLayout();
	}

	public static Action createTablePrintAction(JTable table) {
		return createTablePrintAction(table, null);
	}

	public static Action createTablePrintAction(JTable table, String title) {
		return new TablePrintAction(table, title);
	}

	public static class TablePrintAction extends AbstractAction {
		private static final long serialVersionUID = -3502888161324834388L;

		private JTable table;
		private MessageFormat headerFormat = null;

		public TablePrintAction(JTable table) {
			this(table, null);
		}

		public TablePrintAction(JTable table, String title) {
			super("打印...", UIConstant.ICON_BUTTON_PRINT);
			this.table = table;
			// The title is used as a MessageFormat pattern, so quotes and braces in it are pattern
			// syntax and {0} becomes the page number; when ValidityUtil.isValid rejects it, no
			// header is printed.
			if (ValidityUtil.isValid(title)) {
				this.headerFormat =
						new MessageFormat(title);
			}
		}

		public void actionPerformed(ActionEvent e) {
			try {
				PrintRequestAttributeSet attr_set =
						new HashPrintRequestAttributeSet();
				attr_set.add(OrientationRequested.LANDSCAPE);
				MessageFormat footerFormat =
						new MessageFormat("第  {0} 页 ");
				// FIT_WIDTH shrinks the table to the page width; the two true flags show the print
				// dialog and run interactively, and the call returns false when the user cancels.
				boolean complete = table.print(JTable.PrintMode.FIT_WIDTH,
						headerFormat, footerFormat, true, attr_set, true);
				if (complete) {
					JOptionPane.showMessageDialog(
							SwingCommon.getParentWindow(table), "打印成功",
							"成功", JOptionPane.INFORMATION_MESSAGE);
				} else {
					JOptionPane.showMessageDialog(
							SwingCommon.getParentWindow(table), "打印被取消",
							"取消", JOptionPane.INFORMATION_MESSAGE);
				}
			} catch (PrinterException e1) {
				e1.printStackTrace();
				JOptionPane.showMessageDialog(
						SwingCommon.getParentWindow(table),
						"打印出现异常:" + e1.getMessage(),
						"异常", JOptionPane.ERROR_MESSAGE);
			}
		}
	}
}
