/*
 * A JButton built from an Action, so the action supplies its text, icon and enabled state.
 */
package sse.ngts.common.swing.button;

import javax.swing.Action;
import javax.swing.JButton;

/**
 * 工具栏按钮
 */
public class JEzToolBarButton extends JButton {

	private static final long serialVersionUID = -5312493416316254826L;

	public JEzToolBarButton(Action action) {
		super(action);
	}
}
