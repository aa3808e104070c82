/*
 * Runs a TimeConsumeJobInterruptable on a SwingWorker while showing an undecorated modal dialog
 * with a message and a cancel button. startJob stores the job and resets the cancel state.
 * startWork then starts the worker before showing the dialog, because setVisible(true) on a modal
 * dialog blocks the caller until disappear hides it. When the work ends, done hides the dialog and
 * calls the job's done. Pressing cancel instead hides it, calls doInCancel, sets isCancel and
 * cancels the worker, and SwingWorker still runs done after that. get and isCancel report the
 * outcome once startJob has returned.
 */
package sse.ngts.common.swing.thread;

import com.jidesoft.swing.JideSwingUtilities;
import com.jidesoft.swing.PaintPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GradientPaint;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.concurrent.ExecutionException;

import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;

import org.apache.log4j.Logger;

import sse.ngts.common.swing.UIConstant;
import sse.ngts.val2legacy.ui.MainOperationDlg;

public class WaitCancelDialogProgress extends JDialog{
	private static final Logger log = Logger.getLogger(WaitCancelDialogProgress.class);
	
	private static final long serialVersionUID = -1712037145347727222L;
	
	private static final String DEFAULT_TITLE = "信息";
	
	private static final String DEFAULT_MESSAGE = "正在处理中，请稍候...";
	
	/**
	 * Volatile so the value written by the cancel listener on the event thread is seen by other
	 * threads reading isCancel.
	 */
	private volatile boolean isCancel = false;
	
	private String message;
	
	private Icon messageIcon = UIConstant.ICON_LOADING_LARGE;
	
	private Icon icon = UIConstant.ICON_LOADING_BAR;
	
	private JLabel messageLabel;
	
	private JLabel iconLabel;
	
	private JButton cancelButton;
	
	/**
	 * Replaced on each startWork, since a SwingWorker can be executed only once.
	 */
	private SwingWorker<?, ?> worker;

	private TimeConsumeJobInterruptable job = null;

	public WaitCancelDialogProgress() {
		this(MainOperationDlg.getInstance(), DEFAULT_TITLE, DEFAULT_MESSAGE);
	}

	public WaitCancelDialogProgress(String title, String message) {
		this(MainOperationDlg.getInstance(), title, message);
	}

	public WaitCancelDialogProgress(Frame frame, String title, String message) {
		super(frame, title, true);
		this.message = message;
		init();
	}

	public WaitCancelDialogProgress(Dialog dialog, String title, String message) {
		super(dialog, title, true);
		this.message = message;
		init();
	}

	public void startJob(TimeConsumeJobInterruptable job) {
		startJob(job, message);

	}

	public void startJob(TimeConsumeJobInterruptable job, String message) {
		if (job == null) {
			throw new IllegalArgumentException("job is null!!");
		}
		this.setText(message);
		this.job = job;
		// Re-enabled because both done and the cancel listener disable it, so a reused dialog
		// starts with a working button.
		this.cancelButton.setEnabled(true);
		isCancel = false;
		startWork();

	}

	/**
	 * 开始处理
	 */
	private void startWork() {
		if(job == null) {
			return;
		}
		worker = new SwingWorker<Object, Object>() {

			protected Object doInBackground() throws Exception {
				WaitCancelDialogProgress.this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				return job.doInBackground();
			}

			@Override
			protected void done() {
			    // Runs on the event thread, also after a cancel; disabling the button first keeps
			    // a late click from calling doInCancel on a job that has already ended.
			    WaitCancelDialogProgress.this.cancelButton.setEnabled(false);
				WaitCancelDialogProgress.this.disappear();
				job.done();
				WaitCancelDialogProgress.this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			}
		};
		// The worker must start before setVisible(true), which blocks here until disappear hides
		// the modal dialog.
		worker.execute();
		this.setVisible(true);
	}

	/**
	 * 获取工作线程结果
	 * 
	 * @return
	 */
	public Object get() {
		try {
			// Blocks until the worker ends; an interrupt or an exception thrown by the job is
			// logged and yields null.
			return worker.get();
		} catch (InterruptedException e) {
			log.error("Get Worker Error", e);
		} catch (ExecutionException e) {
			log.error("Get Worker Error", e);
		}
		return null;
	}

	/**
	 * 查看是否被取消操作
	 * @return true : 被取消
	 */
	public boolean isCancel(){
	    return isCancel;
	}
	/**
	 * 设置显示的信息
	 * 
	 * @param message
	 */
	public void setText(String message) {
		messageLabel.setText(convertLongMessage(message));
	}

	/**
	 * 消失
	 */
	public void disappear() {
		// Hiding the modal dialog releases the setVisible(true) call in startWork; the casts below
		// require both icons to be ImageIcon instances.
		this.setVisible(false);
		this.dispose();

		if (icon != null) {
			((ImageIcon) icon).getImage().flush();
		}
		if (messageIcon != null) {
			((ImageIcon) messageIcon).getImage().flush();
		}

	}

	/**
	 * 初始化
	 */
	private void init() {
		// 初始化大小和图标
		this.getContentPane().setLayout(new BorderLayout());
		// 信息面板
		JPanel centerPanel = new JPanel(new BorderLayout());
		messageLabel = new JLabel(message, messageIcon, SwingConstants.CENTER);
		messageLabel.setFont(new Font("宋体", Font.BOLD, 14));
		messageLabel.setForeground(Color.white);
		messageLabel.setIconTextGap(10);
		iconLabel = new JLabel(icon);
		iconLabel.setPreferredSize(new Dimension(250, 25));
		centerPanel.add(messageLabel, BorderLayout.CENTER);

		// 按钮面板
		JPanel buttonPanel = initButtonPanel();

		// 内容面板
		PaintPanel contentPanel = new PaintPanel(new BorderLayout());
		contentPanel.add(centerPanel, BorderLayout.CENTER);
		contentPanel.add(Box.createRigidArea(new Dimension(10, 10)),
				BorderLayout.NORTH);
		contentPanel.add(buttonPanel, BorderLayout.SOUTH);
		contentPanel.add(Box.createRigidArea(new Dimension(30, 30)), BorderLayout.WEST);
		contentPanel.add(Box.createRigidArea(new Dimension(30, 30)), BorderLayout.EAST);
		// Children are made non-opaque so the gradient painted by the PaintPanel shows behind
		// them.
		for (int i = 0; i < contentPanel.getComponentCount(); i++) {
			JideSwingUtilities.setOpaqueRecursively(contentPanel
					.getComponent(i), false);
		}
		contentPanel.setBackgroundPaint(new GradientPaint(0.0F, 0.0F,
				new Color(150, 181, 218), 0.0F,
				contentPanel.getPreferredSize().height, new Color(33, 100, 140)));
		centerPanel.setPreferredSize(new Dimension(300, 40));
		this.getContentPane().add(contentPanel, BorderLayout.CENTER);
		// The user cannot close the window; only job completion or the cancel button hides it.
		this.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		this.setUndecorated(true);
		this.setResizable(false);
		this.pack();

		this.setLocationRelativeTo(this.getOwner());
	}

	private JPanel initButtonPanel() {
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 10, 10));
		cancelButton = new JButton(
				"取消(C)",UIConstant.ICON_BUTTON_CANCEL);
		cancelButton.setPreferredSize(new Dimension(85, 23));
		cancelButton.setMargin(new Insets(0, 0, 0, 0));
		cancelButton.setToolTipText("取消");
		// On entry, saves the dialog's cursor and shows a hand cursor on the button; on exit, the
		// saved cursor is set back on the dialog.
		cancelButton.addMouseListener(new MouseAdapter() {
			Cursor cursor = getCursor();
			public void mouseEntered(MouseEvent e) {
				cursor = getCursor();
				cancelButton.setCursor(Cursor
						.getPredefinedCursor(Cursor.HAND_CURSOR));
			}
			public void mouseExited(MouseEvent e) {
				setCursor(cursor);
			}
		});
		// interruptListener is a field initializer, which runs before the constructor body calls
		// init, so it is already set here.
		cancelButton.addActionListener(interruptListener);
		buttonPanel.add(cancelButton);
		return buttonPanel;
	}
	
	/**
	 * 取消（中断）的事件处理
	 */
	ActionListener interruptListener = new ActionListener() {
		// Disables the button against repeat clicks, hides the dialog and lets the job clean up;
		// then cancel(true) interrupts the worker thread if it is still running.
		public void actionPerformed(ActionEvent event) {
		    cancelButton.setEnabled(false);
			disappear();
			job.doInCancel();
			isCancel = true;
			worker.cancel(true);
		}
	};
	/**
	 * Maximum characters per line of the message label.
	 */
	private int textLength = 30;

	/**
	 * 处理长文本
	 * 
	 * @param text
	 * @return
	 */
	private String convertLongMessage(String text) {
		// A null message shows an empty label.
		if (text == null) {
			return "";
		} else {
			StringBuffer sb = new StringBuffer();
			// HTML lets the JLabel render each <br> as a line break. A 65-character text becomes
			// 30, <br>, 30, <br>, 5, while exactly 30 characters gets no break because the test is
			// strictly greater.
			sb.append("<html>");
			String tempMsg = text;
			while (tempMsg.length() > textLength) {
				sb.append(tempMsg.substring(0, textLength));
				sb.append("<br>");
				tempMsg = tempMsg.substring(textLength);
			}
			sb.append(tempMsg);

			sb.append("</html>");

			return sb.toString();
		}
	}

}
