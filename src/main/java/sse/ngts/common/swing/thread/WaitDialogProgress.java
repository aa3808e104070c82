/*
 * Runs a TimeConsumeJob on a SwingWorker behind an undecorated modal dialog that shows a message
 * above a loading bar and offers no way to close it. startJob sets the text, starts a fresh worker
 * and then shows the dialog, so the caller blocks until the worker's done hides it. done then
 * calls the job's done on the event thread. get returns the job's result afterwards, or null if it
 * failed.
 */
package sse.ngts.common.swing.thread;

import com.jidesoft.swing.JideSwingUtilities;
import com.jidesoft.swing.PaintPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GradientPaint;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.concurrent.ExecutionException;

import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;

import org.apache.log4j.Logger;

import sse.ngts.common.swing.UIConstant;
import sse.ngts.val2legacy.ui.MainOperationDlg;

/**
 * 耗时操作时的等待对话框(不可取消)
 *
 */
public class WaitDialogProgress extends JDialog{

	private static final Logger log = Logger.getLogger(WaitDialogProgress.class);
	
	private static final long serialVersionUID = -3486533365386831479L;
	
	public static final String DEFAULT_TITLE = "信息";
	
	public static final String DEFAULT_MESSAGE = "正在处理中，请稍候...";
	
	private String message;
	
	private Icon messageIcon = UIConstant.ICON_LOADING_LARGE;
	
	private Icon icon = UIConstant.ICON_LOADING_BAR;
	
	private JLabel messageLabel;
	
	private JLabel iconLabel;
	
	private SwingWorker<?, ?> worker;
	
	public WaitDialogProgress() {
		this(MainOperationDlg.getInstance(), DEFAULT_TITLE, DEFAULT_MESSAGE);
	}

	public WaitDialogProgress(String title, String message) {
		this(MainOperationDlg.getInstance(), title, message);
	}
	
	public WaitDialogProgress(Frame frame) {
		this(frame, DEFAULT_TITLE, DEFAULT_MESSAGE);
	}

	public WaitDialogProgress(Frame frame,String title ,String message) {
		super(frame, title, true);
		this.message = message;
		init();
	}
	
	public WaitDialogProgress(Dialog dialog) {
		this(dialog, DEFAULT_TITLE, DEFAULT_MESSAGE);
	}

	public WaitDialogProgress(Dialog dialog,String title ,String message) {
		super(dialog, title, true);
		this.message = message;
		init();
	}
	
	/**
	 * 初始化对话框
	 */
	private void init(){
		// 初始化大小和图标
		this.getContentPane().setLayout(new BorderLayout());
		// 信息面板
		JPanel centerPanel = new JPanel(new GridBagLayout());
		messageLabel = new JLabel(message, messageIcon, SwingConstants.CENTER);
		messageLabel.setFont(new Font("宋体", Font.BOLD, 14));
		messageLabel.setForeground(Color.white);
		messageLabel.setIconTextGap(10);
		iconLabel = new JLabel(icon);
		iconLabel.setPreferredSize(new Dimension(250, 25));
		// Message in row 0 and loading bar in row 1; the bar's weightx of 1 gives it any extra
		// width.
		centerPanel.add(messageLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));

		centerPanel.add(iconLabel, new GridBagConstraints(0, 1, 1, 1, 1, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));

		// 内容面板
		PaintPanel contentPanel = new PaintPanel(new BorderLayout());
		contentPanel.add(centerPanel, BorderLayout.CENTER);
		contentPanel.add(Box.createRigidArea(new Dimension(10, 10)), BorderLayout.NORTH);
		contentPanel.add(Box.createRigidArea(new Dimension(10, 10)), BorderLayout.SOUTH);
		contentPanel.add(Box.createRigidArea(new Dimension(30, 30)), BorderLayout.WEST);
		contentPanel.add(Box.createRigidArea(new Dimension(30, 30)), BorderLayout.EAST);
		for (int i = 0; i < contentPanel.getComponentCount(); i++) {
			JideSwingUtilities.setOpaqueRecursively(contentPanel.getComponent(i), false);
		}
		// The loop above cleared opacity only on the children; the panel itself stays opaque so
		// its gradient fills the dialog.
		contentPanel.setOpaque(true);
		contentPanel.setBackgroundPaint(new GradientPaint(0.0F, 0.0F, new Color(150, 181, 218), 0.0F,
                contentPanel.getPreferredSize().height, new Color(33, 100, 140)));
		// Taller than the cancellable dialog's 40 pixels to fit both rows.
		centerPanel.setPreferredSize(new Dimension(300, 60));
		this.getContentPane().add(contentPanel, BorderLayout.CENTER);
		// Closing the window does nothing, so only disappear hides it.
		this.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		this.setUndecorated(true);
		this.setResizable(false);
		this.pack();
		this.setLocationRelativeTo(this.getOwner());
	}
	
	/**
	 * 启动处理
	 * @param job
	 */
	public void startJob(TimeConsumeJob job) {
		startJob(job, message);
	}
	
	/**
	 * 启动处理
	 * @param job
	 * @param message
	 */
	public void startJob(final TimeConsumeJob job,String message) {
		if (job == null) {
			throw new IllegalArgumentException("job is null!!");
		}
		this.setText(message);
		// A new worker per call, since a SwingWorker runs only once.
		worker = new SwingWorker() {

			@Override
			protected Object doInBackground() throws Exception {
				// Wait cursor while the job runs; done puts back the default cursor.
				WaitDialogProgress.this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				return job.doInBackground();
			}

            @Override
            protected void done() {
                // Runs on the event thread after doInBackground ends or throws: the dialog closes
                // first, then the job's done runs.
                WaitDialogProgress.this.disappear();
                job.done();
                WaitDialogProgress.this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            }
        };
        // Started before setVisible(true), which blocks this method until disappear hides the
        // modal dialog.
        worker.execute();
        this.setVisible(true);
	}
	
	/**
	 * 获取工作线程运行结果
	 * @return
	 */
	public Object get(){
		try {
			// Waits for the worker; an interrupt or a job exception is logged and null returned.
			return worker.get();
		} catch (InterruptedException e) {
			log.error("Get Woker Error", e);
		} catch (ExecutionException e) {
			log.error("Get Woker Error", e);
		}
		return null;
	}
	
	/**
	 * 设置显示信息
	 * @param message 显示信息
	 */
	public void setText(String message) {
		messageLabel.setText(convertLongMessage(message));
	}

	/**
	 * 进度对话框消失
	 */
	public void disappear() {
		// Disposing frees the window's native resources; flush drops the loaded image data, and
		// both icons must be ImageIcon for the casts.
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
	 * Line width, in characters, used when wrapping the message.
	 */
	private int textLength = 30;

	/**
	 * 处理长文本
	 * @param text
	 * @return
	 */
	private String convertLongMessage(String text) {
		// Null gives an empty label; otherwise the text is split into 30-character lines joined by
		// <br> inside <html>, so 45 characters become 30, <br>, 15.
		if (text == null) {
			return "";
		} else {
			StringBuffer sb = new StringBuffer();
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
