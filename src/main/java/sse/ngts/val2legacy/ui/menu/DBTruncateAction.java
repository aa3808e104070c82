/*
 * Swing action that opens the DBTruncatePanel as a dialog, with its label and icon given to the
 * superclass.
 */
package sse.ngts.val2legacy.ui.menu;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import sse.ngts.common.swing.UIConstant;
import sse.ngts.val2legacy.ui.dbtruncate.DBTruncatePanel;

public class DBTruncateAction extends AbstractAction {

    private static final long serialVersionUID = -6051860959409319871L;

    private DBTruncatePanel panel;

    public DBTruncateAction() {
        super("清理接口表数据", UIConstant.ICON_BUTTON_TOOL_CLEAR);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The panel is built on first use and reused afterwards, so its state carries over between
        // openings.
        if (panel == null) {
            panel = new DBTruncatePanel();
        }
        panel.showAsDialog();
    }
}
