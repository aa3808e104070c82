/*
 * Logs an exception, then shows its message above a scrolling stack trace in a modal error dialog;
 * the caller blocks until the dialog closes, whatever thread it runs on.
 */
package sse.ngts.common.swing.dialog;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

import sse.ngts.common.swing.pane.JEzPanel;

/**
 * 常用对话框
 */
public class EzDialogFactory {
	private static final Logger log = Logger.getLogger(EzDialogFactory.class);

	/**
	 * 显示异常信息及其堆栈的模态对话框，用户关闭后返回。可在任意线程调用。
	 */
	public static void createExcepitonDialog(String title, String msg, Exception e) {
		// Logged first, so the exception is recorded even if the dialog cannot be shown.
		log.error(msg, e);

		StringWriter trace = new StringWriter();
		// The full stack trace goes into a read-only text area inside a 500 by 200 scroll pane.
		e.printStackTrace(new PrintWriter(trace));
		JTextArea traceArea = new JTextArea(trace.toString());
		traceArea.setEditable(false);
		JScrollPane scroll = new JScrollPane(traceArea);
		scroll.setPreferredSize(new Dimension(500, 200));

		final JEzPanel pane = new JEzPanel(new BorderLayout(5, 5));
		pane.add(new JLabel(msg), BorderLayout.NORTH);
		pane.add(scroll, BorderLayout.CENTER);

		Runnable show = new Runnable() {
			public void run() {
				JOptionPane.showMessageDialog(null, pane, title, JOptionPane.ERROR_MESSAGE);
			}
		};
		// On the event thread invokeAndWait would throw, so the dialog is shown directly there.
		if (SwingUtilities.isEventDispatchThread()) {
			show.run();
			return;
		}
		try {
			SwingUtilities.invokeAndWait(show);
		} catch (InterruptedException ex) {
			// Restores the interrupt flag so the caller can still see the interruption.
			Thread.currentThread().interrupt();
		} catch (InvocationTargetException ex) {
			log.error("createExcepitonDialog error", ex);
		}
	}

	/**
	 * Static members only; no instances.
	 */
	private EzDialogFactory() {
	}
}
