/*
 * Shows a live table of internal variables gathered by InternalMonitorManager, refreshed on a
 * timer inside a non-modal dialog. StartAction checks the interval text, clears the table and
 * schedules a SimpleTimer task that pulls every DumpPiece and adds or updates a row for each of
 * its properties. StopAction cancels and drops the timer. The timer field is the shared state:
 * non-null means monitoring is running, and both actions, the enabled flags of the buttons and the
 * interval field follow it.
 */
package sse.ngts.val2legacy.ui.internalmonitor;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToolBar;

import sse.ngts.common.swing.JEzPerformConst;
import sse.ngts.common.swing.UIConstant;
import sse.ngts.common.swing.button.JEzToolBarButton;
import sse.ngts.common.swing.dialog.JEzDialog;
import sse.ngts.common.swing.dialog.JEzDialogInterface;
import sse.ngts.common.swing.pane.JEzPanel;
import sse.ngts.common.timer.SimpleTimer;
import sse.ngts.common.timer.SimpleTimerTask;
import sse.ngts.common.util.ValidityUtil;
import sse.ngts.val2legacy.internalmonitor.DumpPiece;
import sse.ngts.val2legacy.internalmonitor.InternalMonitorManager;
import sse.ngts.val2legacy.ui.MainOperationDlg;

public class InternalMonitorMainPanel extends JEzPanel implements JEzDialogInterface
{
	private static final long serialVersionUID = 1682871099027634290L;
	public static final int DEFAULT_REFRESH_INTERVAL = 1000; 	//默认表格刷新间隔
	/**
	 * StartAction refuses anything smaller: 30 is rejected, 50 is accepted.
	 */
	public static final int MIN_REFRESH_INTERVAL = 50; 			//最小刷新间隔 50 ms
	
	private DumpPiecePropertyTablePanel tablePanel; //明细表格
	
	private Action startAction = new StartAction();
	private Action stopAction = new StopAction();
	
	private JTextField interval;
	private JLabel statusDesc;
	
	private int refreshInterval = DEFAULT_REFRESH_INTERVAL;
	/**
	 * Non-null exactly while monitoring runs; StartAction returns at once when it is set,
	 * StopAction returns at once when it is null.
	 */
	private SimpleTimer timer;
	
	public InternalMonitorMainPanel() {
		
		init();
		
		// Matches the idle state, in which timer is null.
		startAction.setEnabled(true);
		stopAction.setEnabled(false);
	}

	/**
	 * 初始化UI
	 */
	private void init() {

		JPanel toolbar = constructToolbar();
		
		tablePanel = new DumpPiecePropertyTablePanel();
		
		JLabel label = new JLabel("<html><font color='blue'>&nbsp;*&nbsp;这里监控的是程序内部的变量，可以将结果右键导出供支持人员分析。</font></html>");
		label.setPreferredSize(new Dimension(100, 30));
		
		setLayout(new BorderLayout());
		
		add(toolbar, BorderLayout.NORTH);
		add(tablePanel, BorderLayout.CENTER);
		add(label, BorderLayout.SOUTH);
	}
	
	private JPanel constructToolbar() {
		
		JPanel pane = new JPanel(new GridBagLayout());
		
		//按钮及间隔时间
		JToolBar toolbar = new JToolBar();
		toolbar.setFloatable(false);
		
		JEzToolBarButton start = new JEzToolBarButton(startAction);
		start.setToolTipText("启动监控");
		
		JEzToolBarButton stop = new JEzToolBarButton(stopAction);
		stop.setToolTipText("停止监控");
		
		toolbar.add(start);
		toolbar.add(stop);
		
		JLabel interval_label = new JLabel("<html><font color='blue'>刷新间隔:</font></html>");
		interval = new JTextField(10);
		interval.setText(refreshInterval + "");
		interval.addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent e) {
                // Enter in the interval field acts like pressing Start; the key event is consumed
                // and the action receives a null event, which it does not read.
                if (e.getKeyChar() == KeyEvent.VK_ENTER) {
                    e.consume();
                    startAction.actionPerformed(null);
                }
            }
        });
		
		JLabel interval_desc_label = new JLabel("<html><font color='red'>单位(毫秒)</font></html>");
		
		JPanel intervalPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 5, 0));
		intervalPanel.add(interval_label);
		intervalPanel.add(interval);
		intervalPanel.add(interval_desc_label);
		
		//状态显示信息
		statusDesc = new JLabel("", JLabel.RIGHT);
		statusDesc.setPreferredSize(new Dimension(100, 20));
		
		pane.add(toolbar, new GridBagConstraints(0, 0, 1, 1, 0.1, 0.0, GridBagConstraints.WEST,
		                       GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));
		
		pane.add(intervalPanel, new GridBagConstraints(1, 0, 1, 1, 0.1, 0.0, GridBagConstraints.WEST,
                               GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));
		
		pane.add(statusDesc, new GridBagConstraints(2, 0, 1, 1, 0.1, 0.0, GridBagConstraints.CENTER,
                               GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));
		
		return pane;
	}
	
	private class StartAction extends AbstractAction
	{
		private static final long serialVersionUID = 6989489993028854938L;

		public StartAction() {
			
			super("", UIConstant.ICON_BUTTON_RUN);
		}

		@Override
        public void actionPerformed(ActionEvent e) {
			
			// A running timer makes Start a no-op, so at most one timer exists.
			if(timer != null) {
				
				return;
			}

			
			if(ValidityUtil.isValid(interval.getText()) == false) {

				JOptionPane.showMessageDialog(InternalMonitorMainPanel.this, "刷新间隔不能为空!", "错误", JOptionPane.ERROR_MESSAGE);
				return;
			}
			
			try {

				// The text is trimmed first: " 200 " gives 200, while "abc" or "1.5" throws and is
				// reported. A negative number parses and is then caught by the minimum check.
				refreshInterval = Integer.valueOf(interval.getText().trim()); 
            }
            catch(NumberFormatException ex) {

            	JOptionPane.showMessageDialog(InternalMonitorMainPanel.this, "刷新间隔只能输入正整数", "错误", JOptionPane.ERROR_MESSAGE);
            	return;
            }
			
			if(refreshInterval < MIN_REFRESH_INTERVAL) {
				
				JOptionPane.showMessageDialog(InternalMonitorMainPanel.this, 
							"刷新间隔不能小于[" + MIN_REFRESH_INTERVAL + "]", "错误", JOptionPane.ERROR_MESSAGE);
				return;
			}
			
			// Start and the interval field are disabled before scheduling, so the interval can't
			// be edited while a timer uses it; Stop is enabled only once the task is scheduled.
			startAction.setEnabled(false);
			interval.setEnabled(false);
			
			// Rows left from an earlier run are removed, so each run starts from an empty table.
			tablePanel.removeAllElement();
			
			timer = new SimpleTimer();
			// Runs at once (delay 0), then every refreshInterval milliseconds. When addRow returns
			// false for a property, updateRow is called with the same property instead.
			timer.schedule(new SimpleTimerTask() {
				
				@Override
				public void run() {
					
					List<DumpPiece> list = InternalMonitorManager.outputAllDumpPiece();
					// A null list skips only this tick; the timer keeps running.
					if(list == null) {
						
						return;
					}
					
					for(DumpPiece dp : list) {
						
						if(dp == null || dp.getProperites() == null) {
							
							continue;
						}
						
						for(DumpPiece.Property p : dp.getProperites()) {
							
							boolean success = tablePanel.addRow(p, false);
							if(!success) {
			
								tablePanel.updateRow(p);
							}
						}
					}
				}
			}, 0L, refreshInterval);
			
			stopAction.setEnabled(true);
			
			statusDesc.setText("<html><font color='green'>正在监控系统内部变量...</font></html>");
		}
	}
	
	private class StopAction extends AbstractAction
	{
		private static final long serialVersionUID = 6989489993028854938L;

		public StopAction() {
			
			super("", UIConstant.ICON_BUTTON_STOP);
		}

		@Override
        public void actionPerformed(ActionEvent e) {
			
			if(timer == null) {
				
				return;
			}
			
			stopAction.setEnabled(false);
			
			// Cancelled and then cleared, so a later Start creates a fresh timer; the table keeps
			// its last values until that Start empties it.
			timer.cancel();
			
			timer = null;
			
			startAction.setEnabled(true);
			interval.setEnabled(true);
			
			statusDesc.setText("");
		}
	}

	/**
	 * Only SB_CLOSE returns true. There is no OK handling.
	 */
	@Override
	public boolean perform(int nResourceID) {
		
		switch (nResourceID) {

			case JEzPerformConst.SB_CLOSE:
				return true;
				
			default:
				return false;
		}
	}

	public void showAsDialog() {
	
		// The dialog has only a Close button, and setModal(false) keeps the main window usable
		// while monitoring runs.
		final JEzDialog dialog = new JEzDialog(MainOperationDlg.getInstance(), this, this, JEzPerformConst.SB_CLOSE, "维修通道-内部变量监控");
		dialog.setModal(false);
		dialog.setSize(new Dimension(500, 400));
		dialog.centerDialog();
		dialog.setVisible(true);
	}
}
