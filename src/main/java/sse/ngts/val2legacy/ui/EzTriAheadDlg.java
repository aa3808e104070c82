/*
 * Edits the trial-ahead setting, meaning how many milliseconds ahead of each trading period a send
 * is tried, in a dialog that starts hidden. transferData copies the stored value from
 * Configuration into the text field, and OK writes the field back through
 * Configuration.setTrialAhead. Saving is refused while any operator from LegacyEngine is not in
 * STATUS_STOP. A NumberFormatException from the setter is reported without closing the dialog. A
 * successful OK, Cancel and Escape each dispose the dialog.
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
 * EzOES配置提前量对话框
 */
public class EzTriAheadDlg extends JDialog {

    private static final long serialVersionUID = -2671138370632558548L;

    private JLabel jLabelTriAhead = new JLabel();

    private JLabel jLabelUnit = new JLabel();

    private JTextField jTextFieldTriAhead = new JTextField();

    private static final String TRIAHEAD_DLG_TITLE = "配置提前发单";

    private JLabel jLabelGuide = new JLabel();

    private JButton jButtonOK = new JButton();

    private JButton jButtonCancel = new JButton();

    private JPanel jPanelCfg = new JPanel();

    /**
     * 匹配提前量的正则表达式
     */
    private static final Pattern trdAheadPat = Pattern.compile("^100|[1-9]?[0-9]{1}$");

    public EzTriAheadDlg(Frame owner, String title, boolean modal) {
        super(owner, title, modal);
        jbInit();
        pack();
        // The title argument passed to super is replaced here by the fixed dialog title.
        setTitle(TRIAHEAD_DLG_TITLE);
        int width = 300;
        int height = 150;
        // The fixed 300x150 size replaces whatever pack() computed from the layout.
        setSize(width, height);
        setResizable(false);
        Dimension de = getToolkit().getScreenSize();
        int sheight = new Double(de.getHeight()).intValue();
        int swidth = new Double(de.getWidth()).intValue();
        // The origin sits one third into the free screen space rather than centred; on a 1920x1080
        // screen x = (1920-300)/3 = 540 and y = (1080-150)/3 = 310, and a screen no larger than
        // the dialog in a dimension gives 0.
        int hLocation = (sheight > height) ? (sheight - height) / 3 : 0;
        int wLocation = (swidth > width) ? (swidth - width) / 3 : 0;
        setLocation(wLocation, hLocation);
        this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        // The dialog is only built here; the caller decides when to show it.
        setVisible(false);
    }

    /**
     * 恢复标题信息
     */
    public void resetTitle() {
        setTitle(TRIAHEAD_DLG_TITLE);
    }

    private void jbInit() {
        // Giving the field a document built from trdAheadPat ties its editing to that pattern;
        // setTrialAhead can still reject the final text in jButtonOK_actionPerformed.
        SpecPatternDocument triADoc = new SpecPatternDocument(trdAheadPat);
        jTextFieldTriAhead.setDocument(triADoc);
        jLabelTriAhead.setText("各交易时间段提前：");
        jLabelUnit.setText("毫秒(ms)尝试发单");
        jLabelGuide.setText("<html><font color='BLUE'>范围 [0,100]毫秒</font></html>");
        UIUtil.configUIComponent(jButtonOK, "确定(O)", KeyEvent.VK_O, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                jButtonOK_actionPerformed(e);
            }
        });
        UIUtil.configUIComponent(jButtonCancel, "取消(C)", KeyEvent.VK_C, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                jButtonCancel_actionPerformed(e);
            }
        });
        //ESC键响应取消按钮
        jButtonCancel.registerKeyboardAction(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        // WHEN_IN_FOCUSED_WINDOW lets Escape fire whichever component has focus,
                        // and like Cancel it saves nothing.
                        dispose();
                    }
                }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                JComponent.WHEN_IN_FOCUSED_WINDOW);
        TitledBorder triAheadBdr = new TitledBorder("");
        jPanelCfg.setBorder(triAheadBdr);
        jPanelCfg.setLayout(new GridBagLayout());
        // Row 0 of the panel holds the label, the field and the unit text; row 1 holds the range
        // hint across the row.
        jPanelCfg.add(jLabelTriAhead, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
                ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 0), 0, 0));
        jPanelCfg.add(jTextFieldTriAhead, new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0
                ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 5, 5), 0, 0));
        jPanelCfg.add(jLabelUnit, new GridBagConstraints(2, 0, 1, 1, 1.0, 1.0
                ,GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        jPanelCfg.add(jLabelGuide, new GridBagConstraints(0, 1, 4, 1, 1.0, 1.0
                ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        getContentPane().setLayout(new GridBagLayout());
        getContentPane().add(jPanelCfg, new GridBagConstraints(0, 0, 2, 1, 1.0, 1.0
                ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
        // OK's column takes the spare width and both buttons anchor east, so the pair sits at the
        // right under the panel.
        getContentPane().add(jButtonOK, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0
                ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        getContentPane().add(jButtonCancel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0
                ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
    }

    /**
     * The first operator whose state is not STATUS_STOP triggers an error and a return, leaving
     * the dialog open and the configuration unchanged; with no operators the check passes.
     */
    public void jButtonOK_actionPerformed(ActionEvent e) {
        Operator[] oper = LegacyEngine.getInstance().getOpers();
        for (int i = 0; i < oper.length; i++) {
            if (oper[i].getOperInfo().getState() != OperatorInfo.STATUS_STOP) {
                JOptionPane.showConfirmDialog(this.getOwner(), "请在停止所有操作员之后再修改EzOES配置", "错误", JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE);
                return;
            }
        }
        // The text goes to setTrialAhead exactly as typed, and the range message is shown only
        // when that call throws NumberFormatException.
        String triAheadStr = jTextFieldTriAhead.getText();
        try {
            Configuration.getInstance().setTrialAhead(triAheadStr);
        } catch (NumberFormatException nfe) {
            JOptionPane.showConfirmDialog(this.getOwner(), "提前量必须为正整数，范围[0,100]", "错误", JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE);
            return;
        }
        // Reached only after the value was accepted.
        dispose();
    }

    public void jButtonCancel_actionPerformed(ActionEvent e) {
        dispose();
    }

    public void transferData() {
        // Overwrites any unsaved edit with the stored value, so the field shows the current
        // setting when the dialog is next shown.
        jTextFieldTriAhead.setText(Configuration.getInstance().getTrialAheadStr());
    }
}
