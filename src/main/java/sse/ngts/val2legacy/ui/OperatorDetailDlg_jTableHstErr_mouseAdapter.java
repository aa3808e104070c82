/*
 * Forwards mouse presses on the host error table to OperatorDetailDlg.jTableHstErr_mousePressed,
 * which handles double-click solution lookups.
 */
package sse.ngts.val2legacy.ui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class OperatorDetailDlg_jTableHstErr_mouseAdapter extends MouseAdapter {
	private OperatorDetailDlg adaptee;

	OperatorDetailDlg_jTableHstErr_mouseAdapter(OperatorDetailDlg adaptee) {
		this.adaptee = adaptee;
	}

	public void mousePressed(MouseEvent e) {
		adaptee.jTableHstErr_mousePressed(e);
	}
}
