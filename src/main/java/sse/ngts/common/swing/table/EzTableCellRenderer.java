/*
 * Renders every table cell centred on a row-striped background. A Model is shown by its ModelUtil
 * display name, an Icon as an image with no text, any other value by toString, and null as blank.
 * One renderer component is reused for every cell, so each call resets icon, text and tooltip
 * before returning itself.
 */
package sse.ngts.common.swing.table;

import java.awt.Color;
import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

import sse.ngts.common.model.Model;
import sse.ngts.common.model.ModelUtil;

/**
 * 默认的表格内容显示Render <br>
 */
public class EzTableCellRenderer extends DefaultTableCellRenderer implements
        TableCellRenderer {

    /**
     * serialVersionUID
     */
    private static final long serialVersionUID = 5306856778253347278L;

    /**
     * 奇数行的颜色
     */
    public static final Color COLOR_ODD = new Color(255, 255, 255);

    /**
     * 偶数行的颜色
     */
    public static final Color COLOR_EVEN = new Color(206, 231, 255);

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value,
                                                   boolean isSelected, boolean hasFocus, int row, int column) {
        // Set before the parent call, which takes it as the unselected background, so
        // unselected rows alternate between COLOR_EVEN and COLOR_ODD by row parity.
        setBackground(row % 2 == 0 ? COLOR_EVEN : COLOR_ODD);
        // The icon is cleared for every cell because the component is shared; otherwise an Icon
        // cell's image would carry over to the next text cell.
        setIcon(null);
        // The parent call applies selection colours and sets the value's text, and the branches
        // below then replace the text and tooltip. Zero-based rows 0 and 2 get COLOR_EVEN, and
        // rows 1 and 3 get COLOR_ODD.
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

        // set current object
        if (value != null) {
            if (value instanceof Model) {
                setText(ModelUtil.getModelDisplayName((Model) value));
                setToolTipText(ModelUtil.getModelDisplayName((Model) value));
            } else if (value instanceof Icon) {
                setIcon((Icon) value);
                this.setText("");
                setToolTipText(null);
            } else {
                setText(value.toString());
                setToolTipText(value.toString());
            }
        } else {
            setText("");
            setToolTipText(null);
        }

        setHorizontalAlignment(SwingConstants.CENTER);// 居中

        return this;
    }

}
