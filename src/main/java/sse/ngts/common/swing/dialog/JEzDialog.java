/*
 * A modal dialog with the content in the center and, below it, a right-aligned row of buttons
 * chosen by a bit mask. Each button's listener passes its id to the performer, and the dialog
 * disposes itself only when perform returns true. The created buttons are kept by id so callers
 * can look them up later.
 */
package sse.ngts.common.swing.dialog;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;

import sse.ngts.common.swing.JEzPerformConst;
import sse.ngts.common.swing.SwingCommon;
import sse.ngts.common.swing.UIConstant;
import sse.ngts.common.swing.pane.JEzPanel;

/**
 * 标准对话框：中间为内容面板，底部为按JEzPerformConst掩码生成的按钮。
 * 按下按钮时调用performer.perform(按钮标识)，返回true时关闭对话框。默认为模态。
 */
public class JEzDialog extends JDialog implements JEzPerformConst {

	private static final long serialVersionUID = 2430586912274935818L;

	/**
	 * The three arrays are parallel: index i gives a button's id, label and icon, and this order
	 * is also the left-to-right order on screen.
	 */
	private static final int[] BUTTON_IDS = { SB_OK, SB_SAVE, SB_CANCEL, SB_CLOSE, SB_APPLY };

	private static final String[] BUTTON_NAMES = { UIConstant.BUTTON_NAME_OK, UIConstant.BUTTON_NAME_SAVE,
			UIConstant.BUTTON_NAME_CANCEL, UIConstant.BUTTON_NAME_CLOSE, UIConstant.BUTTON_NAME_APPLY };

	private static final Icon[] BUTTON_ICONS = { UIConstant.ICON_BUTTON_OK, UIConstant.ICON_BUTTON_SAVE,
			UIConstant.ICON_BUTTON_CANCEL, UIConstant.ICON_BUTTON_CLOSE, UIConstant.ICON_BUTTON_APPLY };

	private JEzDialogInterface performer;

	private Map<Integer, JButton> buttons = new HashMap<Integer, JButton>();

	public JEzDialog(Frame owner, JComponent content, JEzDialogInterface performer, int buttonMask, String title) {
		super(owner, title, true);
		this.performer = performer;

		JEzPanel buttonPane = new JEzPanel(new FlowLayout(FlowLayout.RIGHT));
		for (int i = 0; i < BUTTON_IDS.length; i++) {
			// Copied to a final local so that each listener keeps its own id.
			final int id = BUTTON_IDS[i];
			// A mask bit selects a button; for example, SB_OK | SB_CANCEL gives just those two
			// buttons, in array order.
			if ((buttonMask & id) == 0) {
				continue;
			}
			JButton button = new JButton(BUTTON_NAMES[i], BUTTON_ICONS[i]);
			button.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					doPerform(id);
				}
			});
			buttons.put(id, button);
			buttonPane.add(button);
		}

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(content, BorderLayout.CENTER);
		getContentPane().add(buttonPane, BorderLayout.SOUTH);
		// Closing from the title bar disposes the dialog without calling the performer.
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
	}

	private void doPerform(int id) {
		if (performer.perform(id)) {
			dispose();
		}
	}

	/**
	 * 按标识取按钮，掩码中没有的按钮返回null
	 */
	public JButton getButtonInstance(int id) {
		return buttons.get(id);
	}

	/**
	 * 屏幕居中
	 */
	public void centerDialog() {
		SwingCommon.centerWindow(this);
	}
}
