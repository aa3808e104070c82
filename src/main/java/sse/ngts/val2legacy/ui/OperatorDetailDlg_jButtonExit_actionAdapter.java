/*
 * Forwards Exit button actions, including the Escape key binding, to
 * OperatorDetailDlg.jButtonExit_actionPerformed, which disposes the dialog.
 */
package sse.ngts.val2legacy.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class OperatorDetailDlg_jButtonExit_actionAdapter implements ActionListener {
	private OperatorDetailDlg adaptee;

	OperatorDetailDlg_jButtonExit_actionAdapter(OperatorDetailDlg adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.jButtonExit_actionPerformed(e);
	}
}
