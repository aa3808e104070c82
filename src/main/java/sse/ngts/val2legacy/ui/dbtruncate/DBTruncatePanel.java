/*
 * Builds a form for choosing one operator, or all of them, and entering a database password, then
 * runs a daily backup-and-clear through DBMaintenanceService as a background job. init lays out
 * the centre form and a south hint line. When LegacyEngine has no operators, the centre form is
 * only a message panel and pbuText and dbPasswordText stay null. showAsDialog places the panel in
 * a JEzDialog whose OK button reaches perform and then doOk. doOk checks the selection and
 * password, builds the target list, asks for confirmation and starts the job.
 */
package sse.ngts.val2legacy.ui.dbtruncate;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

import sse.ngts.common.swing.JEzPerformConst;
import sse.ngts.common.swing.SwingCommon;
import sse.ngts.common.swing.combobox.JEzComboBox;
import sse.ngts.common.swing.dialog.EzDialogFactory;
import sse.ngts.common.swing.dialog.JEzDialog;
import sse.ngts.common.swing.dialog.JEzDialogInterface;
import sse.ngts.common.swing.pane.JEzPanel;
import sse.ngts.common.swing.thread.TimeConsumeJob;
import sse.ngts.common.swing.thread.WaitDialogProgress;
import sse.ngts.common.util.ValidityUtil;
import sse.ngts.val2legacy.LegacyEngine;
import sse.ngts.val2legacy.service.DBMaintenanceService;
import sse.ngts.val2legacy.session.Operator;
import sse.ngts.val2legacy.ui.MainOperationDlg;
import sse.ngts.val2legacy.ui.SimpleDocument;

public class DBTruncatePanel extends JEzPanel implements JEzDialogInterface 
{
    private static final long serialVersionUID = -9108923431531465230L;
    /**
     * Holds a placeholder String, then the String "ALL", then each Operator in engine order; stays
     * null when there are no operators.
     */
    private JEzComboBox    pbuText;
	/**
	 * Null in the same case as pbuText; its text is cleared on every selection change of pbuText.
	 */
	private JPasswordField dbPasswordText;
	
	/**
	 * Default constructor
	 */
	public DBTruncatePanel() {
		
		init();
	}

	private void init() {

		this.setLayout(new BorderLayout());
				
		// Built before the south panel; it is the step that assigns pbuText and dbPasswordText,
		// which doOk later reads.
		JPanel centerPanel = consturctCentrePanel();
		
		JPanel southPanel = consturctSouthPanel();
		
		add(centerPanel, BorderLayout.CENTER);
		add(southPanel, BorderLayout.SOUTH);
	}

	private JPanel consturctCentrePanel() {
	
		Operator[] opers = LegacyEngine.getInstance().getOpers();
		// A null or empty operator array yields a message panel only, so neither field is created
		// and doOk stops at its pbuText null check.
		if(opers == null || opers.length <= 0) {
			
			return SwingCommon.constructMessagePanel("没有找到对应的PBU信息");
		}
		
		JPanel pane = new JEzPanel(new GridBagLayout());
		pane.setBorder(BorderFactory.createTitledBorder("数据库日初清理"));
		
		JLabel pbuLabel = new JLabel("交易员:");
		
		pbuText = new JEzComboBox();
		// Index 0 is a placeholder String, which doOk rejects because it is a String other than
		// "ALL"; index 1, "ALL", expands in doOk to every operator.
		pbuText.addItem("-- 请选择 --");
		pbuText.addItem("ALL");
		
		for(Operator pbu : opers) {
			
			pbuText.addItem(pbu);
		}
		
		JLabel pbuLabelDesc = new JLabel("(*请选择要进行数据库日初清理的交易员)");
		pbuLabelDesc.setForeground(Color.red);
		
		JLabel passwordLabel = new JLabel("数据库口令:");
		
		dbPasswordText = new JPasswordField();
		SimpleDocument pwDoc = new SimpleDocument();
		dbPasswordText.setDocument(pwDoc);
		JLabel passwordLabelDesc = new JLabel("(*请输入数据库口令)");
		passwordLabelDesc.setForeground(Color.red);
		
		
		// Three columns per row: label, input with weight 0.6 so it takes most extra width, and a
		// red hint; row 0 is the operator, row 1 the password.
		pane.add(pbuLabel, new GridBagConstraints(0, 0, 1, 1, 0.1, 0.0, GridBagConstraints.EAST,
								GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));
		
		pane.add(pbuText, new GridBagConstraints(1, 0, 1, 1, 0.6, 0.0, GridBagConstraints.WEST,
								GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));
		
		pane.add(pbuLabelDesc, new GridBagConstraints(2, 0, 1, 1, 0.1, 0.0, GridBagConstraints.WEST,
								GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));
		
		pane.add(passwordLabel, new GridBagConstraints(0, 1, 1, 1, 0.1, 0.0, GridBagConstraints.EAST,
								GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));
		
		pane.add(dbPasswordText, new GridBagConstraints(1, 1, 1, 1, 0.6, 0.0, GridBagConstraints.WEST,
								GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));
		
		pane.add(passwordLabelDesc, new GridBagConstraints(2, 1, 1, 1, 0.1, 0.0, GridBagConstraints.WEST,
								GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));
		
		
		// Any change of selection empties the password, so it has to be typed again after choosing
		// another operator.
		pbuText.addItemListener(new ItemListener() {

			@Override
            public void itemStateChanged(ItemEvent e) {
				
				dbPasswordText.setText("");
            }
		});
		
		return pane;
	}
	
	private JPanel consturctSouthPanel() {
		
		JPanel pane = new JEzPanel(new BorderLayout());
		
		JLabel label = new JLabel("<html><font color='blue'>&nbsp;*&nbsp;请选择需要数据库日初清理的交易员并输入数据库口令.</font></html>");
		label.setPreferredSize(new Dimension(150, 30));
		pane.add(label, BorderLayout.CENTER);
		
		return pane;
	}

	private void doOk() {
		
		// Without operators the form holds only its message; there is nothing to clean.
		if(pbuText == null) {
			
			JOptionPane.showMessageDialog(this, "没有配置交易员", "错误", JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		if(pbuText.getSelectedItem() == null) {
		
			JOptionPane.showMessageDialog(this, "请选择要进行数据库日初清理的交易员", "错误", JOptionPane.ERROR_MESSAGE);
			pbuText.requestFocus();
			
			return;
		}
		
		// Items that are neither an Operator nor a String are refused; Strings are screened again
		// below.
		if(!(pbuText.getSelectedItem() instanceof Operator) && !(pbuText.getSelectedItem() instanceof String)) {
			
			JOptionPane.showMessageDialog(this, "请选择要进行数据库日初清理的交易员", "错误", JOptionPane.ERROR_MESSAGE);
			pbuText.requestFocus();
			
			return;
		}
		
		char[] password = dbPasswordText.getPassword();
		if(ValidityUtil.isValid(password) == false)
		{
			JOptionPane.showMessageDialog(this, "请输入数据库口令", "错误", JOptionPane.ERROR_MESSAGE);
			dbPasswordText.requestFocus();
			
			return;
		}
		
		final List<Operator> targetPBUs = new ArrayList<Operator>();
		
		// Example: the placeholder "-- 请选择 --" trims to something other than "ALL" and is refused;
		// "ALL" in any letter case reloads the operators from LegacyEngine instead of reading the
		// combo items.
		if(pbuText.getSelectedItem() instanceof String) {
			
			String pbuStr = ((String)pbuText.getSelectedItem()).trim();
			if(!"ALL".equalsIgnoreCase(pbuStr)) {
				
				JOptionPane.showMessageDialog(this, "请选择要进行数据库日初清理的交易员", "错误", JOptionPane.ERROR_MESSAGE);
				pbuText.requestFocus();
				
				return;
			}
			
			// Read again at click time, so the targets are whatever the engine holds now, which
			// may differ from the list shown in the combo.
			Operator[] opers = LegacyEngine.getInstance().getOpers();
			if(opers == null || opers.length <= 0) {
				
				JOptionPane.showMessageDialog(this, "没有配置交易员", "错误", JOptionPane.ERROR_MESSAGE);
				return;
			}
			
			targetPBUs.addAll(Arrays.asList(opers));
		}
		else{
			
			Operator pbu = (Operator)pbuText.getSelectedItem();
			targetPBUs.add(pbu);
		}
		
		// Joins session ids with ", ": two operators with ids A and B give "A, B", which is
		// appended to the confirmation text.
		String operNameList = "";
		for(Operator pbu : targetPBUs) {
			
			if("".equals(operNameList)) {
				
				operNameList += pbu.getSessionId();
			}
			else {
				
				operNameList += (", " + pbu.getSessionId());
			}
		}
		
		if(operNameList == "") {
			
			return;
		}
		
		// Only an explicit Yes continues; No or closing the confirmation returns without touching
		// the database.
		int result = JOptionPane.showConfirmDialog(this, "确认要向以下PBU进行数据库清理备份操作吗？\n" + operNameList, "确认", JOptionPane.YES_NO_OPTION);
		if(result != JOptionPane.YES_OPTION) {
			
			return;
		}
		
		// dailyBackupAndClear takes a String; both captured values are final so the anonymous job
		// can use them.
		final String password4DBAdapter = new String(password);
		
		WaitDialogProgress progress = new WaitDialogProgress();
		// done has no body, so both success and failure are reported from inside doInBackground.
		progress.startJob(new TimeConsumeJob() {

			@Override
            public void done() {
            }

			@Override
            public Object doInBackground() {
				
				DBMaintenanceService service = new DBMaintenanceService();
				// On success a message names the ./archive/ backup folder; any exception opens an
				// exception dialog with its message. The job returns null either way.
				try {
	                service.dailyBackupAndClear(targetPBUs, password4DBAdapter);
	                JOptionPane.showMessageDialog(DBTruncatePanel.this, "数据库备份清理操作成功。清理前备份的数据位于EzOES目录：./archive/", "成功", JOptionPane.INFORMATION_MESSAGE);
                }
                catch (Exception e) {
                	
                	EzDialogFactory.createExcepitonDialog("数据库备份清理操作失败", e.getMessage(), e);
                }
				
				return null;
            }
		}, "正在进行数据库日初清理...");
	}

	/**
	 * SB_OK is the button relabelled "清理" in showAsDialog and runs doOk. It returns false whatever
	 * doOk's outcome. Only SB_CLOSE returns true.
	 */
	@Override
    public boolean perform(int nResourceID) {
		
		switch (nResourceID) {
			case JEzPerformConst.SB_OK:
				this.doOk();
				return false;
				
			case JEzPerformConst.SB_CLOSE:
				return true;
				
			default:
				return false;
		}
    }

	public void showAsDialog() {
	
		// The dialog, owned by the MainOperationDlg instance, gets this panel both as its content
		// and as its perform handler, so its OK and Close buttons are routed to perform.
		JEzDialog dialog = new JEzDialog(MainOperationDlg.getInstance(), this, this, JEzPerformConst.SB_OK | JEzPerformConst.SB_CLOSE, "数据库日初清理备份");
		dialog.getButtonInstance(JEzPerformConst.SB_OK).setText("清理");
		dialog.setSize(new Dimension(480, 200));
		dialog.centerDialog();
		dialog.setVisible(true);
	}
}
