/*
 * Dialog for editing the back-end environment number. It is built hidden; the caller loads the
 * current value with transferData and then shows it. OK is refused while any operator is not in
 * the stopped state. It then stores the number in Configuration, resets the trading phase
 * timestamp and refreshes the titles and background of this and the main windows before closing.
 * Cancel and Escape close the dialog without changes.
 */
package sse.ngts.val2legacy.ui;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.TitledBorder;

import sse.ngts.val2legacy.LegacyEngine;
import sse.ngts.val2legacy.configuration.Configuration;
import sse.ngts.val2legacy.data.bean.OperatorInfo;
import sse.ngts.val2legacy.session.Operator;

/**
 * 配置对话框。<br>
 * 配置环境
 */
public class EzCfgDlg extends JDialog {

    private static final long serialVersionUID = -2671138370632558548L;

    private JLabel jLabelEnv = new JLabel();
    
    private JTextField jTextFieldEnvNo = new JTextField();
    private JLabel jLabelGuide = new JLabel();

    private JButton jButtonOK = new JButton();
    private JButton jButtonCancel = new JButton();
    
    private JPanel jPanelCfg = new JPanel();
    
    /**
     * Allows one or two digits, "0" to "99", including "00" for production, as the guide text
     * says.
     */
    private static final Pattern envNoPat = Pattern.compile("^\\d{1,2}$");

    public EzCfgDlg(Frame owner, String title, boolean modal) {
        super(owner, title, modal);
        jbInit();
        pack();

        this.setTitle("EzOES配置" + Configuration.getInstance().getTitleAlert());
        int width = 350;
        int height = 180;
        this.setSize(width, height);
        this.setResizable(false);

        Dimension de = this.getToolkit().getScreenSize();
        int sheight = new Double(de.getHeight()).intValue();
        int swidth = new Double(de.getWidth()).intValue();
        // Same placement as the about dialog: a third of the free space from the top and left.
        int hLocation = (sheight > height ? (sheight - height) / 3 : 0);
        int wLocation = (swidth > width ? (swidth - width) / 3 : 0);

        this.setLocation(wLocation, hLocation);
        this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        // Stays hidden until the caller makes it visible.
        this.setVisible(false);
    }
    
    public void resetTitle() {
        this.setTitle("EzOES配置" + Configuration.getInstance().getTitleAlert());
    }

    private void jbInit() {
        SpecPatternDocument envDoc = new SpecPatternDocument(envNoPat);
        jTextFieldEnvNo.setDocument(envDoc);
        jLabelEnv.setText("后台环境号：");
        jLabelGuide.setText("<html>如果您需要连接生产环境，请设置环境号为00<br>如果您进行测试，"
        		+ "则请设置示例金融市场所通知的测试环境号<br></html>");
        UIUtil.configUIComponent(jButtonOK, "确定(O)", KeyEvent.VK_O,
                new ActionListener() {

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        jButtonOK_actionPerformed(e);
                    }
                });
        UIUtil.configUIComponent(jButtonCancel, "取消(C)", KeyEvent.VK_C,
                new ActionListener() {

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        jButtonCancel_actionPerformed(e);
                    }
                });
        // Escape anywhere in the focused dialog closes it the same way Cancel does.
        jButtonCancel.registerKeyboardAction(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                //关闭对话框  
                dispose();
            }
        }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                JComponent.WHEN_IN_FOCUSED_WINDOW);

        TitledBorder envTitleBdr = new TitledBorder("环境号");
        jPanelCfg.setBorder(envTitleBdr);
        jPanelCfg.setLayout(new GridBagLayout());
        jPanelCfg.add(jLabelEnv, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(
                5, 5, 5, 0), 0, 0));
        jPanelCfg.add(jTextFieldEnvNo, new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0,
                GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(
                5, 0, 5, 5), 0, 0));
        jPanelCfg.add(jLabelGuide, new GridBagConstraints(0, 1, 2, 1, 1.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(
                0, 0, 0, 0), 0, 0));
        
        this.getContentPane().setLayout(new GridBagLayout());
        this.getContentPane().add(jPanelCfg, new GridBagConstraints(0, 0, 2, 1,
                1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(5, 5, 5, 5), 0, 0));
        this.getContentPane().add(jButtonOK, new GridBagConstraints(0, 1, 1, 1,
                1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
                new Insets(5, 5, 5, 5), 0, 0));
        this.getContentPane().add(jButtonCancel, new GridBagConstraints(1, 1, 1, 1,
                0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
                new Insets(5, 5, 5, 5), 0, 0));
    }

    public void jButtonOK_actionPerformed(ActionEvent e) {
    	// The first operator not in STATUS_STOP stops the save with an error; with no operators
    	// the check passes.
    	Operator[] oper = LegacyEngine.getInstance().getOpers();
    	//检查当前所有操作员的状态，状态1以外的均视为未停止
    	for (int i = 0; i < oper.length; i++) {
    		if (oper[i].getOperInfo().getState() != OperatorInfo.STATUS_STOP) {
    			JOptionPane.showConfirmDialog(this.getOwner(), "请在停止所有操作员之后再修改EzOES配置", "错误",
    				JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE);
    			return;
    		}
    	}
        String envNoStr = jTextFieldEnvNo.getText();
        // A NumberFormatException from setEnvNo shows an error, and the dialog stays open with
        // nothing else changed.
        try {
        	Configuration.getInstance().setEnvNo(envNoStr);
        } catch (NumberFormatException nfe) {
        	JOptionPane.showConfirmDialog(this.getOwner(), "环境号必须为正整数", "错误",
    				JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE);
    		return;
        }
        //重置交易阶段时戳
        Configuration.getInstance().resetTradingPhaseTimeStamp();
        fireEnvNoChg();
        this.dispose();
    }

    public void jButtonCancel_actionPerformed(ActionEvent e) {
        this.dispose();
    }
    
    /** 当机器环境号改变时，处理各组建的环境界面变化 */
    private void fireEnvNoChg() {
        // The titles are rebuilt from Configuration, so this must follow setEnvNo to show the new
        // number and title alert.
        this.resetTitle();
        MainOperationDlg.getInstance().resetTitle();
        MainOperationDlg.getInstance().operDetailDlg.resetTitle();
        MainOperationDlg.getInstance().cfgDlg.resetTitle();
        // The background and glass pane are refreshed so the main window's look follows the new
        // environment.
        UIUtil.setUIBackground(MainOperationDlg.getInstance());
        MainOperationDlg.getInstance().refreshBgGlass();
    }
    
    public void transferData() {
        // Loads the stored value into the field, so text left by a cancelled edit is replaced.
        jTextFieldEnvNo.setText("" + Configuration.getInstance().getEnvNoStr());
    }
}
