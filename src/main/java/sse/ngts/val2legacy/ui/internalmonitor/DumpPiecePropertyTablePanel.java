/*
 * Shows DumpPiece.Property items in a two-column table of key and value, with left-aligned cells
 * and a popup menu whose only entry exports the current page. The code, name and width arrays run
 * in parallel: index 0 is the key column, index 1 the value column.
 */
package sse.ngts.val2legacy.ui.internalmonitor;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;

import sse.ngts.common.swing.popupmenu.JEzPopupMenu;
import sse.ngts.common.swing.table.AbstractModelTablePanel;
import sse.ngts.common.swing.table.EzTableCellRenderer;
import sse.ngts.val2legacy.internalmonitor.DumpPiece;

public class DumpPiecePropertyTablePanel extends AbstractModelTablePanel<DumpPiece.Property>
{
	private static final long serialVersionUID = 8426539763764553277L;
	
	public DumpPiecePropertyTablePanel() {
		
		initTable();
		
		// Every cell is drawn by the left-aligning renderer defined below.
		getTable().setCellRenderer(new DumpPiecePropertyTableCellRenderer());
	}

	@Override
    protected String[] getColumnsCodes() {

		return new String[] { 
				"key",
				"value",
        };
    }

	@Override
    protected String[] getColumnsNames() {

		return new String[] { 
				"属性", 
				"值",
        };
    }

	@Override
    protected int[] getColumnWidths() {

		return  new int[] { 
				300,
				100,
        };
    }

	@Override
    protected int getTableAutoResizeMode() {
		
	    // With AUTO_RESIZE_ALL_COLUMNS, JTable stretches or shrinks all columns to fit the table
	    // width, so 300 and 100 act as starting sizes rather than fixed ones.
	    return JTable.AUTO_RESIZE_ALL_COLUMNS;
    }

	@Override
    protected JEzPopupMenu constructPopupMenu() {
		
		JEzPopupMenu menu = new JEzPopupMenu();
		menu.add(getExportCurrentPageDataAction());
		return menu;
    }
	
	/**
	 * 属性表格的渲染器，内容左对齐
	 *
	 */
	private static class DumpPiecePropertyTableCellRenderer extends EzTableCellRenderer
	{
		private static final long serialVersionUID = 6970268213907787543L;

		@Override
        public Component getTableCellRendererComponent( JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) 
		{		
            // The superclass prepares text and colours; only the alignment is then forced to the
            // left, overriding whatever it set.
            super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            
            setHorizontalAlignment(JLabel.LEFT);
            
            return this;
        }
	}
}
