/*
 * Base row model for tables and combo boxes; id defaults to 0 and name to null.
 */
package sse.ngts.common.model;

/**
 * 表格、下拉框等组件显示的数据模型基类
 */
public class Model {

	/**
	 * 模型标识，ModelTableModel据此判断两行是否为同一记录。子类按需覆盖，默认为0。
	 */
	public long getId() {
		return 0;
	}

	/**
	 * 显示及检索用的名称。子类按需覆盖，默认为null。
	 */
	public String getName() {
		return null;
	}
}
