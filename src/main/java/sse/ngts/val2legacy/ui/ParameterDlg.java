/*
 * A Swing dialog that shows one operator's settings and writes edits back: PBU and operator code,
 * the CS IP and local IP link pairs with timeouts, a retry count, JDBC connection and table names,
 * and two passwords. The caller builds it hidden, fills it with transferData and then shows it.
 * The OK handler reads the Operator kept by transferData, so that call must come first. OK checks
 * that the operator is stopped, that numbers are digits, and that no other PBU's user shares the
 * same JDBC URL, driver and a table name. It then copies the form into the operator's UserInfo and
 * saves through SystemConfiguration and PasswordConfiguration, while Cancel and Escape only
 * dispose the dialog.
 */
package sse.ngts.val2legacy.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.TitledBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

import org.apache.log4j.Logger;

import sse.ngts.val2legacy.configuration.Configuration;
import sse.ngts.val2legacy.configuration.PasswordConfiguration;
import sse.ngts.val2legacy.configuration.SystemConfiguration;
import sse.ngts.val2legacy.data.bean.ConfigInfo;
import sse.ngts.val2legacy.data.bean.LinkPair;
import sse.ngts.val2legacy.data.bean.OperatorInfo;
import sse.ngts.val2legacy.data.bean.UserInfo;
import sse.ngts.val2legacy.exception.ConfigurationException;
import sse.ngts.val2legacy.log.VSLogger;
import sse.ngts.val2legacy.session.Operator;

/**
 *
 * <p>Description: 参数修改对话框</p>
 */

public class ParameterDlg extends JDialog {
    /**
     * Used only to warn when the user list cannot be read during the duplicate-table check, so
     * that failure does not block saving.
     */
    private static Logger log = Logger.getLogger("ParameterDlg");
    private static final long serialVersionUID = -1698844415405170558L;
    /**底边板*/
    private JPanel bottomPanel = new JPanel();
    private BorderLayout borderLayout = new BorderLayout();
    /**主机配置板*/
    private JPanel jPanelHstCfg = new JPanel();
    /**营业系统配置板*/
    private JPanel jPanelBizSysCfg = new JPanel();
    private JLabel pbuLabel = new JLabel();
    private JLabel jLabelOperCode = new JLabel();
    private JLabel jLabelDBUserName = new JLabel();
    private JLabel jLabelReqTbl = new JLabel();
    private JLabel jLabelOrdCfmTbl = new JLabel();
    private JLabel jLabelTrdCfmTbl = new JLabel();
    /**
     * Operator code and PBU (the next field) are display-only: jbInit makes both read-only and the
     * OK handler never reads their text, taking PBU and operator code from UserInfo instead.
     */
    private JTextField jTextFieldOperCode = new JTextField(12);
    private JTextField pbuTextField = new JTextField(12);
    private JTextField jTextFieldDBUser = new JTextField(12);
    private JTextField jTextFieldReqTbl = new JTextField(12);
    private JTextField jTextFieldOrdCfmTbl = new JTextField(12);
    private JTextField jTextFieldTrdCfmTbl = new JTextField(12);
    private JPanel dbPanel = new JPanel();
    private JPanel dbTablePanel = new JPanel();
    private JLabel jdbcDriverLabel = new JLabel();
    private JTextField jdbcDriverField = new JTextField(12);
    private JLabel jdbcURLLabel = new JLabel();
    private JTextField jdbcURLField = new JTextField(12);
    private JLabel driverLabel = new JLabel();
    private JLabel jLabelGuideLine_part2 = new JLabel();
    private JLabel jLabelGuideLine_part3 = new JLabel();
    private JLabel jLabelGuideLine_part1 = new JLabel();
    /**确定按钮*/
    private JButton jButtonOK = new JButton();
    /**取消按钮*/
    private JButton jButtonCancel = new JButton();

    private JPanel titlePanel = new JPanel();
    private JPanel descPanel = new JPanel();
    private JPanel controlPanel = new JPanel();
    private JLabel maxConRetryLabel = new JLabel();
    /**
     * The OK handler rejects anything but one or more digits here before Integer.parseInt turns it
     * into wanRetry.
     */
    private JTextField maxConRetryField = new JTextField(12);
    private JPanel ipPanel = new JPanel();
    private JPanel jPanelPwdCfg = new JPanel();
    private JLabel jLabelDBPwd = new JLabel();
    private JLabel jLabelBEPwd = new JLabel();
    /**
     * Declared as JTextField but built as JPasswordField so typed characters are masked; jbInit
     * gives this field a SimpleDocument with max length 64 and the operator password field one
     * with max length 8.
     */
    private JTextField jTextFieldDBPwd = new JPasswordField(12);
    private JTextField jTextFieldBEPwd = new JPasswordField(12);

    /**
     * Columns are added in jbInit; rows are filled in transferData with String cells, one per
     * LinkPair in list order, and column 0 holds a 1-based row number.
     */
    private DefaultTableModel ipModel = new DefaultTableModel() {
    	private static final long serialVersionUID = -1026070490925781817L;
        /**
         * isCellEditable: only the first (index) column is read-only
         *
         * @param i int
         * @param j int
         * @return boolean
         */
        public boolean isCellEditable(int i, int j) {
            // Column 0 is the generated row number and stays read-only; columns 1 to 3 (CS IP,
            // local IP, timeout seconds) can be edited in place.
            if (j > 0)
                return true;
            else
                return false;
        }
    };;
    /**
     * Header names and preferred pixel widths are matched by index; jbInit reads a width for every
     * header, so both arrays must keep the same length.
     */
    private String[] colNameOfIPInfoTbl = null;
    private int[] columnWidthOfIPInfoTable = null;
    {
        colNameOfIPInfoTbl = new String[] {
                             "编号", "CS IP", "Local IP",
                             "连接超时秒数"};
        columnWidthOfIPInfoTable = new int[] {
                                   50, 100, 100,
                                   100};
    }
    /**
     * Built on ipModel before the model has any columns; jbInit adds the columns later and the
     * table takes them up from the model's structure change.
     */
    private JTable ipTable = new JTable(ipModel);

    private JPanel btnPanel = new JPanel();
    private SimpleFocusTraversalPolicy simplePolicy = new
            SimpleFocusTraversalPolicy();

    /**
     * Set by transferData and read on every branch of the OK handler, so transferData must run
     * before OK is pressed.
     */
    private Operator oper = null;

    /**
     * matches() needs the whole text to be one or more ASCII digits: "30" passes, while "", "-1",
     * " 30" and "3.5" fail, so signs, blanks and decimals are rejected before Integer.parseInt
     * runs.
     */
    private static final Pattern NUMERIC_PATTERN = Pattern.compile("[0-9]+");

    /**
     * 构造函数
     *
     * @param owner Frame
     * @param title String
     * @param modal boolean
     */
    public ParameterDlg(Frame owner, String title, boolean modal) {
        // jbInit must run before pack so the layout has its components; the fixed setSize that
        // follows then replaces the packed size with 550 by 550.
        super(owner, title, modal);
        jbInit();
        pack();
        // The title is the fixed text plus the configuration's alert text; resetTitle rebuilds it
        // the same way so a caller can refresh it later.
        this.setTitle("参数修改" + Configuration.getInstance().getTitleAlert());
        int width = 550;
        int height = 550;
        this.setSize(width, height);
        this.setResizable(false);
        //得到当前默认工具箱
        final Dimension de = getToolkit().getScreenSize();
        final int sheight = new Double(de.getHeight()).intValue();
        final int swidth = new Double(de.getWidth()).intValue();
        // Places the dialog one third of the free space from the top-left rather than centring it:
        // on a 1920 by 1080 screen, x = (1920 - 550) / 3 = 456 and y = (1080 - 550) / 3 = 176; a
        // screen no larger than the dialog gives 0.
        final int hLocation = (sheight > height) ? (sheight - height) / 3 : 0;
        final int wLocation = (swidth > width) ? (swidth - width) / 3 : 0;
        setLocation(wLocation, hLocation);
        // Closing through the window frame disposes the dialog just as Cancel does, with nothing
        // saved.
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        // The dialog stays hidden; the caller shows it after transferData has filled the fields.
        setVisible(false);
    }

    public void resetTitle(){
        // Reads getTitleAlert again, so the title follows the configuration's current alert text.
        this.setTitle("参数修改" + Configuration.getInstance().getTitleAlert());
    }

    /***************************************************************************
     * jbInit
     */
    private void jbInit() {
        // Setting a document replaces the field's previous document and its text, so this must
        // happen before transferData puts passwords into the fields.
        SimpleDocument pwDoc = new SimpleDocument();
        pwDoc.setMaxLength(8);
        jTextFieldBEPwd.setDocument(pwDoc);

        SimpleDocument dbPwDoc = new SimpleDocument();
        dbPwDoc.setMaxLength(64);
        jTextFieldDBPwd.setDocument(dbPwDoc);

        bottomPanel.setLayout(borderLayout);

        TitledBorder tborderHstCfg = new TitledBorder("主机配置");
        jPanelHstCfg.setBorder(tborderHstCfg);
        TitledBorder tborderBizSysCfg = new TitledBorder("营业系统配置");
        jPanelBizSysCfg.setBorder(tborderBizSysCfg);
        TitledBorder tborderPwdCfg = new TitledBorder("口令配置");
        jPanelPwdCfg.setBorder(tborderPwdCfg);

        jLabelOperCode.setText("操作员代码：");
        pbuLabel.setText("PBU：");
        jLabelDBUserName.setText("数据库用户名：");
        jLabelReqTbl.setText("委托发送表：");
        jLabelOrdCfmTbl.setText("委托确认表：");
        jLabelTrdCfmTbl.setText("成交回报表：");
        // transferData fills these two read-only fields, and the OK handler ignores their text.
        jTextFieldOperCode.setEditable(false);
        jTextFieldOperCode.setText("");
        pbuTextField.setEditable(false);
        jTextFieldDBUser.setText("");
        jTextFieldReqTbl.setText("");
        jTextFieldOrdCfmTbl.setText("");
        jTextFieldTrdCfmTbl.setText("");

        jLabelGuideLine_part1.setText("说明：");
        jLabelGuideLine_part2.setText("     修改系统参数后，");
        jLabelGuideLine_part3.setText("启动操作员即可生效！");

        // Each button gets its label, mnemonic key and listener here; both listeners only forward
        // to the handler methods below.
        UIUtil.configUIComponent(jButtonOK, "确定(O)", KeyEvent.VK_O, new
                                 ActionListener() {
            public void actionPerformed(ActionEvent e) {
                jButtonOK_actionPerformed(e);
            }
        });
        UIUtil.configUIComponent(jButtonCancel, "取消(C)", KeyEvent.VK_C, new
                                 ActionListener() {
            public void actionPerformed(ActionEvent e) {
                jButtonCancel_actionPerformed(e);
            }
        });
        // Escape anywhere in the focused dialog runs the same cancel handler as the button, so it
        // drops open cell edits and disposes without saving.
        jButtonCancel.registerKeyboardAction(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                jButtonCancel_actionPerformed(e);
            }
        }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
        JComponent.WHEN_IN_FOCUSED_WINDOW);

        UIUtil.bindKeyEventEnterToJButton(jButtonOK);
        UIUtil.bindKeyEventEnterToJButton(jButtonCancel);

        jdbcDriverLabel.setText("JDBC Driver：");
        jdbcURLLabel.setText("JDBC URL：");
        driverLabel.setText("注意：数据库连接方式只能选择JDBC或ODBC其中之一！");

        // The three guide-line labels are stacked in one column at rows 0 to 2, left-aligned, and
        // sit beside the host panel in titlePanel.
        descPanel.setLayout(new GridBagLayout());
        descPanel.add(jLabelGuideLine_part1,
                      new GridBagConstraints(0, 0, 1, 1, 0.0d, 0.0d
                                             , GridBagConstraints.WEST,
                                             GridBagConstraints.NONE,
                                             new Insets(0, 0, 0, 0), 0, 0));
        descPanel.add(jLabelGuideLine_part2,
                      new GridBagConstraints(0, 1, 1, 1, 0.0d, 0.0d
                                             , GridBagConstraints.WEST,
                                             GridBagConstraints.NONE,
                                             new Insets(0, 0, 0, 0), 0, 0));
        descPanel.add(jLabelGuideLine_part3,
                      new GridBagConstraints(0, 2, 1, 1, 0.0d, 0.0d
                                             , GridBagConstraints.WEST,
                                             GridBagConstraints.NONE,
                                             new Insets(0, 0, 0, 0), 0, 0));

        // Label and field pairs sit in grid columns 0-1 and 2-3; only the field columns get
        // weightx 1.0, so extra width goes to the text fields while labels keep their preferred
        // width.
        jPanelHstCfg.setLayout(new GridBagLayout());
        jPanelHstCfg.add(jLabelOperCode,
                         new GridBagConstraints(0, 0, 1, 1, 0.0d, 0.0d
                                                , GridBagConstraints.EAST,
                                                GridBagConstraints.NONE,
                                                new Insets(5, 5, 5, 0), 0, 0));
        jPanelHstCfg.add(jTextFieldOperCode,
                         new GridBagConstraints(1, 0, 1, 1, 1.0d, 0.0d
                                                , GridBagConstraints.WEST,
                                                GridBagConstraints.HORIZONTAL,
                                                new Insets(5, 0, 5, 5), 0, 0));
        jPanelHstCfg.add(pbuLabel,
                         new GridBagConstraints(2, 0, 1, 1, 0.0d, 0.0d
                                                , GridBagConstraints.EAST,
                                                GridBagConstraints.NONE,
                                                new Insets(5, 5, 5, 0), 0, 0));
        jPanelHstCfg.add(pbuTextField,
                         new GridBagConstraints(3, 0, 1, 1, 1.0d, 0.0d
                                                , GridBagConstraints.WEST,
                                                GridBagConstraints.HORIZONTAL,
                                                new Insets(5, 0, 5, 5), 0, 0));

        titlePanel.setLayout(new GridBagLayout());
        titlePanel.add(jPanelHstCfg,
                       new GridBagConstraints(0, 0, 1, 1, 1D, 1D
                                              , GridBagConstraints.WEST,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));
        titlePanel.add(descPanel,
                       new GridBagConstraints(1, 0, 1, 1, 1D, 1D
                                              , GridBagConstraints.WEST,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));
        // dbPanel holds the JDBC driver, URL and DB user rows and dbTablePanel holds the three
        // table names; both sit side by side with equal weight in the business-system panel.
        this.dbPanel.setLayout(new GridBagLayout());
        this.dbPanel.add(this.jdbcDriverLabel,
                         new GridBagConstraints(0, 0, 1, 1, 0.0d, 0.0d
                                                , GridBagConstraints.EAST,
                                                GridBagConstraints.NONE,
                                                new Insets(5, 5, 5, 0), 0, 0));
        this.dbPanel.add(this.jdbcDriverField,
                         new GridBagConstraints(1, 0, 1, 1, 1.0d, 0.0d
                                                , GridBagConstraints.WEST,
                                                GridBagConstraints.HORIZONTAL,
                                                new Insets(5, 0, 5, 5), 0, 0));
        this.dbPanel.add(this.jdbcURLLabel,
                         new GridBagConstraints(0, 1, 1, 1, 0.0d, 0.0d
                                                , GridBagConstraints.EAST,
                                                GridBagConstraints.NONE,
                                                new Insets(5, 5, 5, 0), 0, 0));
        this.dbPanel.add(this.jdbcURLField,
                         new GridBagConstraints(1, 1, 1, 1, 1.0d, 0.0d
                                                , GridBagConstraints.WEST,
                                                GridBagConstraints.HORIZONTAL,
                                                new Insets(5, 0, 5, 5), 0, 0));
        this.dbPanel.add(this.jLabelDBUserName,
                         new GridBagConstraints(0, 2, 1, 1, 0.0d, 0.0d
                                                , GridBagConstraints.EAST,
                                                GridBagConstraints.NONE,
                                                new Insets(5, 5, 5, 0), 0, 0));
        this.dbPanel.add(this.jTextFieldDBUser,
                         new GridBagConstraints(1, 2, 1, 1, 1.0d, 0.0d
                                                , GridBagConstraints.WEST,
                                                GridBagConstraints.HORIZONTAL,
                                                new Insets(5, 0, 5, 5), 0, 0));

        this.dbTablePanel.setLayout(new GridBagLayout());
        this.dbTablePanel.add(this.jLabelReqTbl,
                              new GridBagConstraints(0, 0, 1, 1, 0.0d, 0.0d
                ,
                GridBagConstraints.EAST,
                GridBagConstraints.NONE,
                new Insets(5, 5, 5, 0), 0, 0));
        this.dbTablePanel.add(this.jTextFieldReqTbl,
                              new GridBagConstraints(1, 0, 1, 1, 1.0d, 0.0d
                ,
                GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL,
                new Insets(5, 0, 5, 5), 0, 0));
        this.dbTablePanel.add(this.jLabelOrdCfmTbl,
                              new GridBagConstraints(0, 1, 1, 1, 0.0d, 0.0d
                ,
                GridBagConstraints.EAST,
                GridBagConstraints.NONE,
                new Insets(5, 5, 5, 0), 0, 0));
        this.dbTablePanel.add(this.jTextFieldOrdCfmTbl,
                              new GridBagConstraints(1, 1, 1, 1, 1.0d, 0.0d
                ,
                GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL,
                new Insets(5, 0, 5, 5), 0, 0));
        this.dbTablePanel.add(this.jLabelTrdCfmTbl,
                              new GridBagConstraints(0, 2, 1, 1, 0.0d, 0.0d
                ,
                GridBagConstraints.EAST,
                GridBagConstraints.NONE,
                new Insets(5, 5, 5, 0), 0, 0));
        this.dbTablePanel.add(this.jTextFieldTrdCfmTbl,
                              new GridBagConstraints(1, 2, 1, 1, 1.0d, 0.0d
                ,
                GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL,
                new Insets(5, 0, 5, 5), 0, 0));

        jPanelBizSysCfg.setLayout(new GridBagLayout());
        jPanelBizSysCfg.add(dbPanel,
                            new GridBagConstraints(0, 0, 1, 1, 1.0d, 0.0d
                                                   , GridBagConstraints.NORTHWEST,
                                                   GridBagConstraints.
                                                   HORIZONTAL,
                                                   new Insets(0, 0, 0, 5), 0, 0));
        jPanelBizSysCfg.add(dbTablePanel,
                            new GridBagConstraints(1, 0, 1, 1, 1.0d, 0.0d
                                                   , GridBagConstraints.NORTHWEST,
                                                   GridBagConstraints.
                                                   HORIZONTAL,
                                                   new Insets(0, 5, 0, 0), 0, 0));

        // Columns must exist before the width loop below, because the column model's getColumn(i)
        // throws for an index that has no column yet.
        for (int i = 0; i < colNameOfIPInfoTbl.length; i++) {
            ipModel.addColumn(colNameOfIPInfoTbl[i]);
        }

        //configIPTable
        for (int i = 0; i < colNameOfIPInfoTbl.length; i++) {
            ipTable.getColumnModel().getColumn(i).setPreferredWidth(
                    columnWidthOfIPInfoTable[i]);
            ipTable.getColumnModel().getColumn(i).setResizable(true);
        }
        ipTable.setToolTipText("鼠标双击IP可以进行修改");
        // With reordering off, view column indexes stay equal to model indexes, which
        // CellRenderer's column == 0 test relies on.
        ipTable.getTableHeader().setReorderingAllowed(false);
        // getColumn looks the column up by its header value, so this string must match the first
        // entry of colNameOfIPInfoTbl.
        ipTable.getColumn("编号").setCellRenderer(new CellRenderer());

        ipPanel.setLayout(new GridBagLayout());
        ipPanel.add(new JScrollPane(ipTable),
                    new GridBagConstraints(0, 0, 1, 1, 1D, 1D, GridBagConstraints.CENTER,
                                           GridBagConstraints.BOTH,
                                           new Insets(5, 5, 5, 5), 0, 0));
        ipPanel.setBorder(new TitledBorder("CS IP列表"));

        maxConRetryLabel.setText("出错重连次数：");
        controlPanel.setLayout(new GridBagLayout());
        controlPanel.add(maxConRetryLabel,
                         new GridBagConstraints(2, 0, 1, 1, 0.0d, 0.0d, GridBagConstraints.EAST,
                                                GridBagConstraints.NONE,
                                                new Insets(5, 5, 5, 0), 0, 0));
        controlPanel.add(maxConRetryField,
                         new GridBagConstraints(3, 0, 1, 1, 1.0d, 0.0d,
                                                GridBagConstraints.WEST,
                                                GridBagConstraints.HORIZONTAL,
                                                new Insets(5, 0, 5, 5), 0, 0));
        controlPanel.setBorder(new TitledBorder("系统出错控制"));

        jLabelDBPwd.setText("数据库口令：");

        jLabelBEPwd.setText("操作员口令：");

        jPanelPwdCfg.setLayout(new GridBagLayout());
        jPanelPwdCfg.add(jLabelBEPwd,
                         new GridBagConstraints(0, 0, 1, 1, 0.0d,
                                                0.0d, GridBagConstraints.EAST,
                                                GridBagConstraints.NONE,
                                                new Insets(5, 5, 5, 0), 0,
                                                0));
        jPanelPwdCfg.add(jTextFieldBEPwd,
                         new GridBagConstraints(1, 0, 1, 1, 1.0d,
                                                0.0d, GridBagConstraints.WEST,
                                                GridBagConstraints.HORIZONTAL,
                                                new Insets(5, 0, 5, 5), 0,
                                                0));
        jPanelPwdCfg.add(jLabelDBPwd,
                         new GridBagConstraints(2, 0, 1, 1, 0.0d,
                                                0.0d, GridBagConstraints.EAST,
                                                GridBagConstraints.NONE,
                                                new Insets(5, 5, 5, 0), 0,
                                                0));
        jPanelPwdCfg.add(jTextFieldDBPwd,
                         new GridBagConstraints(3, 0, 1, 1, 1.0d,
                                                0.0d, GridBagConstraints.WEST,
                                                GridBagConstraints.HORIZONTAL,
                                                new Insets(5, 0, 5, 5), 0,
                                                0));

        btnPanel.setLayout(new GridBagLayout());
        btnPanel.add(this.jButtonOK,
                                          new GridBagConstraints(0, 0, 1, 1, 1.0d, 0.0d, GridBagConstraints.EAST,
                GridBagConstraints.
                NONE,
                new Insets(5, 5, 5, 5), 0, 0));
        btnPanel.add(this.jButtonCancel,
                new GridBagConstraints(1, 0, 1, 1, 0.2d, 0.0d, GridBagConstraints.EAST,
                                       GridBagConstraints.
                                       NONE, new Insets(5, 5, 5, 5), 0, 0));

        // Content pane rows, top to bottom: title and host panel, IP table, retry control, JDBC
        // settings, passwords, buttons (rows 0 to 5).
        this.getContentPane().setLayout(new GridBagLayout());

        getContentPane().add(titlePanel,
                             new GridBagConstraints(0, 0, 1, 1, 1.0d, 0.0d, GridBagConstraints.WEST,
                                                    GridBagConstraints.
                                                    HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
        // Only this row has weighty 1.0, so any vertical space left in the fixed 550-pixel-high
        // dialog goes to the IP table.
        getContentPane().add(ipPanel,
                             new GridBagConstraints(0, 1, 1, 1, 1.0d, 1.0d, GridBagConstraints.WEST,
                                                    GridBagConstraints.
                                                    BOTH, new Insets(5, 5, 5, 5), 0, 0));
        getContentPane().add(controlPanel,
                             new GridBagConstraints(0, 2, 1, 1, 1.0d, 0.0d, GridBagConstraints.WEST,
                                                    GridBagConstraints.
                                                    BOTH, new Insets(5, 5, 5, 5), 0, 0));
        getContentPane().add(jPanelBizSysCfg,
                             new GridBagConstraints(0, 3, 1, 1, 1.0d, 0.0d, GridBagConstraints.WEST,
                                                    GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
        getContentPane().add(jPanelPwdCfg,
                             new GridBagConstraints(0, 4, 1, 1, 1.0d, 0.0d, GridBagConstraints.EAST,
                                                    GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
        getContentPane().add(btnPanel,
                             new GridBagConstraints(0, 5, 1, 1, 1.0D, 0.0D, GridBagConstraints.EAST,
                                                    GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));

        // Tab order follows these calls: retry count, JDBC driver, URL, DB user, the three table
        // names, operator password, DB password, then OK and Cancel; the read-only fields and the
        // table are not registered.
        this.simplePolicy.addComponentToFocusChain(this.maxConRetryField);
        this.simplePolicy.addComponentToFocusChain(this.jdbcDriverField);
        this.simplePolicy.addComponentToFocusChain(this.jdbcURLField);
        this.simplePolicy.addComponentToFocusChain(this.jTextFieldDBUser);
        this.simplePolicy.addComponentToFocusChain(this.jTextFieldReqTbl);
        this.simplePolicy.addComponentToFocusChain(this.jTextFieldOrdCfmTbl);
        this.simplePolicy.addComponentToFocusChain(this.jTextFieldTrdCfmTbl);

        this.simplePolicy.addComponentToFocusChain(this.jTextFieldBEPwd);
        this.simplePolicy.addComponentToFocusChain(this.jTextFieldDBPwd);

        this.simplePolicy.addComponentToFocusChain(jButtonOK);
        this.simplePolicy.addComponentToFocusChain(jButtonCancel);

        this.setFocusTraversalPolicy(this.simplePolicy);
    }

    /***************************************************************************
     * 把操作员的配置填入界面
     *
     */
    public void transferData(Operator oper) {
        // Keeps the Operator for the OK handler, which writes edits back into this same object's
        // UserInfo.
        this.oper = oper;
        // PBU and operator code are shown from OperInfo, while the save path takes them from
        // UserInfo.
        this.pbuTextField.setText(oper.getOperInfo().getPbu());
        this.jTextFieldOperCode.setText(oper.getOperInfo().getOperator());
        // The tooltips repeat the driver and URL texts as loaded here; they are not refreshed
        // while the user types.
        this.jdbcDriverField.setText(UIUtil.getString(oper.getUserInfo().
                getJdbcDriver()));
        this.jdbcDriverField.setToolTipText(this.jdbcDriverField.getText());
        this.jdbcURLField.setText(UIUtil.getString(oper.getUserInfo().
                getJdbcUrl()));
        this.jdbcURLField.setToolTipText(this.jdbcURLField.getText());
        jTextFieldDBUser.setText(UIUtil.getString(oper.getUserInfo().
                                                  getDbUserName()));

        jTextFieldReqTbl.setText(UIUtil.getString(oper.getUserInfo().
                getRequestTable()));
        jTextFieldOrdCfmTbl.setText(UIUtil.getString(oper.getUserInfo().
                getOrderConfirmTable()));
        jTextFieldTrdCfmTbl.setText(UIUtil.getString(oper.getUserInfo().
                getTradeConfirmTable()));
        // String concatenation turns an int 3 into "3", which the OK handler's digit check accepts
        // unchanged.
        this.maxConRetryField.setText(oper.getUserInfo().getWanRetry() + "");
        // Clearing the rows first keeps a second transferData call from appending to the rows of
        // the first.
        this.ipModel.setRowCount(0);
        int index = 0;
        // Row n of the table (0-based) holds the nth LinkPair of getLinkPairLst, shown as n + 1 in
        // column 0. For example, two pairs give rows "1" and "2". The OK handler writes row n back
        // through getLinkPair(n), so it relies on that same order.
        for (LinkPair lp : oper.getUserInfo().getLinkPairLst()) {
            index++;
            String[] row = new String[4];
            row[0] = index + "";
            row[1] = lp.getCsIP();
            row[2] = lp.getLocalIP();
            row[3] = lp.getTimeout() + "";
            this.ipModel.addRow(row);
        }
        // Passwords are loaded into the masked fields as they are; the OK handler stores them back
        // through PasswordConfiguration, separately from the other settings.
        jTextFieldDBPwd.setText(oper.getUserInfo().getLocalDBPwd());
        jTextFieldBEPwd.setText(oper.getUserInfo().getLocalPwd());
    }

    /**
     * Reports a clash when the other user has the same JDBC URL and driver as typed here and at
     * least one of the three table names matches. For example, same URL and driver with only the
     * trade table matching is a clash, while a different URL never is. All comparisons are exact
     * and case-sensitive.
     */
    private boolean compareDbTable(UserInfo ui){
        return ui.getJdbcUrl().equals(this.jdbcURLField.getText()) &&
            ui.getJdbcDriver().equals(this.jdbcDriverField.getText()) &&
            (ui.getRequestTable().equals(this.jTextFieldReqTbl.getText()) ||
             ui.getOrderConfirmTable().equals(this.jTextFieldOrdCfmTbl.getText()) ||
             ui.getTradeConfirmTable().equals(this.jTextFieldTrdCfmTbl.getText()));
    }

    /***************************************************************************
     * jButtonOK_actionPerformed
     *
     * @param e ActionEvent
     */
    public void jButtonOK_actionPerformed(ActionEvent e) {

        // The operator must be in STATUS_STOP; any other state shows an error and leaves
        // everything unchanged, matching the guide text that new parameters take effect when the
        // operator is started.
        if (oper.getOperInfo().getState() != OperatorInfo.STATUS_STOP) {
            JOptionPane.showConfirmDialog(this.getOwner(),
                                      "请在停止操作员之后再修改配置参数", "错误",
                                      JOptionPane.DEFAULT_OPTION,
                                      JOptionPane.ERROR_MESSAGE);
            return;
        }

        // The retry count is checked before anything is written, so Integer.parseInt further down
        // only sees digit strings.
        if (!NUMERIC_PATTERN.matcher(maxConRetryField.getText()).matches()){
            JOptionPane.showConfirmDialog(this.getOwner(),
                                      "出错重连次数必须是数字", "错误",
                                      JOptionPane.DEFAULT_OPTION,
                                      JOptionPane.ERROR_MESSAGE);
            return;
        }

        try{
            // The user with this operator's own PBU is skipped so it cannot clash with itself; the
            // first other user found to clash aborts the save, and its PBU is named in the
            // message.
            UserInfo[] users = SystemConfiguration.getInstance().getAllUsers();
            for(int i=0; i < users.length; i++){
                if(!users[i].getPbu().equals(oper.getUserInfo().getPbu())){
                    if(compareDbTable(users[i])){
                        String msg = "数据表与PBU"+users[i].getPbu()+"重复";
                        JOptionPane.showConfirmDialog(this.getOwner(),
                                                  msg, "错误",
                                                  JOptionPane.DEFAULT_OPTION,
                                                  JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                }
            }
        }catch(ConfigurationException ex){
            // If the user list cannot be read, the duplicate check is skipped with only a warning
            // and saving goes on.
            log.warn("", ex);
        }

        // ConfigInfo carries the form values into setParameter; it is local, so an early return
        // below discards it without touching UserInfo.
        ConfigInfo info = new ConfigInfo();
        info.setSeat(oper.getUserInfo().getPbu());
        info.setOperator(oper.getUserInfo().getOperCode());
        info.setWanRetry(Integer.parseInt(maxConRetryField.getText()));
        info.setJdbcDriver(jdbcDriverField.getText());
        info.setJdbcURL(jdbcURLField.getText());
        info.setDbUser(jTextFieldDBUser.getText());
        info.setOrderTable(jTextFieldReqTbl.getText());
        info.setConfirmTable(jTextFieldOrdCfmTbl.getText());
        info.setTradeTable(jTextFieldTrdCfmTbl.getText());

        // Commits a cell still being edited into ipModel; without this, text in an open editor
        // would be missed by the checks and writes below.
        if (ipTable.isEditing()) {
            ipTable.getCellEditor().stopCellEditing();
        }
        // All timeouts are validated before any LinkPair is changed, so one bad row (such as "abc"
        // or "0") rejects the whole save and leaves every pair as it was.
        for (int row = 0; row < this.ipModel.getRowCount(); row++) {
            //若文本框中的文字非整数或 <= 0 则弹出对话框并退出，不能保存，不能继续！

            if (!NUMERIC_PATTERN.matcher((String)this.ipModel.getValueAt(row, 3)).matches()) {
                JOptionPane.showConfirmDialog(this.getOwner(),
                                          "连接超时秒数必须是数字",
                                          "错误",
                                          JOptionPane.DEFAULT_OPTION,
                                          JOptionPane.ERROR_MESSAGE);
                return;
            }

            // "0" and "000" pass the digit check but parse to 0, so this second test is what
            // excludes zero.
            if (Integer.parseInt((String)this.ipModel.getValueAt(row, 3)) <=
                0) {
                JOptionPane.showConfirmDialog(this.getOwner(),
                                          "连接超时秒数必须大于0",
                                          "错误",
                                          JOptionPane.DEFAULT_OPTION,
                                          JOptionPane.ERROR_MESSAGE);
                return;
            }
        }
        // Writes each row's CS IP, local IP and timeout into the matching LinkPair; the casts rely
        // on the cells holding String values, which transferData and the table's default text
        // editor supply.
        for (int row = 0; row < this.ipModel.getRowCount(); row++) {
            if (ipTable.isEditing()) {
                ipTable.getCellEditor(row, 1).stopCellEditing();
                ipTable.getCellEditor(row, 2).stopCellEditing();
                ipTable.getCellEditor(row, 3).stopCellEditing();
            }
            oper.getUserInfo().getLinkPair(row).setCsIP((String) ipModel.
                    getValueAt(row, 1));
            oper.getUserInfo().getLinkPair(row).setLocalIP((String) ipModel.
                    getValueAt(row, 2));
            oper.getUserInfo().getLinkPair(row).setTimeout(Integer.parseInt((
                    String) ipModel.getValueAt(row, 3)));
        }

        // This runs after the link pairs are updated, so sc.update stores the edited IPs and
        // timeouts as well. A failed save is logged and shown; the passwords are still saved and
        // the dialog still closes.
        try {
            setParameter(info);
        } catch (IOException ie) {
            VSLogger.writeLocalLog(VSLogger.VS_LOGGER_ERROR,
                                   "配置文件保存失败: " + ie.getMessage(),
                                   null, oper.getSessionId());
            JOptionPane.showConfirmDialog(this.getOwner(),
                                      "配置文件保存失败: " + ie.getMessage(),
                                      "错误",
                                      JOptionPane.DEFAULT_OPTION,
                                      JOptionPane.ERROR_MESSAGE);
        }
        oper.getUserInfo().setLocalDBPwd(jTextFieldDBPwd.getText());
        oper.getUserInfo().setLocalPwd(jTextFieldBEPwd.getText());
        // The singleton takes the whole UserInfo and is then written; only its save step is
        // guarded here, and its failure is reported like a configuration failure.
        PasswordConfiguration pc = PasswordConfiguration.getInstance();
        pc.update(oper.getUserInfo());
        try {
            pc.save();
        } catch (IOException ie) {
            VSLogger.writeLocalLog(VSLogger.VS_LOGGER_ERROR,
                                   "密码文件保存失败: " + ie.getMessage(),
                                   null, oper.getSessionId());
            JOptionPane.showConfirmDialog(this.getOwner(),
                                      "密码文件保存失败: " + ie.getMessage(),
                                      "错误",
                                      JOptionPane.DEFAULT_OPTION,
                                      JOptionPane.ERROR_MESSAGE);
        }
        // The dialog closes even when either save failed; each failure is logged and shown.
        this.dispose();
    }

    /**
     * Copies the JDBC, table and wanRetry values from ConfigInfo into the operator's UserInfo,
     * then stores that UserInfo at the operator's index in SystemConfiguration and writes the
     * file. UserInfo is changed before the save, so a failed save still leaves the edited values
     * in memory. The seat and operator values in ConfigInfo are not read here.
     */
    private void setParameter(ConfigInfo info) throws IOException {
        //把ConfigInfo中的值写入用户信息并保存配置文件
        oper.getUserInfo().setJdbcDriver(info.getJdbcDriver());
        oper.getUserInfo().setJdbcUrl(info.getJdbcURL());
        oper.getUserInfo().setDbUserName(info.getDbUser());
        oper.getUserInfo().setRequestTable(info.getOrderTable());
        oper.getUserInfo().setOrderConfirmTable(info.getConfirmTable());
        oper.getUserInfo().setTradeConfirmTable(info.getTradeTable());
        oper.getUserInfo().setWanRetry(info.getWanRetry());

        SystemConfiguration sc = SystemConfiguration.getInstance();
        // update must come before save so the written configuration includes this user's new
        // values and the link pairs changed in the OK handler.
        sc.update(oper.getUserInfo(), oper.getIndex());
        sc.save();
    }

    /***************************************************************************
     * jButtonCancel_actionPerformed
     *
     * @param e ActionEvent
     */
    public void jButtonCancel_actionPerformed(ActionEvent e) {
        // Any open edit in the CS IP and local IP columns is cancelled, so its text is dropped
        // rather than committed to the model; nothing in UserInfo is touched on this path.
        for (int row = 0; row < this.ipModel.getRowCount(); row++) {
            if (ipTable.isEditing()) {
                ipTable.getCellEditor(row, 1).cancelCellEditing();
                ipTable.getCellEditor(row, 2).cancelCellEditing();
            }
        }
        // Hides and releases the dialog; the OK handler ends the same way once its saves are
        // attempted.
        dispose();
    }

    /**
     *
     * <p>Description: 编号列的单元格渲染器</p>
     *
     */
    class CellRenderer extends DefaultTableCellRenderer {
    	private static final long serialVersionUID = -8564934362004339632L;

		/**
		 * Installed only on the row-number column. Unselected cells get the IP panel's background,
		 * so the numbers read as labels rather than editable cells. Text is always black, even
		 * when selected. The same renderer instance serves every cell, so the colours are set
		 * again on each call after super resets them.
		 */
		public Component getTableCellRendererComponent(JTable table,
                Object value, boolean isSelected, boolean hasFocus, int row,
                int column) {
            super.getTableCellRendererComponent(table, value, isSelected,
                    hasFocus, row, column);
            // column is the view index; because reordering is off, it equals model column 0.
            if (column == 0) {
                if (!isSelected)
                    this.setBackground(ipPanel.getBackground());
                this.setForeground(Color.BLACK);
            }
            return this;
        }
    }

}
