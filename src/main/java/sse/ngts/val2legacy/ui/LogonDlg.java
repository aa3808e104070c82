/*
 * Lets an operator start a login by confirming stored credentials. transferData(operator) must run
 * first: it keeps the operator's UserInfo and index, fills the read-only PBU, trader, JDBC URL and
 * database-user fields, and pre-fills both password fields from the locally saved passwords. OK
 * checks the operator password, copies both passwords into the UserInfo, starts the processLogon
 * thread and disposes the dialog at once, so the outcome is reported later. That thread calls
 * Operator.login and maps each exception type to a message and a log channel. On failure it logs
 * the operator out and shows the error over the owner window on the Swing event thread.
 */
package sse.ngts.val2legacy.ui;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.sql.SQLException;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

import org.apache.log4j.Logger;

import sse.ngts.val2legacy.LegacyEngine;
import sse.ngts.val2legacy.data.bean.UserInfo;
import sse.ngts.val2legacy.exception.ConfigurationException;
import sse.ngts.val2legacy.exception.ConnException;
import sse.ngts.val2legacy.exception.MidManException;
import sse.ngts.val2legacy.exception.TimeOutException;
import sse.ngts.val2legacy.log.VSLogger;
import sse.ngts.val2legacy.session.Operator;

/**
 * 启动对话框
 */
public class LogonDlg extends JDialog {

    private static final long serialVersionUID = -5222356613269656888L;

    private static final Logger log = Logger.getLogger("LogonDlg");

    /**
     * Set by transferData and null until then; OK and processLogon dereference it, so transferData
     * has to come before the dialog is confirmed.
     */
    private UserInfo userInfo = null;

    private JPanel jPanelOper = new JPanel();

    private JPanel jPanelDB = new JPanel();

    private JPanel jPanelBtn = new JPanel();

    private JButton jButtonOK = new JButton();

    private JButton jButtonCancel = new JButton();

    private JLabel jLabelPbu = new JLabel();

    private JLabel jLabelOperCode = new JLabel();

    private JLabel jLabelOperPw = new JLabel();

    private JLabel jLabelDatabase = new JLabel();

    private JLabel jLabelDBUser = new JLabel();

    private JLabel jLabelDBPw = new JLabel();

    private JTextField jTextFieldPbu = new JTextField();

    private JTextField jTextFieldUser = new JTextField();

    /**
     * Created as a JPasswordField but typed as JTextField, so the code reads it with getText like
     * the other fields.
     */
    private JTextField jTextFieldOperPw = new JPasswordField();

    private JTextField jTextFieldDatabase = new JTextField();

    private JTextField jTextFieldDBUser = new JTextField();

    private JTextField jTextFieldDBPw = new JPasswordField();

    /**
     * Index of the operator given to transferData; the login thread looks the Operator up again by
     * this index through LegacyEngine.
     */
    private int indexOfOper = -1;

    public LogonDlg(Frame owner, String title, boolean modal) {
        super(owner, title, modal);
        // Closing the window disposes it without starting a login.
        this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        jbInit();
        pack();
        setTitle("启动");
        int width = 300;
        int height = 320;
        setSize(width, height);
        setResizable(false);
        Dimension de = getToolkit().getScreenSize();
        int sheight = new Double(de.getHeight()).intValue();
        int swidth = new Double(de.getWidth()).intValue();
        int hLocation = (sheight > height) ? (sheight - height) / 3 : 0;
        // The fixed 300x320 replaces the packed size, and the origin sits one third into the free
        // space; on 1920x1080, x = 540 and y = (1080-320)/3 = 253.
        int wLocation = (swidth > width) ? (swidth - width) / 3 : 0;
        setLocation(wLocation, hLocation);
    }

    private void jbInit() {
        // The two password documents get max lengths 8 and 64; jButtonOK_actionPerformed still
        // checks the operator password's encoded byte length on its own.
        SimpleDocument pwDoc = new SimpleDocument();
        pwDoc.setMaxLength(8);
        jTextFieldOperPw.setDocument(pwDoc);
        SimpleDocument dbPwDoc = new SimpleDocument();
        dbPwDoc.setMaxLength(64);
        jTextFieldDBPw.setDocument(dbPwDoc);
        UIUtil.configUIComponent(jButtonOK, "启动(S)", KeyEvent.VK_S, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                jButtonOK_actionPerformed(e);
            }
        });
        UIUtil.bindKeyEventEnterToJButton(jButtonOK);
        UIUtil.configUIComponent(jButtonCancel, "取消(C)", KeyEvent.VK_C, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });
        //ESC键响应取消按钮
        jButtonCancel.registerKeyboardAction(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        dispose();
                    }
                }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                JComponent.WHEN_IN_FOCUSED_WINDOW);
        UIUtil.bindKeyEventEnterToJButton(jButtonCancel);
        jLabelPbu.setText("PBU：");
        jLabelOperCode.setText("操作员代码：");
        jLabelOperPw.setText("操作员口令：");
        jLabelDatabase.setText("数据源名称：");
        jLabelDBUser.setText("数据库用户：");
        jLabelDBPw.setText("数据库口令：");
        // Identity and connection fields are filled by transferData and are display-only; only the
        // two passwords can be edited.
        jTextFieldPbu.setEditable(false);
        jTextFieldUser.setEditable(false);
        jTextFieldDatabase.setEditable(false);
        jTextFieldDBUser.setEditable(false);
        jPanelOper.setLayout(new GridBagLayout());
        jPanelOper.add(jLabelPbu, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
                ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 5, 0), 0, 0));
        jPanelOper.add(jTextFieldPbu, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 5, 5), 0, 0));
        jPanelOper.add(jLabelOperCode, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
                ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 5, 0), 0, 0));
        jPanelOper.add(jTextFieldUser, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 5, 5), 0, 0));
        jPanelOper.add(jLabelOperPw, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
                ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 5, 0), 0, 0));
        jPanelOper.add(jTextFieldOperPw, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 5, 5), 0, 0));
        jPanelDB.setLayout(new GridBagLayout());
        jPanelDB.add(jLabelDatabase, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
                ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 5, 0), 0, 0));
        jPanelDB.add(jTextFieldDatabase, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 5, 5), 0, 0));
        jPanelDB.add(jLabelDBUser, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
                ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 5, 0), 0, 0));
        jPanelDB.add(jTextFieldDBUser, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 5, 5), 0, 0));
        jPanelDB.add(jLabelDBPw, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
                ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 5, 0), 0, 0));
        jPanelDB.add(jTextFieldDBPw, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 5, 5), 0, 0));
        jPanelBtn.setLayout(new GridBagLayout());
        jPanelBtn.add(jButtonOK, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0
                ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        jPanelBtn.add(jButtonCancel, new GridBagConstraints(1, 0, 1, 1, 0.2, 0.0
                ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        this.getContentPane().setLayout(new GridBagLayout());
        this.getContentPane().add(jPanelOper, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0
                ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
        this.getContentPane().add(jPanelDB, new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0
                ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
        this.getContentPane().add(jPanelBtn, new GridBagConstraints(0, 3, 1, 1, 1.0, 0.0
                ,GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
        TitledBorder tborderOper = new TitledBorder("操作员");
        jPanelOper.setBorder(tborderOper);
        TitledBorder tborderDB = new TitledBorder("数据库");
        jPanelDB.setBorder(tborderDB);
        // Only the two password fields and the two buttons join the focus chain, so Tab passes
        // over the read-only fields.
        SimpleFocusTraversalPolicy simplePolicy = new SimpleFocusTraversalPolicy();
        simplePolicy.addComponentToFocusChain(jTextFieldOperPw);
        simplePolicy.addComponentToFocusChain(jTextFieldDBPw);
        simplePolicy.addComponentToFocusChain(jButtonOK);
        simplePolicy.addComponentToFocusChain(jButtonCancel);
        setFocusTraversalPolicy(simplePolicy);
        // Enter in the operator password moves focus to the database password only when something
        // has been typed; on an empty field focus stays put.
        KeyListener klPwd = new KeyAdapter() {
            public void keyReleased(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {//回车
                    if (jTextFieldOperPw.getText().length() == 0) {
                        return;
                    }
                    jTextFieldDBPw.grabFocus();
                }
            }
        };
        // Enter in the database password clicks OK, then the key code is cleared to VK_UNDEFINED
        // so listeners handled after this one do not act on the same Enter.
        KeyListener klDbPwd = new KeyAdapter() {
            public void keyReleased(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    jButtonOK.doClick(); //触发确定按钮响应
                    e.setKeyCode(KeyEvent.VK_UNDEFINED);
                }
            }
        };
        jTextFieldOperPw.addKeyListener(klPwd);
        jTextFieldDBPw.addKeyListener(klDbPwd);
    }

    /**
     * The UserInfo returned by operator.getUserInfo() is stored and later written by setPwd and
     * setDbPwd here and in jButtonOK_actionPerformed.
     */
    public void transferData(Operator operator) {
        this.userInfo = operator.getUserInfo();
        indexOfOper = operator.getIndex();
        jTextFieldPbu.setText(UIUtil.getString(userInfo.getPbu()));
        jTextFieldUser.setText(UIUtil.getString(userInfo.getTrader()));
        // The database label is renamed because the field shows a JDBC URL.
        jLabelDatabase.setText("JDBC URL：");
        jTextFieldDatabase.setText(UIUtil.getString(userInfo.getJdbcUrl()));
        // Tooltips repeat the URL and the user so values wider than the field can be read in full.
        jTextFieldDatabase.setToolTipText(jTextFieldDatabase.getText());
        jTextFieldDBUser.setText(UIUtil.getString(userInfo.getDbUserName()));
        jTextFieldDBUser.setToolTipText(jTextFieldDBUser.getText());
        jTextFieldOperPw.setText(userInfo.getLocalPwd());
        jTextFieldDBPw.setText(userInfo.getLocalDBPwd());
        //本地保存的口令预先写入userInfo，用户不重新填写也能带上口令
        userInfo.setPwd(userInfo.getLocalPwd());
        userInfo.setDbPwd(userInfo.getLocalDBPwd());
    }

    /**
     * Only the operator password is validated; an empty database password is passed on as it is.
     * The limit counts bytes in the platform default charset, not characters: under UTF-8,
     * "abcdefgh" is 8 bytes and passes, while three CJK characters make 9 bytes and are rejected.
     */
    public void jButtonOK_actionPerformed(ActionEvent e) {
        //检查口令不可为空
        byte[] bPwd = jTextFieldOperPw.getText().getBytes();
        if (bPwd.length == 0) {
            JOptionPane.showMessageDialog(this, "操作员口令不能为空！");
            jTextFieldOperPw.grabFocus();
            return;
        }
        //口令长度检查,如果超过8字节
        if (bPwd.length > 8) {
            JOptionPane.showMessageDialog(this, "操作员口令最长为8字节！");
            jTextFieldOperPw.grabFocus();
            return;
        }
        //更改口令到userInfo中备用
        userInfo.setPwd(jTextFieldOperPw.getText());
        userInfo.setDbPwd(jTextFieldDBPw.getText());
        //开始处理登录
        processLogon();
        // The dialog closes as soon as the thread starts, before login finishes; a failure appears
        // later as a separate message box.
        dispose();
    }

    /**
     * 登录主方法
     */
    public void processLogon() {
        // Login runs on its own thread, named after the user name, so the Swing event thread is
        // not held while login waits on the host or database.
        Thread th = new Thread(new Runnable() {
            public void run() {
                boolean success = false;
                String msg = null;
                // The Operator is fetched inside the thread using indexOfOper as it stands when
                // the thread runs.
                Operator oper = LegacyEngine.getInstance().getOperByIndex(indexOfOper);
                // Each catch builds a message prefixed with the session id. Configuration,
                // JDBC-driver and database errors go to the local log, MidManException and
                // ConnException go to the host log with their code, and timeouts and other
                // throwables go to the local log at INFO level.
                try {
                    oper.login();
                    success = true;
                } catch (ConfigurationException ce) {
                    log.error("Fail to login: ", ce);
                    msg = oper.getSessionId() + "配置异常(" + ce.getMessage() + ")";
                    VSLogger.writeLocalLog(VSLogger.VS_LOGGER_ERROR,
                            msg, null, oper.getSessionId());
                } catch (SQLException sqle) {
                    log.error("Fail to connect to database while login: ", sqle);
                    msg = oper.getSessionId() + "数据库连接失败(" + sqle.getMessage() + ")";
                    // When needShowSQLExceptionMsg is false, the database message goes only to
                    // this class's log4j logger.
                    if (oper.needShowSQLExceptionMsg()) {
                        VSLogger.writeLocalLog(VSLogger.VS_LOGGER_ERROR, msg, null, oper.getSessionId());
                    } else {
                        log.error(msg);
                    }
                } catch (MidManException me) {
                    log.error("Fail to login: ", me);
                    msg = oper.getSessionId() + "登录失败(" + me.getMessage() + ")";
                    VSLogger.writeHostLog(VSLogger.VS_LOGGER_ERROR, msg, null, oper.getSessionId(), me.getCode());
                } catch (ConnException ce) {
                    log.error("Fail to login: ", ce);
                    msg = oper.getSessionId() + "和交易所主机之间的连接异常(" + ce.getMessage() + ")";
                    VSLogger.writeHostLog(VSLogger.VS_LOGGER_ERROR, msg, null, oper.getSessionId(), ce.getCode());
                } catch (ClassNotFoundException cnfe) {
                    log.error("JDBC driver not found: ", cnfe);
                    msg = oper.getSessionId() + "JDBC驱动配置错误(" + cnfe.getMessage() + ")";
                    VSLogger.writeLocalLog(VSLogger.VS_LOGGER_ERROR, msg, null, oper.getSessionId());
                } catch (TimeOutException toe) {
                    log.error("Timeout:", toe);
                    msg = oper.getSessionId() + "登录过程超时";
                    VSLogger.writeLocalLog(VSLogger.VS_LOGGER_INFO, msg, null, oper.getSessionId());
                } catch (Throwable e) {
                    // Catching Throwable also covers Errors, so any failure still reaches the
                    // logout and message below.
                    log.error("Fail to login: ", e);
                    msg = oper.getSessionId() + "登录过程发生异常(" + e.getMessage() + ")";
                    VSLogger.writeLocalLog(VSLogger.VS_LOGGER_INFO, msg, null, oper.getSessionId());
                }
                // Any failed attempt calls logout(Operator.LOGOUT_COD_LOGIN_FAIL) before the error is shown.
                if (!success) {
                    oper.logout(Operator.LOGOUT_COD_LOGIN_FAIL);
                    // msg is copied into a final local so the anonymous Runnable can capture it.
                    final String errMsg = msg;
                    // The message box is created on the event thread through invokeLater, as Swing
                    // requires, and is parented to the owner because this dialog has already been
                    // disposed.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            JOptionPane.showConfirmDialog(getOwner(), errMsg, "错误", JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE);
                        }
                    });
                }
            }
        }, "LOGIN-" + userInfo.getUserName());
        th.start();
    }
}
