/*
 * Type-ahead search over a JTable that compares Model cells by their ModelUtil display name, the
 * same text EzTableCellRenderer shows, and other cells by the Jide default.
 */
package sse.ngts.common.swing.searchable;

import com.jidesoft.swing.TableSearchable;

import javax.swing.JTable;

import sse.ngts.common.model.Model;
import sse.ngts.common.model.ModelUtil;

/**
 * 自定义组件，继承JideSwing的TableSearchable，提供快速查找 <br>
 */
public class JEzTableSearchable extends TableSearchable {

    /**
     * 构造函数 <br>
     */
    public JEzTableSearchable(JTable table) {
        super(table);
        init();
    }

    /**
     * 初始化 <br>
     */
    private void init() {
        // With repeats on, a search continues from the top after it passes the last row, and a
        // main index of -1 searches every column instead of one.
        setRepeats(true);
        setMainIndex(-1);
    }

    @Override
    protected String convertElementToString(Object item) {
        if (item == null) {
            return "";
        }

        if (item instanceof Model) {
            return ModelUtil.getModelDisplayName((Model) item);
        }

        return super.convertElementToString(item);
    }
}
