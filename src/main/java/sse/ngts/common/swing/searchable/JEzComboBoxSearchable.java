/*
 * Type-ahead search for a combo box that matches Model items by their name, null items as empty
 * text, and any other item by the Jide default conversion.
 */
package sse.ngts.common.swing.searchable;

import com.jidesoft.swing.ComboBoxSearchable;

import javax.swing.JComboBox;

import sse.ngts.common.model.Model;

/**
 * 鼠标输入自动搜索Combobox中的内容 <br>
 */
public class JEzComboBoxSearchable extends ComboBoxSearchable {

    /**
     * 构造函数 <br>
     */
    public JEzComboBoxSearchable(JComboBox comboBox) {
        super(comboBox);
    }

    @Override
    protected String convertElementToString(Object object) {
        if (object == null) {
            return "";
        }

        // Uses getName, unlike the table searchable, which uses the ModelUtil display name.
        if (object instanceof Model) {
            return ((Model) object).getName();
        }

        return super.convertElementToString(object);
    }
}
