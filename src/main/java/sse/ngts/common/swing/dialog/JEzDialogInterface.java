package sse.ngts.common.swing.dialog;

/**
 * JEzDialog按钮的处理者
 */
public interface JEzDialogInterface {

	/**
	 * 处理按下的按钮
	 *
	 * @param nResourceID
	 *            按钮标识，见JEzPerformConst
	 * @return true 关闭对话框
	 */
	public boolean perform(int nResourceID);
}
