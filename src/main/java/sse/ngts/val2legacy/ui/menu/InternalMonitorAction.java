/*
 * Swing action that opens the InternalMonitorMainPanel as a dialog, with its label and icon given
 * to the superclass.
 */
package sse.ngts.val2legacy.ui.menu;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import sse.ngts.common.swing.UIConstant;
import sse.ngts.val2legacy.ui.internalmonitor.InternalMonitorMainPanel;

public class InternalMonitorAction extends AbstractAction {

    private static final long serialVersionUID = -2510600229037660758L;

    private InternalMonitorMainPanel panel;

    public InternalMonitorAction() {
        super("内部监控", UIConstant.ICON_BUTTON_PASSWORD);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The panel is built on first use and reused afterwards, so its state carries over between
        // openings.
        if (panel == null) {
            panel = new InternalMonitorMainPanel();
        }
        panel.showAsDialog();
    }
}
