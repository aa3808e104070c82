/*
 * A fixed-size Swing dialog that shows the running state of one conversion unit (an Operator): its
 * code, PBU, state, CS and local IP, four counters, and two read-only error tables, one for
 * host-related events and one for local ones. Call transferData first: it records the operator in
 * curOper, fills every field, empties both tables and replays the given events through onEvent.
 * After that, updateGUIOperInfo and onEvent change the display only when curOper is set and the
 * session id matches. Each table is capped at the configured message size by dropping its oldest
 * row. Double-clicking a host error row looks up a solution text by its error code.
 */
package sse.ngts.val2legacy.ui;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.TitledBorder;
import javax.swing.table.DefaultTableModel;

import sse.ngts.val2legacy.configuration.Configuration;
import sse.ngts.val2legacy.configuration.GUIConstant;
import sse.ngts.val2legacy.data.bean.OperatorInfo;
import sse.ngts.val2legacy.data.mapping.MainMapping;
import sse.ngts.val2legacy.session.Operator;
import sse.ngts.val2legacy.ui.MainOperationDlg.SysInfoTableRenderer;

/**
 * 委托转换程序的转换单元运行状态信息对话框
 */
public class OperatorDetailDlg extends JDialog {
	private static final long serialVersionUID = -4307382606503660855L;
	//变量定义处
	private Operator curOper = null;//当前显示数据对应的委托转换单元
	private JPanel panelOper = new JPanel();
	private JPanel jPanelSysInfo = new JPanel();
	private JLabel jLabelOperCode = new JLabel();
	private JLabel jLabelSeat = new JLabel();
	private JTextField jTextFieldOperCode = new JTextField();
	private JTextField jTextFieldPBU = new JTextField();
	private JLabel jLabelState = new JLabel();
	private JTextField jTextFieldState = new JTextField(10);
	// 网关与交易系统连接信息
	private JLabel gwIPLabel = new JLabel();
	private JTextField gwIPField = new JTextField(20);
	private JLabel localIPLabel = new JLabel();
	private JTextField localIPField = new  JTextField(20);
	
	private JLabel jLabelMaxRecNum = new JLabel();
	private JTextField jTextFieldMaxRecNum = new JTextField();
	private JLabel jLabelOrdCnt = new JLabel();
	private JTextField jTextFieldOrdCnt = new JTextField();
	private JLabel jLabelOrdCfmCnt = new JLabel();
	private JTextField jTextFieldOrdCfmCnt = new JTextField();
	private JLabel jLabelTrdCfmCnt = new JLabel();
	private JTextField jTextFieldTrdCfmCnt = new JTextField();
	
	private JPanel jPanelTip = new JPanel();
	/**
	 * These counters track the row counts of the local and host tables. They are changed only
	 * while holding the matching table model's lock, and transferData resets them to zero.
	 */
	private int localEventCnt = 0;//本地错误数量
	private int hostEventCnt = 0;//与主机相关的错误数量

	/**
	 * isCellEditable always returns false, so users cannot edit the error rows; the tables are for
	 * display only.
	 */
	private DefaultTableModel tableModelHstErr = new DefaultTableModel() {
		private static final long serialVersionUID = 7687868437323073716L;
		public boolean isCellEditable(int row, int col) {
			return false;
		}
	};
	private JTable jTableHstErr = new JTable(tableModelHstErr);
	private JPanel jPanelLocalErr = new JPanel();
	private String[] columnNameErrInfo = { "时间", "错误代码", "错误描述" };
	/**
	 * Preferred widths line up by index with columnNameErrInfo, so the description column takes
	 * most of the width.
	 */
	private int[] columnWidthErrInfo = { 50, 50, 600 };
	private DefaultTableModel tableModelLocalErr = new DefaultTableModel() {
		private static final long serialVersionUID = -2910749295650335160L;
		public boolean isCellEditable(int row, int col) {
			return false;
		}
	};
	private JTable jTableLocalErr = new JTable(tableModelLocalErr);
	private JButton jButtonExit = new JButton();	
	
	/**
	 * The layout is built before pack, then setSize replaces the packed size with a fixed 880x550.
	 * The dialog is placed at one third of the free screen space on each axis. On a 1920x1080
	 * screen, x = (1920-880)/3 = 346 and y = (1080-550)/3 = 176. On an axis where the screen is
	 * not larger than the dialog, that coordinate is 0. The dialog stays hidden until a caller
	 * shows it.
	 */
	public OperatorDetailDlg(Frame owner, String title, boolean modal) {
		super(owner, title, modal);
        jbInit();
        pack();
        setTitle("详细信息"+Configuration.getInstance().getTitleAlert());
		int width = 880;
		int height = 550;
		setSize(width, height);
		setResizable(false);
		Dimension de = getToolkit().getScreenSize(); 
		// intValue truncates the double screen size toward zero.
		int sheight = new Double(de.getHeight()).intValue();
		int swidth = new Double(de.getWidth()).intValue();
		int hLocation = (sheight > height) ? (sheight-height)/3 : 0;
		int wLocation = (swidth > width) ? (swidth-width)/3 : 0;
		this.setLocation(wLocation ,hLocation);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		setVisible(false);
	}
	/**
	 * The placeholder title is replaced at once by the setTitle call in the main constructor. This
	 * dialog is non-modal.
	 */
	public OperatorDetailDlg(Frame owner) {
		this(owner, "OperatorDetailDlg", false);
	}
	/**
	 * Recomputes the title the same way the constructor does, so a changed Configuration alert
	 * suffix shows up.
	 */
	public void resetTitle() {
		setTitle("详细信息"+Configuration.getInstance().getTitleAlert());
	}
	private void jbInit() {
		getContentPane().setLayout(new GridBagLayout());
		jLabelOperCode.setText("操作员代码：");
		jLabelSeat.setText("PBU：");
		this.jTextFieldOperCode.setEditable(false);
		this.jTextFieldPBU.setEditable(false);
		
		jLabelState.setText("运行状态：");
		this.jTextFieldState.setEditable(false);
		
		gwIPLabel.setText("当前CS IP：");
		gwIPField.setEditable(false);
		localIPLabel.setText("当前Local IP：");
		localIPField.setEditable(false);
		
	
		jLabelMaxRecNum.setText("最大委托序号：");
		this.jTextFieldMaxRecNum.setEditable(false);
		jLabelOrdCnt.setText("发送委托数量：");
		this.jTextFieldOrdCnt.setEditable(false);

		jLabelOrdCfmCnt.setText("委托应答数量：");
		this.jTextFieldOrdCfmCnt.setEditable(false);
		jLabelTrdCfmCnt.setText("成交回报数量：");
		this.jTextFieldTrdCfmCnt.setEditable(false);
		
		// The Exit button responds to the E mnemonic, to Enter through UIUtil, and to Escape
		// anywhere in the window. All three routes end in jButtonExit_actionPerformed.
		UIUtil.configUIComponent(jButtonExit,"退出(E)",KeyEvent.VK_E,new OperatorDetailDlg_jButtonExit_actionAdapter(this));
		UIUtil.bindKeyEventEnterToJButton(this.jButtonExit);
		jButtonExit.registerKeyboardAction(new OperatorDetailDlg_jButtonExit_actionAdapter(this), KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
		// Only the host error table gets a mouse listener, so the double-click solution lookup
		// applies to host errors alone.
		jTableHstErr.addMouseListener(new OperatorDetailDlg_jTableHstErr_mouseAdapter(this));
		//添加控件
		this.panelOper.setLayout(new GridBagLayout());
		// panelOper places its label/field pairs in a single row, in columns 0 to 9. Labels have
		// weight 0 and fields 1.0, so any extra width is shared among the fields.
		panelOper.add(jLabelOperCode,
				new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
						GridBagConstraints.NONE, new Insets(5, 5, 5, 0), 0, 0));
		       panelOper.add(this.jTextFieldOperCode,
				new GridBagConstraints(1, 0, 1, 1, 1.0, 0, GridBagConstraints.WEST,
						GridBagConstraints.HORIZONTAL, new Insets(5, 0, 5, 5),0, 0));
		     
		panelOper.add(jLabelSeat,
				new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
						GridBagConstraints.NONE, new Insets(5, 5, 5, 0), 0, 0));
		      panelOper.add(this.jTextFieldPBU,
				new GridBagConstraints(3, 0, 1, 1, 1.0, 0, GridBagConstraints.WEST,
						GridBagConstraints.HORIZONTAL, new Insets(5, 0, 5, 5),0, 0));
		     
		panelOper.add(jLabelState,
				new GridBagConstraints(4, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
						GridBagConstraints.NONE, new Insets(5, 5, 5, 0), 0, 0));
		      panelOper.add(this.jTextFieldState,
		  	new GridBagConstraints(5, 0, 1, 1, 1.0, 0, GridBagConstraints.WEST,
		  			GridBagConstraints.HORIZONTAL, new Insets(5, 0, 5, 5),0, 0));
		  
		panelOper.add(gwIPLabel,
				new GridBagConstraints(6, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
						GridBagConstraints.NONE, new Insets(5, 5, 5, 0), 0, 0));
		      panelOper.add(this.gwIPField,
		  	new GridBagConstraints(7, 0, 1, 1, 1.0, 0, GridBagConstraints.WEST,
		  			GridBagConstraints.HORIZONTAL, new Insets(5, 0, 5, 5),0, 0));
		  
		panelOper.add(this.localIPLabel,
			new GridBagConstraints(8, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
			     	GridBagConstraints.NONE, new Insets(5, 5, 5, 0), 0, 0));
		    panelOper.add(this.localIPField,
		    	new GridBagConstraints(9, 0, 1, 1, 1.0, 0, GridBagConstraints.WEST,
		    			GridBagConstraints.HORIZONTAL, new Insets(5, 0, 5, 5),0, 0));
		   
		   
		 jPanelSysInfo.setLayout(new GridBagLayout());
		// Same one-row pattern for the four counters, except the labels are anchored EAST so they
		// sit right next to their fields.
		jPanelSysInfo.add(this.jLabelMaxRecNum,
				new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.EAST,
						GridBagConstraints.NONE, new Insets(5, 5, 5, 0), 0, 0));

		jPanelSysInfo.add(this.jTextFieldMaxRecNum,
				new GridBagConstraints(1, 0, 1, 1, 1.0, 0, GridBagConstraints.WEST,
						GridBagConstraints.HORIZONTAL, new Insets(5, 0, 5, 5),0, 0));

		jPanelSysInfo.add(this.jLabelOrdCnt,
				new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.EAST,
						GridBagConstraints.NONE, new Insets(5, 5, 5, 0), 0, 0));
		
		jPanelSysInfo.add(this.jTextFieldOrdCnt,
				new GridBagConstraints(3, 0, 1, 1, 1.0, 0, GridBagConstraints.WEST,
						GridBagConstraints.HORIZONTAL, new Insets(5, 0, 5, 5),0, 0));
		
		jPanelSysInfo.add(this.jLabelOrdCfmCnt,
				new GridBagConstraints(4, 0, 1, 1, 0, 0, GridBagConstraints.EAST,
						GridBagConstraints.NONE, new Insets(5, 5, 5, 0), 0, 0));
		
		jPanelSysInfo.add(this.jTextFieldOrdCfmCnt,
				new GridBagConstraints(5, 0, 1, 1, 1.0, 0, GridBagConstraints.WEST,
						GridBagConstraints.HORIZONTAL, new Insets(5, 0, 5, 5),0, 0));

		
		jPanelSysInfo.add(this.jLabelTrdCfmCnt,
				new GridBagConstraints(6, 0, 1, 1, 0, 0, GridBagConstraints.EAST,
						GridBagConstraints.NONE, new Insets(5, 5, 5, 0), 0, 0));
		
		jPanelSysInfo.add(this.jTextFieldTrdCfmCnt,
				new GridBagConstraints(7, 0, 1, 1, 1.0, 0, GridBagConstraints.WEST,
						GridBagConstraints.HORIZONTAL, new Insets(5, 0, 5, 5),0, 0));
		
		jPanelTip.setLayout(new GridBagLayout());
		jPanelTip.add(new JScrollPane(jTableHstErr),
				      new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0 ,GridBagConstraints.CENTER,
				      GridBagConstraints.BOTH, new Insets(5, 5, 5, 5),0, 0));
		
	    jPanelLocalErr.setLayout(new GridBagLayout());
		jPanelLocalErr.add(new JScrollPane(jTableLocalErr),
		      new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0 ,GridBagConstraints.CENTER,
		      GridBagConstraints.BOTH, new Insets(5, 5, 5, 5),0, 0));
	    // The content pane stacks rows 0 to 4. The two info panels stretch only horizontally. The
	    // two error panels both have weighty 1.0, so they split the spare height equally. The Exit
	    // button sits at the right.
	    getContentPane().add(panelOper,
	    		new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
	    				GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5),0, 0));
	    getContentPane().add(jPanelSysInfo,
	    		new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
	    				GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
	    getContentPane().add(jPanelTip, 
	    		new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0 ,GridBagConstraints.CENTER,
	    				GridBagConstraints.BOTH, new Insets(5, 5, 5, 5),0, 0));
	    getContentPane().add(jPanelLocalErr, 
	    		new GridBagConstraints(0, 3, 1, 1, 1.0, 1.0 ,GridBagConstraints.CENTER,
	    				GridBagConstraints.BOTH, new Insets(5, 5, 5, 5),0, 0));
	    
	    getContentPane().add(jButtonExit,
	    		new GridBagConstraints(0, 4, 1, 1, 0, 0, GridBagConstraints.EAST,
	    				GridBagConstraints.NONE, new Insets(5, 5, 5, 5),0, 0));
	    
		//边缘
	    TitledBorder tborderOper = new TitledBorder("操作员");
	    this.panelOper.setBorder(tborderOper);
	    TitledBorder tborderSysInfo = new TitledBorder("系统状态");
	    this.jPanelSysInfo.setBorder(tborderSysInfo);
	    TitledBorder tborderTip = new TitledBorder("与主机相关错误信息（双击记录，显示解决办法）");
	    this.jPanelTip.setBorder(tborderTip);
	    TitledBorder tborderLocalErr = new TitledBorder("本地错误信息");
	    this.jPanelLocalErr.setBorder(tborderLocalErr);
		//数据表格模型
		for (int i = 0; i < columnNameErrInfo.length; i++) {
			this.tableModelHstErr.addColumn(columnNameErrInfo[i]);
			this.tableModelLocalErr.addColumn(columnNameErrInfo[i]);
		}
		for (int i = 0; i < columnNameErrInfo.length; i++) {
			this.jTableHstErr.getColumnModel().getColumn(i).setPreferredWidth(columnWidthErrInfo[i]);
			this.jTableHstErr.getColumnModel().getColumn(i).setResizable(true);
		    this.jTableLocalErr.getColumnModel().getColumn(i).setPreferredWidth(columnWidthErrInfo[i]);
		    this.jTableLocalErr.getColumnModel().getColumn(i).setResizable(true);
		}
		// With reordering off, view column 1 always stays the error code, which
		// jTableHstErr_mousePressed reads by index.
		this.jTableHstErr.getTableHeader().setReorderingAllowed(false);
		this.jTableLocalErr.getTableHeader().setReorderingAllowed(false);
		
		this.jTableHstErr.setDefaultRenderer(Object.class, new SysInfoTableRenderer());
		this.jTableLocalErr.setDefaultRenderer(Object.class, new SysInfoTableRenderer());
		//tab键切换时获得的焦点
		SimpleFocusTraversalPolicy simplePolicy = new SimpleFocusTraversalPolicy();
	    simplePolicy.addComponentToFocusChain(jButtonExit);
	    setFocusTraversalPolicy(simplePolicy);
	}
	public void jButtonExit_actionPerformed(ActionEvent e) {
		this.dispose();
	}
	/**
	 * 数据从模型到GUI的转移和显示
	 * */
	public void transferData(Operator operator,List<EventInfo> eventlist) {
		this.curOper = operator;
		OperatorInfo operinfo = operator.getOperInfo();
		this.jTextFieldOperCode.setText(UIUtil.getString(operinfo.getOperator()));//操作员名称
		this.jTextFieldPBU.setText(UIUtil.getString(operinfo.getPbu()));//PBU
		this.jTextFieldState.setText(UIUtil.getString(operinfo.getStateDesc()));//运行状态
		// Concatenating with "" turns the numeric counters into text.
		this.jTextFieldMaxRecNum.setText(""+operinfo.getMaxRecNum());//最大委托序号
		this.jTextFieldOrdCnt.setText(""+operinfo.getOrderCount());//委托数量
		this.jTextFieldOrdCfmCnt.setText(""+operinfo.getConfirmCount());//委托应答数量
		this.jTextFieldTrdCfmCnt.setText(""+operinfo.getTradeCount());//成交回报数量
		//清空已有数据
		//本地信息
		this.gwIPField.setText(operinfo.getCsip());
		this.localIPField.setText(operinfo.getLocalip());
		// The row count is read once before the loop because removeRow(0) shrinks the model on
		// each pass. Locking on the model is the same lock onEvent uses, so clearing and adding
		// cannot interleave.
		synchronized (this.tableModelLocalErr) {
			int nTotal = this.tableModelLocalErr.getRowCount();
			for (int i = 0; i < nTotal; i++) {
				this.tableModelLocalErr.removeRow(0);
			}
			this.localEventCnt = 0;
		}
		//主机信息
		synchronized (this.tableModelHstErr) {
			int nTotal = this.tableModelHstErr.getRowCount();
			for (int i = 0; i < nTotal; i++) {
				this.tableModelHstErr.removeRow(0);
			}
			this.hostEventCnt = 0;
		}
		for(int i=0;i<eventlist.size();i++) {
			this.onEvent(eventlist.get(i));
		}
	}
	/**
	 * On a double click the second press reports getClickCount 2. The selection comes from the
	 * earlier press, and row is -1 when nothing is selected.
	 */
	public void jTableHstErr_mousePressed(MouseEvent e) {
		int row = this.jTableHstErr.getSelectedRow();
		if (row == -1) {
			return;
		}
		if (e.getClickCount() != 2) {
			return;
		}
		// Column 1 holds the error code that onEvent stores in data[1]. When MainMapping has no
		// solution for it, the message shows the fallback text.
		String errcode = (String) this.jTableHstErr.getValueAt(row, 1);
		String solution = MainMapping.getInstance().getTechSolution(errcode);
		if(solution == null){
			solution = "未知错误";
		}
		// splitLineForMsgBox from UIUtil formats the solution text before it is shown in the
		// message box.
		JOptionPane.showMessageDialog(this, UIUtil.splitLineForMsgBox(solution));
	}
	/**
	 * 根据当前显示的操作员和通过操作员列表中的操作员是否同一个,更新GUI，
	 */
	private void updateGUIOperInfo(Operator oper){
		if(this.curOper != null){//1)当前显示的不为空时，看新消息是否与当前显示的操作员相关
			if(!this.curOper.getSessionId().equals(oper.getSessionId())){//操作员标识相同，才能认为登录和发送的消息是同一个操作员的
				return;
			}
		}else{
			return;
		}
		this.jTextFieldState.setText(oper.getOperInfo().getStateDesc());//运行状态
		this.gwIPField.setText(oper.getOperInfo().getCsip());
		this.localIPField.setText(oper.getOperInfo().getLocalip());
		this.jTextFieldMaxRecNum.setText(""+oper.getOperInfo().getMaxRecNum());//最大委托序号
		this.jTextFieldOrdCnt.setText(""+oper.getOperInfo().getOrderCount());//委托数量
		this.jTextFieldOrdCfmCnt.setText(""+oper.getOperInfo().getConfirmCount());//委托应答数量
		this.jTextFieldTrdCfmCnt.setText(""+oper.getOperInfo().getTradeCount());//成交回报数量
	}
	/**
	 * 根据当前显示的操作员和通过操作员列表中的操作员是否同一个,更新GUI，
	 */
	public void updateGUIOperInfo(Operator oper,int field){
		if(this.curOper != null){//1)当前显示的不为空时，看新消息是否与当前显示的操作员相关
			if(!this.curOper.getSessionId().equals(oper.getSessionId())){//操作员标识相同，才能认为登录和发送的消息是同一个操作员的
				return;
			}
		}else{
			return;
		}
		switch(field){
		        case GUIConstant.FLD_MAXREC:
		        	this.jTextFieldMaxRecNum.setText(""+oper.getOperInfo().getMaxRecNum());//最大委托序号
		        	break;
		        case GUIConstant.FLD_SENT:
		        	this.jTextFieldOrdCnt.setText(""+oper.getOperInfo().getOrderCount());//委托数量
		        	break;
		        case GUIConstant.FLD_RESPONSE:
		        	this.jTextFieldOrdCfmCnt.setText(""+oper.getOperInfo().getConfirmCount());//委托应答数量
		        	break;
		        case GUIConstant.FLD_TRADE:
		        	this.jTextFieldTrdCfmCnt.setText(""+oper.getOperInfo().getTradeCount());//成交回报数量
		        	break;
		        case GUIConstant.FLD_STATE:
		        	this.jTextFieldState.setText(oper.getOperInfo().getStateDesc());//运行状态
		        	break;
		        case GUIConstant.FLD_CSIP:
		        	this.gwIPField.setText(oper.getOperInfo().getCsip());
		        	break;
		        case GUIConstant.FLD_LOCALIP:
		        	this.localIPField.setText(oper.getOperInfo().getLocalip());
		        	break;
		        default:
		        	this.updateGUIOperInfo(oper);
		    		break;
		}
	}
	/**
	 * 根据当前显示的操作员和通过操作员列表中的操作员是否同一个,更新GUI，
	 */
	public void onEvent(EventInfo event){
		if(this.curOper != null){//1)当前显示的不为空时，看新消息是否与当前显示的操作员相关
			if(!this.curOper.getSessionId().equals(event.getOperator())){//操作员标识相同，才能认为登录和发送的消息是同一个操作员的
				return;
			}
		}else{
			return;
		}
		 String[] data = {"","",""};
		 data[0] = event.getTime();
		 data[1] = event.getErrorCodeStr();
		 data[2] = event.getInfo();
		 // Type 'L' goes to the local table and 'H' to the host table; any other type is ignored.
		 if(event.getType()=='L'){
			 synchronized(this.tableModelLocalErr){
				 this.tableModelLocalErr.addRow(data);//增加一行
				 localEventCnt++;
				    //用户自己设置最大行数，如果超过最大行数，从头开始删除
					if (localEventCnt > Configuration.getInstance().getMessageSize()) {
					this.tableModelLocalErr.removeRow(0);	
					this.localEventCnt--;
				}
			 }//synchronized
		 }else if(event.getType()=='H'){
		     synchronized(this.tableModelHstErr){
				 this.tableModelHstErr.addRow(data);//增加一行
				 hostEventCnt++;
				    //用户自己设置最大行数，如果超过最大行数，从头开始删除
					if (hostEventCnt > Configuration.getInstance().getMessageSize()) {
					this.tableModelHstErr.removeRow(0);	
					this.hostEventCnt--;
				}
			}//synchronized
		}
	}
}
