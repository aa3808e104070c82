/*
 * A combo box of Object items that gets type-to-search at construction by creating a
 * JEzComboBoxSearchable over itself.
 */
package sse.ngts.common.swing.combobox;

import javax.swing.JComboBox;

import sse.ngts.common.swing.searchable.JEzComboBoxSearchable;

/**
 * 自定义下拉框，支持键入检索
 */
public class JEzComboBox extends JComboBox<Object> {

	private static final long serialVersionUID = -2263185071567716042L;

	public JEzComboBox() {
		super();
		new JEzComboBoxSearchable(this);
	}
}
