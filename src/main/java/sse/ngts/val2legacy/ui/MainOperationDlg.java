/*
 * Main window of the application. It builds a menu bar, a table with one row per operator session
 * from LegacyEngine, a filtered system-message table, trading-time labels and a version strip,
 * then keeps them current as the engine calls back through IGUIListener. Engine events arrive in
 * onEvent, where each is shown as a notice, turned into a gap alarm, used to reload trading
 * phases, or appended to the bounded eventList and the message table. Per-field operator updates
 * come through updateGUIOperInfo, which uses each operator's index as its table row, and the
 * highest warning level across operators sets the colour of a large watermark on the glass pane.
 * Menus and popups open modal dialogs that the constructor creates once, or run batch start and
 * stop on their own threads; the window is a lazily created singleton reached through getInstance.
 */
package sse.ngts.val2legacy.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.FilteredImageSource;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

import org.apache.log4j.Logger;

import sse.ngts.connector.cs.ref.InqCommonRef;
import sse.ngts.val2legacy.EZOES;
import sse.ngts.val2legacy.LegacyEngine;
import sse.ngts.val2legacy.ScheduleUtils;
import sse.ngts.val2legacy.configuration.BusinessConstant;
import sse.ngts.val2legacy.configuration.CommonConstant;
import sse.ngts.val2legacy.configuration.Configuration;
import sse.ngts.val2legacy.configuration.GUIConstant;
import sse.ngts.val2legacy.configuration.SystemConfiguration;
import sse.ngts.val2legacy.configuration.TechConstant;
import sse.ngts.val2legacy.configuration.Version;
import sse.ngts.val2legacy.data.bean.LinkPair;
import sse.ngts.val2legacy.data.bean.OperatorInfo;
import sse.ngts.val2legacy.data.bean.UserInfo;
import sse.ngts.val2legacy.exception.ConfigurationException;
import sse.ngts.val2legacy.exception.DuplicationException;
import sse.ngts.val2legacy.log.VSLogger;
import sse.ngts.val2legacy.session.Operator;
import sse.ngts.val2legacy.ui.menu.ChangeLog4jLevelMenu;
import sse.ngts.val2legacy.ui.menu.DBTruncateAction;
import sse.ngts.val2legacy.ui.menu.InternalMonitorAction;

public class MainOperationDlg extends JFrame implements BusinessConstant, IGUIListener, ComponentListener, GUIConstant
{
	private static final long serialVersionUID = 1220940913195412346L;
	
	private static Logger log = Logger.getLogger("MainOperationDlg");
	
	/**
	 * Column count of the operator table; every row array built in initOperatorInfoList has this
	 * length, matching the 14 entries of colNameOfOperTbl and of columnWidthOfOperTable.
	 */
	private static final int TOTAL_COL_SIZE = 14;
	/**
	 * Indexes into each operator row, in the same order as colNameOfOperTbl and
	 * columnWidthOfOperTable; updateGUIOperInfo and OperTableRenderer address cells by these, so
	 * moving a header name means moving its constant with it.
	 */
	private static final int COL_SEQ = 0;
	private static final int COL_CHK = 1;
	private static final int COL_PBU = 2;
	private static final int COL_OPER = 3;
	private static final int COL_ICON = 4;
	private static final int COL_STATE = 5;
	private static final int COL_CSIP = 6;
	private static final int COL_LOCALIP = 7;
	private static final int COL_WORK = 8;
	private static final int COL_SENT = 9;
	private static final int COL_RESPONSE = 10;
	private static final int COL_TRADE = 11;
	private static final int COL_CAPABILITY = 12;
	private static final int COL_MAXREC = 13;
	
	/**
	 * Column indexes of the system-message table, used by SysInfoTableRenderer to pick what each
	 * cell shows; columnWidthOfSysInfoTable lists widths in the same order.
	 */
	private static final int INFO_COL_TIME = 0;
	private static final int INFO_COL_OPER = 1;
	private static final int INFO_COL_PBU = 2;
	private static final int INFO_COL_CODE = 3;
	private static final int INFO_COL_DESC = 4;
	
	/**
	 * First entry of the PBU filter combo box; while it is selected, events of every operator pass
	 * the filter in sendEvent.
	 */
	public static final String ALL_PBU = "所有PBU";
	
	private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	/**
	 * Default text of the status cell lblSseRel; updateGUITime puts it back whenever the clock gap
	 * to the trading host is zero or no more than ten minutes.
	 */
	private static final String releaseInfo = "系列号：SSERelease";
	
	/**
	 * Dialogs created once in the constructor with this frame as owner and then reused; each is
	 * loaded through transferData before it is shown.
	 */
	public OperatorDetailDlg operDetailDlg = null;
	public PasswordDlg pwDlg = null;
	public ParameterDlg cfgDlg = null;
	public EzCfgDlg ezCfgDlg = null;
	public EzTriAheadDlg ezTriAheadDlg = null;
	public EzTrdPbuDlg ezTrdPbuDlg = null;

	private JPanel mainPanel = new JPanel();
	
	private JMenuBar jMenuBar = new JMenuBar();
	private JMenu jMenuOperation = new JMenu();
	private JMenu jMenuHelp = new JMenu();
	private JMenu jMenuAlarm = new JMenu();

	private JLabel jLabelCurrTime = new JLabel();
	private JLabel lblTime = new JLabel();
	private JLabel lblTrdPhase = new JLabel();
	private JLabel jLabelTrdPhase = new JLabel();
	private JLabel jLabelHstStatus = new JLabel();
	private JLabel glass =new JLabel();
	
	private String [] colNameOfOperTbl = {"序号", "选择", "PBU", "操作员代码", "图", 
								"运行状态", "CS IP", "Local IP", "当前工作", "发送委托数量",
								"委托应答数量", "成交回报数量", "流速权值", "最大委托序号"};
	private int [] columnWidthOfOperTable ={40, 40, 50, 80, 30, 70, 100, 100, 
								90, 90, 90, 90, 70, 90};
	/**
	 * Only the selection column can be edited. Each column's class is taken from its value in row
	 * 0, so the Boolean in COL_CHK makes JTable draw and edit that column as a check box, and
	 * every row must hold the same value types per column as the first.
	 */
	protected DefaultTableModel operTableModel = new DefaultTableModel() {
		private static final long serialVersionUID = -7643996103387822368L;

		public boolean isCellEditable(int row, int col){
			if(col == COL_CHK){
				return true;
			}
			return false;
        }
		
		public Class<?> getColumnClass(int columnIndex)
		{
			return getValueAt(0, columnIndex).getClass();
		}
	};
	private JTable jOperTable = new JTable(operTableModel);
	
	/**
	 * Message table showing a filtered view of eventList; its row values are EventInfo objects
	 * that SysInfoTableRenderer turns into text.
	 */
	private SysInfoTableModel sysInfoTableModel = new SysInfoTableModel();
	private JTable jSysInfoTable = new JTable(sysInfoTableModel);
	/**
	 * Preferred widths for the message table's columns in INFO_COL order; jbInit indexes this
	 * array by the model's column count, so it needs an entry for each model column.
	 */
	private int [] columnWidthOfSysInfoTable ={40, 40, 40, 40, 500};
	
	/**
	 * Non-editable text area listing one trading phase per line, rebuilt by updateGUITradingPhase.
	 */
	private JTextArea jLabelTradingPhase = new JTextArea();
	private JLabel jLabelSysInfo = new JLabel();
	/**
	 * When ticked, events of type 'M' are left out of the message table, both for new events in
	 * sendEvent and when the listener rebuilds the list through updateList.
	 */
	private JCheckBox jCbxOnlyDetailInfo = new JCheckBox("仅显示错误类消息");
	
	private JComboBox jComboBoxPBU = new JComboBox();
	/**
	 * Shows the usage hint at first; updateBeNotice replaces its text with the latest notice in
	 * red, and a double click then opens that notice in a message box.
	 */
	private JLabel jLabelGuideLine_detail = new JLabel();
	
	private JLabel lblVersion = new JLabel();
	private JLabel lblSseRel = new JLabel();
	private JLabel lblStartUsing = new JLabel();
	
	/**
	 * Last notice text with its time appended, set by updateBeNotice and returned by getNotice; it
	 * stays null until the first notice is accepted.
	 */
	private String notice = null;
	/**
	 * Recent events in arrival order, capped at Configuration.getMessageSize() by dropping the
	 * oldest; the message table and the detail dialog are rebuilt from this list.
	 */
	private List<EventInfo> eventList = new ArrayList<EventInfo>();
	
	private JMenuItem jMenuItemExit = new JMenuItem();
	private JMenuItem jMenuItemSelectAll = new JMenuItem();
	private JMenuItem jMenuItemUnselectAll = new JMenuItem();
	private JMenuItem jMenuItemLogin = new JMenuItem();
	private JMenuItem jMenuItemLogout = new JMenuItem();
	private JMenuItem jMenuItemShowSysFile = new JMenuItem();

	private JMenuItem jMenuItemAbout = new JMenuItem();	
	private JMenuItem jMenuItemAlarm = new JMenuItem();
	
	
	private JMenuItem jMenuItemCfg = new JMenuItem();
	private JMenuItem jMenuItemTriAheadCfg = new JMenuItem(); 
	private JMenuItem jMenuItemTrdPbu = new JMenuItem();
	private JSeparator js1=new JSeparator();
	private JSeparator js2=new JSeparator();
	private JSeparator js3=new JSeparator();
	private JSeparator js4=new JSeparator();
	
	private JPopupMenu jOperPopupMenu = new JPopupMenu();
	private JPopupMenu jSysInfoPopupMenu = new JPopupMenu();
	private JMenuItem jMenuItemStart = new JMenuItem();
	private JMenuItem jMenuItemStop = new JMenuItem();
	private JMenuItem jMenuItemCancelWarning=new JMenuItem();
	private JMenuItem jMenuItemChgPW = new JMenuItem();
	private JMenuItem jMenuItemShowDetail = new JMenuItem();
	private JMenuItem jMenuItemSysCfg = new JMenuItem();
	private JMenuItem jMenuItemSysInfo = new JMenuItem();
	
	/**
	 * Start and end times of each trading phase from Configuration, paired by index and formatted
	 * by getTime.
	 */
	private int[] phasestart = null;
	private int[] phaseend = null;
	
	/**
	 * hasBeMsg turns true on the first accepted notice and nothing here resets it; beMsgEvent
	 * keeps the last accepted notice so the same text is not shown twice in a row.
	 */
	private boolean hasBeMsg = false;
	private EventInfo beMsgEvent = null;
	
	/**
	 * One reusable alarm dialog per session id, and the last gap description logged per session
	 * id; both are used by the 'G' branch of onEvent.
	 */
	private Hashtable<String, AlarmDialog> gapDialogMap = new Hashtable<String, AlarmDialog>();
	private Hashtable<String, String> gapRecMap = new Hashtable<String, String>();
	
	/**
	 * Icons for the warning levels; blankIcon stays null, so updateImgIcon stores an empty
	 * ImageIcon for the unknown level instead.
	 */
	private Object blankIcon;
	private Object redIcon;
	private Object greenIcon;
	private Object yellowIcon;
	/**
	 * The single window instance created by getInstance; the About action also uses it as its
	 * dialog owner.
	 */
	private static MainOperationDlg instance = null;

	/**
	 * Creates the window on first call. Any construction failure, such as a bad share type or a
	 * duplicate PBU, is logged as fatal, shown in a fresh frame and ends the process with
	 * EXIT_FAILURE, so a failed construction never hands back null.
	 */
	public static MainOperationDlg getInstance()
	{
		if(instance==null)
		{
			try
			{
				instance = new MainOperationDlg();
			}catch(Exception e)
			{
				log.fatal("Initialization failed: "+e.getMessage());
				UIUtil.alertNewFrame(e.getMessage());
				System.exit(TechConstant.EXIT_FAILURE);
			}
		}
		return instance;
	}

	/**
	 * Registers as the engine's GUI listener first, builds the dialogs and widgets, then fills the
	 * operator rows and trading phases and shows the window maximized. Closing the window does
	 * nothing by itself; the WindowAdapter added in jbInit asks for confirmation instead.
	 */
	private MainOperationDlg() throws ConfigurationException, DuplicationException
	{	
		LegacyEngine.getInstance().setGuiListener(this);
		
		redIcon = UIUtil.getRedIcon();
		greenIcon = UIUtil.getGreenIcon();
		yellowIcon = UIUtil.getYellowIcon();
		blankIcon = null;
		
		// The dialogs must exist before any update arrives, because updateGUIOperInfo forwards
		// every field change to operDetailDlg without a null check and the menu actions open them
		// through these fields.
		this.operDetailDlg =new OperatorDetailDlg(this, null, true);
		this.pwDlg =new PasswordDlg(this,  null, true);
		this.cfgDlg =new ParameterDlg(this,  null, true);
		this.ezCfgDlg =new EzCfgDlg(this,  null, true);
		this.ezTriAheadDlg =new EzTriAheadDlg(this,  null, true);
		this.ezTrdPbuDlg =new EzTrdPbuDlg(this, null, true);

		jbInit();
		// pack makes the frame displayable, which Component.createImage needs in order to return
		// an image; refreshBgGlass below depends on that.
		pack();
		
		String mkt=Configuration.getInstance().getShareType();
		
		// This check must stay ahead of refreshBgGlass, which reads the first character of the
		// share type and would fail on an empty one.
		if( mkt==null || mkt.length()<1 )
			throw new ConfigurationException("不正确的市场-"+mkt);

        String title =Configuration.getInstance().getLongTitle()+Configuration.getInstance().getTitleAlert();
        this.setTitle(title);
        refreshBgGlass();
        this.setGlassPane(glass);
        glass.setVisible(true);
        
        this.setIconImage(UIUtil.getIconImage());
		
		this.setResizable(true);
		this.setMinimumSize(new Dimension(600, 400));
		// Sized to the whole screen at the origin, then maximized below; setMinimumSize together
		// with componentResized keeps the window at least 600 by 400.
		Dimension de = this.getToolkit().getScreenSize();
   	 	int sheight = new Double(de.getHeight()).intValue();
   	 	int swidth = new Double(de.getWidth()).intValue();
   	 	this.setSize(swidth, sheight);
		this.setLocation(0, 0);
		
		this.addComponentListener(this);
		
		// Rows can only be added here, after jbInit has created the columns from the header names.
		initOperatorInfoList();
		updateGUITradingPhase();
	    this.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		this.setExtendedState(Frame.MAXIMIZED_BOTH);
		this.setVisible(true);
		
		//监听按键
		KeyboardFocusManager.getCurrentKeyboardFocusManager().
			addKeyEventPostProcessor(UIKeyEventPostProcessor.getInstance());
		getLayeredPane().setOpaque(true);
	}

	/**
	 * Redraws the watermark on the glass pane in the colour of the engine's overall warning level,
	 * or dark grey for any other value. The text is the first character of the share type, the
	 * character 股 and the environment number in parentheses, drawn 192-point bold on a 680 by 210
	 * image with baseline 160; EzRGBImageFilter, given 80 and the same colour, produces the image
	 * actually shown.
	 */
	public void refreshBgGlass()
	{
		Color imColor = null;
		
		int warn = LegacyEngine.getInstance().getWarningLevel();
		
		switch(warn)
		{
		case WARNING_LEVEL_GREEN:
			imColor = Color.GREEN;
			break;
		case WARNING_LEVEL_YELLOW:
			imColor = Color.YELLOW;
			break;
		case WARNING_LEVEL_RED:
			imColor = Color.RED;
			break;
		default:
			imColor = Color.DARK_GRAY;
			break;	
		}
		Image im = this.createImage(680, 210);
		Graphics graphicsOfImg = im.getGraphics();
	    if (imColor != null)
	    {
	    	graphicsOfImg.setColor(imColor);
	    }
	    Configuration cfg = Configuration.getInstance();
	    String content = cfg.getShareType().charAt(0) + "股" + "(" + cfg.getEnvNoStr() + ")";
	    graphicsOfImg.setFont(new Font("Dialog", Font.BOLD, 192));
	    graphicsOfImg.drawString(content, 0, 160);	    
	    EzRGBImageFilter imgf = new EzRGBImageFilter(80, imColor);
	    im=this.createImage(new FilteredImageSource(im.getSource(), imgf));	
	    
		Icon mktIcon = new ImageIcon(im);
		if(mktIcon!=null)
		{
			// Centring both the icon and the text position keeps the watermark in the middle of
			// the frame whatever its size.
			glass.setHorizontalAlignment(SwingConstants.CENTER);
			glass.setVerticalAlignment(SwingConstants.CENTER);
			glass.setHorizontalTextPosition(SwingConstants.CENTER);
			glass.setVerticalTextPosition(SwingConstants.CENTER);
			glass.setIcon(mktIcon);
		}
		
	}
	
	/**
	 * Prompts only when EZOES runs in normal start mode and the configured environment is not
	 * production; the message shows the configured environment number next to #00.
	 */
	public void envNoValidation(){
		if(EZOES.getOESMode()==CommonConstant.OES_STARTMODE_NORMAL && !Configuration.getInstance().isProdEnv())
		{
			String warning="<html><p>您现在的EzOES配置使用的是" +
					"<font color=RED size=8 ><b>#" + Configuration.getInstance().getEnvNoStr() + "</b></font>" +
					"环境，不是<font color=BLUE size=8 ><b>#00</b></font>生产环境，您需要继续吗？" +
					"</p></html>";
			int result = JOptionPane.showConfirmDialog(this, warning, "确认",  JOptionPane.YES_NO_OPTION);
			
			// Declining to continue opens the environment
			// configuration dialog, and closing the prompt does nothing.
			if(result==JOptionPane.NO_OPTION)
			{
				showEzCfg();
			}
		}
	}
	
	/**
	 * Rebuilds the title from the same two configuration values the constructor uses, so changed
	 * settings show without a restart.
	 */
	public void resetTitle()
	{
		String title =Configuration.getInstance().getLongTitle()+Configuration.getInstance().getTitleAlert();
		this.setTitle(title);
	}
	
	/**
	 * Rewrites every displayed cell of the operator's row from its OperatorInfo. The row is the
	 * operator's index, which has to match the order in which initOperatorInfoList added the rows;
	 * this is also the fallback for unknown field codes.
	 */
	private void updateGUIOperInfo(Operator oper)
	{
		int row = oper.getIndex();
		
		updateImgIcon(oper, row);
		setState(oper.getOperInfo().getStateDesc(), row);
		operTableModel.setValueAt(oper.getOperInfo().getCsip(), row, COL_CSIP);
		operTableModel.setValueAt(oper.getOperInfo().getLocalip(), row, COL_LOCALIP);
		operTableModel.setValueAt(oper.getOperInfo().getWork(), row, COL_WORK);
		operTableModel.setValueAt(oper.getOperInfo().getOrderCount(), row, COL_SENT);
		operTableModel.setValueAt(oper.getOperInfo().getConfirmCount(), row, COL_RESPONSE);
		operTableModel.setValueAt(oper.getOperInfo().getTradeCount(), row, COL_TRADE);
		// The rate cell joins two values as capability/processRate, e.g. 50 and 12 give "50/12";
		// at start-up initOperatorInfoList shows the capability alone.
		operTableModel.setValueAt(
				oper.getOperInfo().getCapability() + "/" + oper.getProcessRate(),
				row, COL_CAPABILITY);
		operTableModel.setValueAt(oper.getOperInfo().getMaxRecNum(), row, COL_MAXREC);
	}
	
	private void setState(String state, int row){
		operTableModel.setValueAt(state, row, COL_STATE);
	}
	
	/**
	 * Entry point for single-field updates: the FLD code picks the one cell to rewrite, and any
	 * other code rewrites the whole row. The detail dialog is told about every update, whatever
	 * the field.
	 */
	public void updateGUIOperInfo(Operator oper, int field)
	{
		int row = oper.getIndex();
		switch(field)
		{
		case FLD_ICON:
			updateImgIcon(oper, row);
		break;
		case FLD_STATE:
			setState(oper.getOperInfo().getStateDesc(), row);
			break;
		case FLD_CSIP:
			operTableModel.setValueAt(oper.getOperInfo().getCsip(), row, COL_CSIP);
			break;
		case FLD_LOCALIP:
			operTableModel.setValueAt(oper.getOperInfo().getLocalip(), row, COL_LOCALIP);
			break;
		case FLD_WORK:
			operTableModel.setValueAt(oper.getOperInfo().getWork(), row, COL_WORK);
			break;
		case FLD_SENT:
			operTableModel.setValueAt(oper.getOperInfo().getOrderCount(), row, COL_SENT);
			break;
		case FLD_RESPONSE:
			operTableModel.setValueAt(oper.getOperInfo().getConfirmCount(), row, COL_RESPONSE);
			break;
		case FLD_TRADE:
			operTableModel.setValueAt(oper.getOperInfo().getTradeCount(), row, COL_TRADE);
			break;
		case FLD_CAPABILITY:
			operTableModel.setValueAt(
					oper.getOperInfo().getCapability() + "/" + oper.getProcessRate(),
					row, COL_CAPABILITY);
			break;
		case FLD_MAXREC:
			operTableModel.setValueAt(oper.getOperInfo().getMaxRecNum(), row, COL_MAXREC);
			break;
		default:
			updateGUIOperInfo(oper);
			break;
		}
		
		operDetailDlg.updateGUIOperInfo(oper, field);
	}

	
	/**
	 * Stores the icon for this operator's level, then takes the highest level over all operators.
	 * The engine level is updated and the watermark redrawn only when that maximum differs from
	 * the stored level, so repeated updates at an unchanged level do no image work.
	 */
	private void updateImgIcon(Operator oper, int row){
		Object icon = null;
		if(oper.getWarningLevel() == WARNING_LEVEL_UNKNOWN){
			icon = blankIcon;
		}else if(oper.getWarningLevel() == WARNING_LEVEL_GREEN){
			icon = greenIcon;
		}else if(oper.getWarningLevel() == WARNING_LEVEL_RED){
			icon = redIcon;
		}else if(oper.getWarningLevel() == WARNING_LEVEL_YELLOW){
			icon = yellowIcon;
		}
		operTableModel.setValueAt(icon==null?(new ImageIcon()):icon, row, COL_ICON);
		
		int warnLevel = 0;
		for(int i=0; i<LegacyEngine.getInstance().getOpers().length; i++)
		{
			int wl = LegacyEngine.getInstance().getOpers()[i].getWarningLevel();
			warnLevel = warnLevel>wl?warnLevel:wl;
		}
		if(LegacyEngine.getInstance().getWarningLevel() != warnLevel)
		{
			LegacyEngine.getInstance().setWarningLevel(warnLevel);
			refreshBgGlass();
		}
	}
	
	/**
	 * Creates all menus, labels, tables and panels and wires their listeners; no operator rows
	 * exist yet, since initOperatorInfoList adds them afterwards.
	 */
	private void jbInit() throws ConfigurationException{

		this.setFocusTraversalPolicy(new SimpleFocusTraversalPolicy());
		// configUIComponent gives each menu and item its text, mnemonic key and, where one is
		// passed, its action.
		UIUtil.configUIComponent(jMenuOperation, "操作(O)", KeyEvent.VK_O, null);
		UIUtil.configUIComponent(jMenuAlarm, "报警(W)", KeyEvent.VK_W, null);
		UIUtil.configUIComponent(jMenuHelp, "帮助(H)",  KeyEvent.VK_H, null);
		UIUtil.configUIComponent(jMenuItemSelectAll, "全选(A)", KeyEvent.VK_A, new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				selectAll();
			}
		});
		UIUtil.configUIComponent(jMenuItemUnselectAll, "取消全选(Z)", KeyEvent.VK_Z, new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				unselectAll();
			}
		});
		UIUtil.configUIComponent(jMenuItemLogin, "批量启动(S)", KeyEvent.VK_S, new ActionListener()
				{
					public void actionPerformed(ActionEvent e) {
						threadBatchLogin();
					}
				});
		UIUtil.configUIComponent(jMenuItemLogout, "批量停止(T)", KeyEvent.VK_T, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				threadBatchLogout();
			}
		});
		UIUtil.configUIComponent(jMenuItemShowSysFile, "显示系统配置文件(C)", KeyEvent.VK_C , new ActionListener()
				{
					public void actionPerformed(ActionEvent e) {
						openConfigFile();
					}
				});
		UIUtil.configUIComponent(jMenuItemCfg, "配置环境号(G)", KeyEvent.VK_G, new ActionListener()
				{
					public void actionPerformed(ActionEvent e) 
					{
						showEzCfg();
					}
				});
		// Both of these dialogs load their current settings through transferData each time before
		// they are shown.
		UIUtil.configUIComponent(jMenuItemTriAheadCfg, "配置提前发单(H)", KeyEvent.VK_H, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ezTriAheadDlg.transferData();
				ezTriAheadDlg.setVisible(true);
			}
		});
		UIUtil.configUIComponent(jMenuItemTrdPbu, "当日交易席位(P)", KeyEvent.VK_P, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ezTrdPbuDlg.transferData();
				ezTrdPbuDlg.setVisible(true);
			}
		});
		UIUtil.configUIComponent(jMenuItemExit, "退出(Q)", KeyEvent.VK_Q, new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						exitConfirmation();
					}
				});
		
		UIUtil.configUIComponent(jMenuItemAbout, "关于(A)", KeyEvent.VK_A, new ActionListener()
				{
					public void actionPerformed(ActionEvent e){
						new AboutDlg(instance, "关于", true);
					}
				});
		UIUtil.configUIComponent(jMenuItemAlarm, "停止报警(T)", KeyEvent.VK_T, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
			    UIUtil.stopBeep();
			}
		});

		// The tool and maintenance menus take ready-made actions and sub-menus; in the bar they
		// sit between the alarm and help menus.
		final JMenu toolMenu = new JMenu("工具");
		toolMenu.add(new DBTruncateAction());			

		final JMenu maintainMenu = new JMenu("维修通道");
		maintainMenu.add(new ChangeLog4jLevelMenu().getMenu());			
		maintainMenu.add(new InternalMonitorAction());			

		jMenuBar.add(jMenuOperation);
		jMenuBar.add(jMenuAlarm);
		jMenuBar.add(toolMenu);
		jMenuBar.add(maintainMenu);
		jMenuBar.add(jMenuHelp);
		// The constructor sets DO_NOTHING_ON_CLOSE, so this listener is the only way the window's
		// close button leads to exit, and only after confirmation.
		this.addWindowListener(new WindowAdapter()
				{
					public void windowClosing(WindowEvent e)
					{
						exitConfirmation();
					}
				});

		jLabelCurrTime.setText("本地时间：");
		Font tFont = new Font("Dialog", Font.BOLD, 14);
		lblTime.setFont(tFont);
		lblTime.setText(sdf.format(new Date()));
		lblTrdPhase.setText("");
		lblTrdPhase.setFont(tFont);
		
		jLabelTrdPhase.setText("交易时间段：");
		jLabelHstStatus.setText("交易主机状态：");
		
		jOperTable.setToolTipText("交易员信息一览表");
		
		jLabelTradingPhase.setEditable(false);
		jLabelTradingPhase.setBackground(this.getBackground());
		jLabelTradingPhase.setText("");
		
		jLabelSysInfo.setText("系统信息");
		jCbxOnlyDetailInfo.setSelected(false);
		// Changing the error-only check box or the PBU filter rebuilds the message table from the
		// whole eventList, whereas sendEvent only filters newly arriving events.
		jCbxOnlyDetailInfo.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						sysInfoTableModel.updateList(eventList, !jCbxOnlyDetailInfo.isSelected(), 
								(String)jComboBoxPBU.getSelectedItem());
					}
				});
		
		// The filter offers ALL_PBU first, then one entry per configured user's PBU in
		// configuration order.
		UserInfo [] users = SystemConfiguration.getInstance().getAllUsers();
		
		DefaultComboBoxModel dcbm = new DefaultComboBoxModel();
		dcbm.removeAllElements();
		dcbm.addElement(ALL_PBU);
		for(int i=0; i<users.length; i++)
		{
			dcbm.addElement(users[i].getPbu());	
		}
		
		jComboBoxPBU.setModel(dcbm);
		jComboBoxPBU.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						sysInfoTableModel.updateList(eventList, !jCbxOnlyDetailInfo.isSelected(), 
								(String)jComboBoxPBU.getSelectedItem());
					}
				});
		
		jLabelGuideLine_detail.setText("说明：查看详细错误信息，请在操作员代码上点击鼠标右键，并选择“查看详细”");
				
		Version version=Version.instance();
		lblVersion.setText("版本："+version.getFEVersion());   
		lblVersion.setBorder(BorderFactory.createLoweredBevelBorder());
		
		lblSseRel.setText(releaseInfo);
		lblSseRel.setToolTipText("当前后台时间差超过10分钟时显示时间差");
		lblSseRel.setBorder(BorderFactory.createLoweredBevelBorder());
		
		lblStartUsing.setText("启用时间："+version.getStartAttr());
		lblStartUsing.setBorder(BorderFactory.createLoweredBevelBorder());
			
		// The columns come into being here from the header names; setOperTableColumnSize and the
		// row arrays rely on them.
		for(int i=0;i<colNameOfOperTbl.length;i++)
		{
			operTableModel.addColumn(colNameOfOperTbl[i]);
		}
		
		jOperTable.getTableHeader().setReorderingAllowed(false);
		jOperTable.getTableHeader().setResizingAllowed(true);
		jOperTable.setPreferredScrollableViewportSize(new Dimension(500, 200)); 
		jOperTable.addMouseListener(new MouseAdapter()
				{
					public void mouseClicked(MouseEvent e)
					{
						jOperTable_mouseAction(e);
					}
				});
		// Registered for Object, so it draws the columns whose value class has no more specific
		// default renderer in JTable.
		jOperTable.setDefaultRenderer(Object.class, new OperTableRenderer());		
		// Single selection ties the popup actions, which all read getSelectedRow, to exactly one
		// operator.
		jOperTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		UIUtil.configUIComponent(jMenuItemStart, "启动(S)", KeyEvent.VK_S, new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						jMenuItemStart_actionPerformed(e);
					}
				});
		// The stop confirmation is deferred with invokeLater, so it opens only after the popup
		// menu's action has finished.
		UIUtil.configUIComponent(jMenuItemStop, "停止(T)", KeyEvent.VK_T, new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						SwingUtilities.invokeLater(new Runnable() {
							public void  run() {
								jMenuItemStop_actionPerformed();
							}
						});
					}
				});
		UIUtil.configUIComponent(jMenuItemCancelWarning, "取消红色警示(C)", KeyEvent.VK_C, new ActionListener()
				{
					public void actionPerformed(ActionEvent e){
						jMenuItemCancelWarning_actionPerformed();
					}
				});
		UIUtil.configUIComponent(jMenuItemChgPW, "修改操作员口令(P)", KeyEvent.VK_P, new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						jMenuItemChangePW_actionPerformed(e);
					}
				});
		
		UIUtil.configUIComponent(jMenuItemShowDetail, "查看详细(V)", KeyEvent.VK_V, new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						jMenuItemShowDetail_actionPerformed(e);
					}
				});
		
		UIUtil.configUIComponent(jMenuItemSysCfg, "系统参数维护(M)", KeyEvent.VK_M, new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						jMenuItemCfgPara_actionPerformed(e);
					}
				});
		UIUtil.configUIComponent(jMenuItemSysInfo, "查看当前PBU系统信息(S)", KeyEvent.VK_S, new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						jMenuItemShowSysInfo_actionPerformed(e);
					}
				});
		jLabelGuideLine_detail.addMouseListener(new MouseAdapter(){
			public void mouseClicked(MouseEvent me){
				jLabelGuideLine_detail_actionPerformed(me);
			}
		});

		setOperTableColumnSize();
		
		// Widths are taken from columnWidthOfSysInfoTable by column position.
		for(int i=0; i<sysInfoTableModel.getColumnCount(); i++)
		{
			jSysInfoTable.getColumnModel().getColumn(i).setPreferredWidth(columnWidthOfSysInfoTable[i]);
			jSysInfoTable.getColumnModel().getColumn(i).setResizable(true);
		}
		jSysInfoTable.getTableHeader().setReorderingAllowed(false);
		jSysInfoTable.getTableHeader().setResizingAllowed(true);
		jSysInfoTable.setPreferredScrollableViewportSize(new Dimension(300, 150));
		// Uses mousePressed rather than mouseClicked, so the popup opens as soon as the right
		// button goes down.
		jSysInfoTable.addMouseListener(new MouseAdapter()
				{
					public void mousePressed(MouseEvent e)
					{
						jSysInfoTable_mousePressed(e);
					}
				});
		jSysInfoTable.setDefaultRenderer(Object.class, new SysInfoTableRenderer());
		
		// Left block: the time, the host status with the phase description, and the trading-phase
		// list, stacked in one column.
		JPanel timePanel = new JPanel();
		timePanel.setLayout(new GridBagLayout());
		timePanel.add(jLabelCurrTime, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(5, 5, 5, 5), 0, 0));
		timePanel.add(lblTime, new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(5, 15, 5, 5), 0, 0));
		timePanel.add(jLabelHstStatus, new GridBagConstraints(0, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(5, 5, 5, 5), 0, 0));
		timePanel.add(lblTrdPhase, new GridBagConstraints(0, 3, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(5, 15, 5, 5), 0, 0));
		timePanel.add(jLabelTrdPhase, new GridBagConstraints(0, 4, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(5, 5, 5, 5), 0, 0));
		timePanel.add(jLabelTradingPhase, new GridBagConstraints(0, 5, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(5, 15, 5, 5), 0, 0));
		
		// Right block: the notice or hint line across the top, then the message filters, then the
		// message table taking all spare space.
		JPanel infoPanel = new JPanel();
		infoPanel.setLayout(new GridBagLayout());
		infoPanel.add(jLabelGuideLine_detail, new GridBagConstraints(0, 0, 3, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE,
				new Insets(0, 5, 0, 5), 0, 0));
		infoPanel.add(jLabelSysInfo, new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 5, 0, 5), 0, 0));
		infoPanel.add(jCbxOnlyDetailInfo, new GridBagConstraints(1, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 5, 0, 5), 0, 0));
		infoPanel.add(jComboBoxPBU, new GridBagConstraints(2, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 5, 0, 5), 0, 0));
		infoPanel.add(new JScrollPane(jSysInfoTable), new GridBagConstraints(0, 2, 3, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0));
		
		JPanel centerPanel = new JPanel();
		centerPanel.setLayout(new GridBagLayout());
		centerPanel.add(timePanel, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 5, 0, 5), 0, 0));
		centerPanel.add(infoPanel, new GridBagConstraints(1, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(0, 5, 0, 0), 0, 0));
		
		this.setJMenuBar(jMenuBar);
		this.jMenuOperation.add(jMenuItemSelectAll);
		this.jMenuOperation.add(jMenuItemUnselectAll);
		this.jMenuOperation.add(js1);
		this.jMenuOperation.add(jMenuItemTrdPbu);
		this.jMenuOperation.add(jMenuItemLogin);
		this.jMenuOperation.add(jMenuItemLogout);
		this.jMenuOperation.add(js2);
		this.jMenuOperation.add(jMenuItemShowSysFile);
		this.jMenuOperation.add(js3);
		this.jMenuOperation.add(jMenuItemCfg);
		this.jMenuOperation.add(jMenuItemTriAheadCfg);
		this.jMenuOperation.add(js4);
		this.jMenuOperation.add(jMenuItemExit);

		this.jMenuHelp.add(jMenuItemAbout);		
		this.jMenuAlarm.add(jMenuItemAlarm);
		
		this.jOperPopupMenu.add(jMenuItemStart);
		this.jOperPopupMenu.add(jMenuItemStop);
		this.jOperPopupMenu.add(jMenuItemCancelWarning);
		this.jOperPopupMenu.add(jMenuItemChgPW);
		this.jOperPopupMenu.add(jMenuItemShowDetail);
		this.jOperPopupMenu.add(jMenuItemSysCfg);
		this.jSysInfoPopupMenu.add(jMenuItemSysInfo);
		
		JPanel versionPanel = new JPanel();
		versionPanel.setLayout(new GridBagLayout());
		versionPanel.add(lblVersion, new GridBagConstraints(0, 0, 1, 1, 1.0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		versionPanel.add(lblSseRel, new GridBagConstraints(1, 0, 1, 1, 4, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 1, 0, 1), 0, 0));
		versionPanel.add(lblStartUsing, new GridBagConstraints(2, 0, 1, 1, 1, 0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		
		JPanel operPanel = new JPanel();
		operPanel.setLayout(new GridBagLayout());
		operPanel.add(new JScrollPane(jOperTable), new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0));
		
		// Vertical layout: the operator table with full weight, the time and message area with
		// weight 0.2, and the version strip at its natural height.
		mainPanel.setLayout(new GridBagLayout());
		mainPanel.add(operPanel, new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0));
		mainPanel.add(centerPanel, new GridBagConstraints(0, 1, 1, 1, 1, 0.2, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0));
		mainPanel.add(versionPanel, new GridBagConstraints(0, 2, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		
		this.getContentPane().setLayout(new GridBagLayout());
		this.getContentPane().add(mainPanel, new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0));
			
		UIUtil.setUIBackground(this);
		
		//按键监听
		jOperTable.addKeyListener(new KeyAdapter(){
			// Ctrl+A and Ctrl+Z in the table mirror the select-all and unselect-all menu items;
			// other keys, and keys pressed without Ctrl, are ignored.
			public void keyPressed(KeyEvent e) {
				if(e.isControlDown())
				switch(e.getKeyCode()){
					case KeyEvent.VK_A:
						selectAll();
						break;
					case KeyEvent.VK_Z:
						unselectAll();
						break;
					default:
						break;
				}
			}
		});
	}
	
	/**
	 * Reapplies the preferred widths by column position; this is needed after anything that makes
	 * JTable rebuild its columns, as selectAll and unselectAll do.
	 */
	private void setOperTableColumnSize()
	{
		for(int i=0; i<operTableModel.getColumnCount(); i++)
		{
			jOperTable.getColumnModel().getColumn(i).setPreferredWidth(columnWidthOfOperTable[i]);
			jOperTable.getColumnModel().getColumn(i).setResizable(true);
		}
	}

	/**
	 * Reloads the phase times from Configuration and writes one "start -- end" line per phase;
	 * when either array is null the area stays empty. Ends are read at each start's index, so
	 * phaseend needs at least as many entries as phasestart.
	 */
	public void updateGUITradingPhase()
	{
		phasestart = Configuration.getInstance().getPhaseStartUI();
		phaseend = Configuration.getInstance().getPhaseEndUI();
		
		jLabelTradingPhase.setText("");
		if(phasestart==null || phaseend==null)return;
		for(int i = 0; i < phasestart.length; i++){
			jLabelTradingPhase.append(getTime(phasestart[i])+" -- "+getTime(phaseend[i])+"\n");
		}
	}
		
	/**
	 * Left-pads the number with zeros to nine digits and reads the first six as hours, minutes and
	 * seconds. For example 93000000 becomes "093000000" and shows as 09:30:00, with the last three
	 * digits dropped; a value that already has nine or more digits is not padded.
	 */
	private String getTime(int time)
	{
		String sTmp = ""+time;
		for(int i = sTmp.length(); i <= 8; i++)
		{
			sTmp = "0"+sTmp;
		}
		
		return sTmp.substring(0, 2)+":"+sTmp.substring(2, 4)+":"+sTmp.substring(4, 6);		
	}
	
	/**
	 * Shows local time while the trading phase is GTSNOTAVAILABLE; otherwise it shows the trade
	 * date with the host time and reports the local clock's offset once that exceeds ten minutes.
	 */
	public void updateGUITime()
	{
		if(ScheduleUtils.getTradingPhase()==ScheduleUtils.GTSNOTAVAILABLE)
		{
			jLabelCurrTime.setText("本地时间：");
			lblTime.setText(sdf.format(new Date()));
		}else
		{
			jLabelCurrTime.setText("交易系统时间：");
			lblTime.setText(InqCommonRef.getInstance().getFormattedTradeDate() + " "
					+ ScheduleUtils.getHostTimeDesc());
			
			long gap = Configuration.getInstance().getTimeGap();
			if(gap == 0)
			{
				lblSseRel.setText(releaseInfo);
			}else
			{
				// The gap is in milliseconds; it is cut to whole minutes and split into days,
				// hours and minutes, leaving out zero parts. For example 5,400,000 gives 90
				// minutes, shown as 1 hour and 30 minutes; a positive gap reads as the local clock
				// being behind the host, a negative one as ahead.
				long res = (Math.abs(gap)/1000)/60;
				if(res>10){
					long days = res/1440;
					res = res%1440;
					long hours = res/60;
					long minutes = res%60;
					String msg = "本机比交易主机时间"+(gap>0?"慢":"快")+(days>0?(""+days)+"天":"")
							+(hours>0?(""+hours)+"小时":"")
							+(minutes>0?(""+minutes)+"分钟":"");
					lblSseRel.setText(msg);
				}else{
					lblSseRel.setText(releaseInfo);
				}
			}
		}
	}
	
	/**
	 * Shows the phase name, colouring the three closed-market names red and the open one blue; any
	 * other text keeps whatever colour was set last.
	 */
	public void updateGUIPhaseDesc(String str)
	{
		lblTrdPhase.setText(str);
		if("开市前".equals(str))
		{
			lblTrdPhase.setForeground(Color.RED);
		} else if("休市".equals(str)) 
		{
			lblTrdPhase.setForeground(Color.RED);
		} else if("闭市".equals(str))
		{
			lblTrdPhase.setForeground(Color.RED);
		} else if("开市".equals(str))
		{
			lblTrdPhase.setForeground(Color.BLUE);
		}
	}
	
	/**
	 * Shows an engine notice in red in the hint label with its time in parentheses. Null or blank
	 * texts are ignored, and so is a text equal to the last accepted notice, so a notice that
	 * repeats is shown again only if a different one came in between.
	 */
	private void updateBeNotice(EventInfo event)
	{
		String newBeMsg = event.getInfo(); 
		if( newBeMsg==null)
			return;
		if( beMsgEvent != null )
		{
			if( newBeMsg.equals(beMsgEvent.getInfo()) )		//避免重复提示
				return;
		}
		String msg=newBeMsg.trim();
		if(msg.length() == 0)return;
		beMsgEvent = event;
		String time = event.getTime();
		jLabelGuideLine_detail.setForeground(Color.RED);
		this.notice = msg + "（" + time +"）";
		jLabelGuideLine_detail.setText(notice);
		hasBeMsg = true;
	}
	
	public String getNotice()
	{
		return this.notice;
	}
	
	private void sendEvent(EventInfo eventInfo)
	{
		String [] data = {"", "", "", "", ""};
		
		data[INFO_COL_TIME] = eventInfo.getTime();
		String operator = eventInfo.getOperator();
		if(operator.length() != 11){
			data[INFO_COL_OPER] = "";
			data[INFO_COL_PBU] = "";
		}else{
			data[INFO_COL_OPER] = operator.substring(5);
			data[INFO_COL_PBU] = operator.substring(0, 5);			
		}
		data[INFO_COL_CODE] = eventInfo.getErrorCodeStr();
		data[INFO_COL_DESC] = eventInfo.getInfo();
		
		log.info(operator + " " + eventInfo.getInfo());
		
		synchronized(eventList)
		{
			// An event enters the visible table if the error-only box is clear or its type is not
			// 'M', and if its operator id starts with the chosen PBU or ALL_PBU is chosen. For
			// example, with the box ticked an 'M' event never appears here, but it is still stored
			// below.
			if((!jCbxOnlyDetailInfo.isSelected() || eventInfo.getType() != 'M')
					&& (eventInfo.getOperator().startsWith((String)jComboBoxPBU.getSelectedItem()) 
							|| jComboBoxPBU.getSelectedItem().equals(ALL_PBU)))
			{
				sysInfoTableModel.addRow(eventInfo);				
			}
			// Stored whatever the filter says, so that a later filter change can show it; each
			// call drops at most one oldest entry once the list exceeds getMessageSize().
			eventList.add(eventInfo);
			if(eventList.size() > Configuration.getInstance().getMessageSize())
			{
				eventList.remove(0);
			}
		}
				
		// Events carrying a short text also update that operator's "current work" cell through
		// updateUI(FLD_WORK), which maps to COL_WORK in updateGUIOperInfo(Operator, int).
		if( eventInfo.getShortInfo()!=null ){
			Operator oper = LegacyEngine.getInstance().getOperBySesId(operator);
			oper.getOperInfo().setWork(eventInfo.getShortInfo());
			oper.updateUI(FLD_WORK);
		}
	}

	/**
	 * Adds one row per engine operator in getOpers() order, numbered from 1. A PBU that appears
	 * twice raises DuplicationException, which makes getInstance end the program; each operator's
	 * configured local IPs are checked against the machine's while its row is built.
	 */
	private void initOperatorInfoList() throws ConfigurationException, DuplicationException
	{	
		List<String> uList=new ArrayList<String>();
		
		Object[] dispData   = null;  
		Operator[] opers = LegacyEngine.getInstance().getOpers();
		String[] localIPs = EZOES.getAllLocalIPs();
		int index = 1;
		for(Operator oper : opers)
		{
			if(uList.contains(oper.getUserInfo().getPbu())) {
			    throw new DuplicationException("PBU");
			}
			
			uList.add(oper.getUserInfo().getPbu());
			
			// Values follow the COL_ constants; the check box starts unticked and the icon cell
			// stays empty until the first icon update.
			dispData = new Object[TOTAL_COL_SIZE];
			dispData[COL_SEQ] = index+"";
			dispData[COL_CHK] = new Boolean(false);
			dispData[COL_PBU] = oper.getOperInfo().getPbu();
			dispData[COL_OPER] = oper.getOperInfo().getOperator();
			dispData[COL_ICON] = new ImageIcon();
			dispData[COL_STATE] = oper.getOperInfo().getStateDesc();
			dispData[COL_CSIP] = oper.getOperInfo().getCsip();
			dispData[COL_LOCALIP] = oper.getOperInfo().getLocalip();
			dispData[COL_WORK] = oper.getOperInfo().getWork();
			dispData[COL_SENT] = oper.getOperInfo().getOrderCount();
			dispData[COL_RESPONSE] = oper.getOperInfo().getConfirmCount();
			dispData[COL_TRADE] = oper.getOperInfo().getTradeCount();
			dispData[COL_CAPABILITY] = oper.getOperInfo().getCapability();
			dispData[COL_MAXREC] = oper.getOperInfo().getMaxRecNum();
			checkLocalIPs(oper.getSessionId(), oper.getUserInfo().getLinkPairLst(), localIPs);
			operTableModel.addRow(dispData);
			index++;
		}
	}
	
	/**
	 * Logs a warning for each link pair whose local IP matches none of the machine's addresses,
	 * ignoring case. Pairs are numbered from 1 in the message, so a bad second pair is reported as
	 * LocalIP2; with no local addresses at all, the inner loop never runs and nothing is logged.
	 */
	private void checkLocalIPs(String sessionId, ArrayList<LinkPair> pairs, String[] localIPs){
		int j = 0;
		for(LinkPair pair : pairs)
		{
			String ip = pair.getLocalIP();
			
			for(int i=0; i<localIPs.length; i++)
			{
				String local = localIPs[i];
				if(ip.equalsIgnoreCase(local))
				{
					break;
				}
				
				// Reached only when every address before the last has failed to match, since a
				// match leaves the loop first.
				if(i==(localIPs.length-1))
				{
					VSLogger.writeLocalLog(VSLogger.VS_LOGGER_WARN, "LocalIP" + (j+1) + "（" + ip + "）配置错误", null, sessionId);
				}
			}
			j++;
		}
	}

	/**
	 * A right click selects the row under the pointer, sets the popup items for that operator's
	 * state and warning level and opens the popup; a row without an operator gets no popup. A
	 * double click toggles the check box of the selected row.
	 */
	public void jOperTable_mouseAction(MouseEvent e)
	{
		if((e.getModifiers() & InputEvent.BUTTON3_MASK) == InputEvent.BUTTON3_MASK)
		{
			Point p = e.getPoint();
			int row = jOperTable.rowAtPoint(p);
			int column = jOperTable.columnAtPoint(p);
			Operator oper = LegacyEngine.getInstance().getOperByIndex(row);
			if(oper != null)
			{
				jOperTable.changeSelection(row, column, false, false);
				setMenuItemState(oper.getOperInfo().getState(), oper.getWarningLevel());
				jOperPopupMenu.show(jOperTable, e.getX(), e.getY());
			}
		}
		if(e.getClickCount() == 2)
		{
			int n = jOperTable.getSelectedRow();
			Boolean value = (Boolean)jOperTable.getValueAt(n, COL_CHK);
			value = !value;
			jOperTable.setValueAt(value, n, COL_CHK);
		}
	}
	
	/**
	 * Opens the message popup on a right press over a row that has an operator id; a press below
	 * the last row (row -1) or on an event without an operator does nothing.
	 */
	public void jSysInfoTable_mousePressed(MouseEvent e)
	{
		if((e.getModifiers() & InputEvent.BUTTON3_MASK) == InputEvent.BUTTON3_MASK)
		{
			Point p = e.getPoint();
			int row = jSysInfoTable.rowAtPoint(p);
			int column = jSysInfoTable.columnAtPoint(p);
			String oper = row < 0 ? null : sysInfoTableModel.getRow(row).getOperator();
			if(oper == null)return ;
			jSysInfoTable.changeSelection(row, column, false, false);
			jSysInfoPopupMenu.show(jSysInfoTable, e.getX(), e.getY());
		}
	}
	
	/**
	 * Enables popup items by run state: start only when stopped, stop and password change only
	 * when running, and neither while initializing, logging in or logging out. The detail and
	 * parameter items are enabled when stopped and otherwise keep their previous state, since
	 * nothing here disables them; clearing a warning is offered only at red.
	 */
	private void setMenuItemState(int state, int warningLevel)
	{
		switch(state)
		{
		case OperatorInfo.STATUS_STOP:
			this.jMenuItemStart.setEnabled(true);
			this.jMenuItemStop.setEnabled(false);
			this.jMenuItemChgPW.setEnabled(false);
			this.jMenuItemShowDetail.setEnabled(true);
			this.jMenuItemSysCfg.setEnabled(true);
			break;
		case OperatorInfo.STATUS_INITIALIZING:
		case OperatorInfo.STATUS_LOGOUTTING:
		case OperatorInfo.STATUS_LOGINING:
			this.jMenuItemStart.setEnabled(false);
			this.jMenuItemStop.setEnabled(false);
			this.jMenuItemChgPW.setEnabled(false);
			break;
		case OperatorInfo.STATUS_RUNNING:
			this.jMenuItemStart.setEnabled(false);
			this.jMenuItemStop.setEnabled(true);
			this.jMenuItemChgPW.setEnabled(true);
			break;
		default:
			break;
		}
		
		switch(warningLevel)
		{
		case WARNING_LEVEL_UNKNOWN:
		case WARNING_LEVEL_GREEN:
		case WARNING_LEVEL_YELLOW:
			this.jMenuItemCancelWarning.setEnabled(false);
			break;
		case WARNING_LEVEL_RED:
			this.jMenuItemCancelWarning.setEnabled(true);
			break;
		default:
			break;
		}
	}
	
	//查看详细
	public void jMenuItemShowDetail_actionPerformed(ActionEvent e)
	{
		// Loads the selected operator and the shared eventList into the detail dialog; with no
		// selection, or no operator at that index, nothing happens.
		int n = jOperTable.getSelectedRow();
		Operator operator=LegacyEngine.getInstance().getOperByIndex(n);
		if(operator==null)	return;
		
		operDetailDlg.transferData(operator, eventList);
		operDetailDlg.setVisible(true);
	}
	
	//修改口令
	public void jMenuItemChangePW_actionPerformed(ActionEvent e)
	{
		// Opens the password dialog for the selected operator; the popup enables this item only
		// while the operator is running.
		int n = jOperTable.getSelectedRow();
		Operator operator=LegacyEngine.getInstance().getOperByIndex(n);
		if(operator==null) return; 
		
		pwDlg.transferData(operator);
		pwDlg.setVisible(true);
	}
	
	//系统参数维护
	public void jMenuItemCfgPara_actionPerformed(ActionEvent e)
	{
		// Opens the parameter dialog for the selected operator, loaded through transferData.
		int n = jOperTable.getSelectedRow();
		Operator operator=LegacyEngine.getInstance().getOperByIndex(n);
		if(operator==null)return;
		
		cfgDlg.transferData(operator);
		cfgDlg.setVisible(true);
	}
	
	//查看系统信息
	public void jMenuItemShowSysInfo_actionPerformed(ActionEvent e)
	{
		// Column -1 is passed to the model's getValueAt and the result is used as the row's whole
		// EventInfo; its operator id selects the log that UIUtil.openVSLog opens, and an
		// IOException is only logged.
		int n = jSysInfoTable.getSelectedRow();
		EventInfo ei = (EventInfo)sysInfoTableModel.getValueAt(n, -1);
		if(ei == null)return ;
		String oper=ei.getOperator();
		if(oper == null) return;
		
		try {
		    UIUtil.openVSLog(oper);
		} catch (IOException ex) {
		    log.error("", ex);
		}
	}
	
	//启动
	public void jMenuItemStart_actionPerformed(ActionEvent e) {
		// Starting one operator shows a modal LogonDlg where the user confirms; batchLogin uses
		// the same dialog without showing it.
		int n = jOperTable.getSelectedRow();
		Operator operator = LegacyEngine.getInstance().getOperByIndex(n);

		if (operator == null) {
			return;
		}
		LogonDlg logonDlg = new LogonDlg(this, "启动", true);
		logonDlg.transferData(operator);
		logonDlg.setVisible(true);
	}

	
	//停止
	public void jMenuItemStop_actionPerformed()
	{
		// Asks for confirmation, naming the PBU and operator code, then logs out on a new thread
		// named after the session id, so the event thread is not held while logoutByUserAction
		// runs.
		int n = jOperTable.getSelectedRow();
		final Operator operator=LegacyEngine.getInstance().getOperByIndex(n);
		if(operator==null)return;
		
		OperatorInfo operInfo=operator.getOperInfo();
		String oper=operInfo.getOperator();
		String pbu=operInfo.getPbu();
		
		String warning="确认要停止操作员：" +pbu+oper+ "的运行吗？";
		int result = JOptionPane.showConfirmDialog(this, warning, "确认",  JOptionPane.YES_NO_OPTION);
		
		if(result==JOptionPane.YES_OPTION)
		{
			Thread t = new Thread(new Runnable()
			{
				public void run()
				{
					operator.logoutByUserAction();
				}
			}, operator.getSessionId() + "-LOGOUT");
			
			t.start();
		}
	}

	//取消红灯警示
	public void jMenuItemCancelWarning_actionPerformed()
	{
		int n=jOperTable.getSelectedRow();
		Operator operator = LegacyEngine.getInstance().getOperByIndex(n);
		if(operator==null)
			return;
		
		// Only the red level is cleared, back to 0. updateUI(FLD_ICON) redraws the icon, which also
		// recomputes the overall level and watermark.
		if(operator.getWarningLevel()==WARNING_LEVEL_RED)
		{
    		operator.setWarningLevel(WARNING_LEVEL_UNKNOWN);
    		operator.updateUI(FLD_ICON);
		}
	}

	/**
	 * Only a double click opens the message box, and only once a notice has arrived;
	 * UIUtil.splitLineForMsgBox breaks the label text into lines first.
	 */
	public void jLabelGuideLine_detail_actionPerformed(MouseEvent me){
		if(me.getClickCount() == 2 && hasBeMsg){
			JOptionPane.showConfirmDialog(this, UIUtil.splitLineForMsgBox(jLabelGuideLine_detail.getText()), "公告", JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE);
		}
	}
	
	private void showEzCfg()
	{
		ezCfgDlg.transferData();
		ezCfgDlg.setVisible(true);
	}
	
	/**
	 * Uses a stronger warning when any operator is not stopped. On yes, it logs a forced-close
	 * line for each such operator, releases VSLogger and exits with EXIT_SUCCESS; answering no or
	 * closing the prompt leaves everything running.
	 */
	protected void exitConfirmation()
	{
		String warningMessage="确认要退出系统吗？";
		Operator[] opers=LegacyEngine.getInstance().getOpers();
		for (Operator oper:opers)
		{
			OperatorInfo operInfo=oper.getOperInfo();
			if(operInfo.getState()!=OperatorInfo.STATUS_STOP)
			{
				warningMessage="当前存在操作员没有注销，是否强制关闭？";
				break;
			}
		}
		
		int result = JOptionPane.showConfirmDialog(this, warningMessage, "确认",  JOptionPane.YES_NO_OPTION);
		
		// Every operator not in state 1 is logged as force-closed
		// before the logger is released and the process exits.
		if(result==JOptionPane.YES_OPTION)
		{
			for(Operator oper:LegacyEngine.getInstance().getOpers())
			{
				if(oper.getOperInfo().getState()!=OperatorInfo.STATUS_STOP)
				{
					VSLogger.writeInfoLog(VSLogger.VS_LOGGER_INFO, "强制关闭", null, oper.getSessionId());
				}
			}
			
			VSLogger.release();
			
			log.info("OES closed normally");
			System.exit(TechConstant.EXIT_SUCCESS);
		}
	}
	
	/**
	 * Dispatches engine events by type: 'B' notices, 'G' record gaps and 'U' phase reloads; every
	 * other type goes to the message table and the detail dialog.
	 */
	public void onEvent(EventInfo event)
	{
		switch(event.getType())
		{
		case 'B':
			updateBeNotice(event);
			break;
		case 'G':
    		{
    			// Each operator's gap is written to the log once per distinct description: the
    			// last one is kept in gapRecMap and a repeat is skipped. The alarm dialog, when
    			// getOrdGapAlarm enables it, is shown on every gap event even if the description
    			// repeats.
    			String tmp = gapRecMap.get(event.getOperator()); 
    			if((tmp == null) || !tmp.equals(event.getInfo()))
    			{
    				String msg = "缺少记录" + event.getInfo() + "，请确保rec_num连续递增";
    				VSLogger.writeLocalLog(VSLogger.VS_LOGGER_INFO, msg, null, event.getOperator());
    				gapRecMap.put(event.getOperator(), event.getInfo());
    			}
    			
    			if(Configuration.getInstance().getOrdGapAlarm())
    			{
        			String msg = "交易员[" + event.getOperator() + "]: 缺少记录" + event.getInfo() + "，请确保rec_num连续递增后关闭本对话框！";
					showGapDialog(event.getOperator(), msg);
    			}
    			
    		}
    		break;
		case 'U':
			updateGUITradingPhase();
			break;
		default:
			sendEvent(event);
			operDetailDlg.onEvent(event);
			break;
		}
	}
	
	/**
	 * Reuses one non-modal dialog per session id; new text replaces the old, and only a hidden
	 * dialog is re-centred and shown, so an open one just updates in place.
	 */
	private void showGapDialog(String sessionId, String msg)
	{
		AlarmDialog dialog = null;
		if(gapDialogMap.containsKey(sessionId))
		{
			dialog = gapDialogMap.get(sessionId);
		} else
		{
			dialog = new AlarmDialog(this);
			gapDialogMap.put(sessionId, dialog);
		}
		dialog.display(msg);
		if(!dialog.isVisible())
		{
			dialog.center();
			dialog.setVisible(true);
		}
	}
	
	/**
	 * Clamps the window to its minimum size on each resize, width and height separately; for
	 * example 500 by 300 becomes 600 by 300 and then 600 by 400.
	 */
	public void componentResized(ComponentEvent e)
	{
		Dimension dim = e.getComponent().getSize();
		Dimension minSize = this.getMinimumSize();
		if(dim.width<minSize.width)
		{
			dim.width = minSize.width;
			this.setSize(dim);
		}
		
		if(dim.height<minSize.height)
		{
			dim.height = minSize.height;
			this.setSize(dim);
		}
	}

	public void componentMoved(ComponentEvent e) {}

	public void componentShown(ComponentEvent e) {}

	public void componentHidden(ComponentEvent e) {}
	
	public JTable getSysInfoTable()
	{
		return jSysInfoTable;
	}
	
	/**
	 * Draws message rows whose values are EventInfo objects: the operator cell shows the id from
	 * its sixth character and the PBU cell its first five characters. Unselected rows get a pale
	 * yellow background while ScheduleUtils.timeout does not report the event's time as past
	 * getSysTableRepaintInterval, and a red, blue or black foreground for types 'H', 'L' and 'M'.
	 */
	static class SysInfoTableRenderer extends DefaultTableCellRenderer
	{
		private static final long serialVersionUID = 3285037772661815699L;
		Font fontPlain = getFont().deriveFont(Font.PLAIN);
		Font fontBold = getFont().deriveFont(Font.BOLD);
		
		public Component getTableCellRendererComponent(
				JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) 
		{
			// The super call applies the selection colours and default text; the code below
			// overrides them only as needed, and colours only for unselected rows.
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

			if(value instanceof EventInfo) 
			{
				EventInfo eventinfo = (EventInfo)value;

				if(!isSelected)
				{
					boolean alert = !ScheduleUtils.timeout(eventinfo.getDate().getTime(),
							Configuration.getInstance().getSysTableRepaintInterval());
					if(alert)
					{
						setBackground(new Color(255, 255, 200));
					}else
					{
						setBackground(table.getBackground());
					}
				}
				
				switch(column)
				{
				case INFO_COL_TIME:
					setValue(eventinfo.getTime());
					break;
				case INFO_COL_OPER:
					setValue(eventinfo.getOperator().substring(5));
					break;
				case INFO_COL_PBU:
					setValue(eventinfo.getOperator().substring(0, 5));
					break;
				case INFO_COL_CODE:
					setValue(eventinfo.getErrorCodeStr());
					break;
				case INFO_COL_DESC:
					setValue(eventinfo.getInfo());
					break;
				}
				
				if(!isSelected)
				{
					switch(eventinfo.getType())
					{
					case 'H':
						setForeground(Color.RED);
						break;
					case 'L':
						setForeground(Color.BLUE);
						break;
					case 'M':
						setForeground(Color.BLACK);
						break;
					}
				}
				
			} 
			
			return this;
		}
	}
	
	/**
	 * Draws operator cells with the counters and the rate column right-aligned and the rest
	 * left-aligned. Unselected cells use bold blue for the running state text, bold red for the
	 * stopped one, bold black for the PBU, and plain black for ordinary columns.
	 */
	class OperTableRenderer extends DefaultTableCellRenderer
	{
		private static final long serialVersionUID = 3680961603809129340L;
		Font fontPlain = getFont().deriveFont(Font.PLAIN);
		Font fontBold = getFont().deriveFont(Font.BOLD);
		
		public Component getTableCellRendererComponent(
				JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) 
		{
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			
			// Alignment is set on every call because one renderer component is reused for all
			// cells and would otherwise keep the alignment of the last cell drawn.
			if((column!=COL_SENT) && (column!=COL_RESPONSE)
					&& (column!=COL_TRADE) && (column!=COL_CAPABILITY)
					&& (column!=COL_MAXREC))
			{
				this.setHorizontalAlignment(SwingConstants.LEFT);
			}else
			{
				this.setHorizontalAlignment(SwingConstants.RIGHT);
			}
			
			// Selected cells keep the selection colours and the table font set by the super call.
			if(isSelected)return this;
			
			if(column==COL_STATE)
			{
				// The state column holds the String from getStateDesc, compared here with the
				// names that OperatorInfo.getStateStr gives for running and stopped.
				String strVal = (String)value;
				if(strVal.equals(OperatorInfo.getStateStr(OperatorInfo.STATUS_RUNNING)))
				{
					setFont(fontBold);
					setForeground(Color.BLUE);
				}
				else if(strVal.equals(OperatorInfo.getStateStr(OperatorInfo.STATUS_STOP)))
				{
					setFont(fontBold);
					setForeground(Color.RED);
				}
			}else if(column==COL_PBU)
			{
				setFont(fontBold);
				setForeground(Color.BLACK);
			}
			else
			{
				setFont(fontPlain);
				setForeground(Color.BLACK);
			}
			
			return this;
		}
	}
	
	/**
	 * Non-modal warning dialog owned by the main frame; closing only hides it, so showGapDialog
	 * can reuse it.
	 */
	class AlarmDialog extends JDialog 
	{
		private static final long serialVersionUID = 1L;
		JLabel msgLbl = new JLabel();
				
		public AlarmDialog(JFrame frame)
		{
			super(frame, "警告", false);
			setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
			JPanel panel = new JPanel();
			panel.setLayout(new GridBagLayout());
			panel.add(msgLbl, new GridBagConstraints(1, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
					new Insets(5, 5, 5, 5), 5, 5));
			this.setContentPane(panel);
			this.pack();
			this.setResizable(false);
		}
		
		public void display(String msg)
		{
			msgLbl.setText(msg);
		}
		
		public void center()
		{
			// Width is at least 340 and grows to the text width plus 20; e.g. text 500 pixels wide
			// gives a dialog 520 wide. The dialog is 80 high, centred horizontally on the owner,
			// with its top 40 pixels above the owner's centre.
			int width = 340; // minimum size
			int w = msgLbl.getFontMetrics(msgLbl.getFont()).stringWidth(msgLbl.getText());
			if(w>(width-20)) // 20: gap between label and this dialog 
			{
				width = w + 20;
			}
			double x = getOwner().getBounds().getCenterX()-(width/2);
			double y = getOwner().getBounds().getCenterY()-40;
			setBounds((int)x, (int)y, width, 80);
		}
	}
	
	private void batchLogin() 
	{
		// Collects the ticked rows and lists their PBUs comma-separated for one confirmation, then
		// starts each stopped operator through a LogonDlg that is loaded and processed without
		// being shown. Operators in any other state are skipped with an info log, and if nothing
		// is ticked no prompt appears.
		List<Operator> targetOper = new ArrayList<Operator>();
		String operNameList = "";
		for(Operator oper : LegacyEngine.getInstance().getOpers())
		{	
			Boolean checked = ((Boolean)jOperTable.getValueAt(oper.getIndex(), COL_CHK)).booleanValue();
			if(checked.booleanValue() == true){
				if(operNameList.equals("")){
					operNameList += oper.getUserInfo().getPbu(); 
				}else{
					operNameList += ", "+oper.getUserInfo().getPbu();
				}
				targetOper.add(oper);
			}
		}
		if(operNameList == "")return ;
		
		int result = JOptionPane.showConfirmDialog(MainOperationDlg.getInstance(), "确认要启动以下PBU么？\n" + operNameList, "启动确认", JOptionPane.YES_NO_OPTION);			
		if(result == JOptionPane.YES_OPTION)
		{
			for(int i=0; i< targetOper.size(); i++){
				final Operator operator = targetOper.get(i);
				if(operator.getOperInfo().getState() != OperatorInfo.STATUS_STOP){
					String info = OperatorInfo.getStateStr(operator.getOperInfo().getState());
					info = "处于" + info + "状态, 无法进行启动操作";
					VSLogger.writeInfoLog(VSLogger.VS_LOGGER_INFO, info, null, operator.getSessionId());
				}else{
					LogonDlg logonDlg = new LogonDlg(this, "启动", true);
					logonDlg.transferData(operator);
					logonDlg.processLogon();
				}
			}
		}
	}
	
	private void batchLogout()
	{
		// Same selection and confirmation as batchLogin, but only running operators are logged
		// out, one after another on the calling thread; the rest get an info log naming their
		// state.
		List<Operator> targetOper = new ArrayList<Operator>();
		String operNameList = "";
		for(Operator oper : LegacyEngine.getInstance().getOpers())
		{	
			Boolean checked = ((Boolean)jOperTable.getValueAt(oper.getIndex(), COL_CHK)).booleanValue();
			if(checked.booleanValue() == true){
				if(operNameList.equals("")){
					operNameList += oper.getUserInfo().getPbu(); 
				}else{
					operNameList += ", "+oper.getUserInfo().getPbu();
				}
				targetOper.add(oper);
			}
		}
		
		if(operNameList == "") return;
		
		int result = JOptionPane.showConfirmDialog(MainOperationDlg.getInstance(), "确认要停止以下PBU么？\n" + operNameList, "停止确认", JOptionPane.YES_NO_OPTION);
		if (result == JOptionPane.YES_OPTION) 
		{
			for(int i=0; i< targetOper.size(); i++)
			{	
				final Operator operator = targetOper.get(i);
				if(operator.getOperInfo().getState()!=OperatorInfo.STATUS_RUNNING)
				{
	                String info = OperatorInfo.getStateStr(operator.getOperInfo().getState());
	                info="处于" + info + "状态, 无法进行停止操作";
	                VSLogger.writeInfoLog(VSLogger.VS_LOGGER_INFO, info, null, operator.getSessionId());
				}else
				{
					operator.logoutByUserAction();
				}
			}
		}
	}
	
	private void selectAll()
	{

		// fireTableStructureChanged makes JTable rebuild its columns, which loses the widths and
		// the row selection, so the widths are reapplied and the row selected before is selected
		// again.
		int rowNumber = jOperTable.getSelectedRow();
		
		operTableModel.fireTableStructureChanged();
		setOperTableColumnSize();
		for(Operator oper : LegacyEngine.getInstance().getOpers())
		{	
			jOperTable.setValueAt(Boolean.valueOf(true), oper.getIndex(), COL_CHK);
		}
		
		if(rowNumber > -1){
			jOperTable.addRowSelectionInterval(rowNumber, rowNumber);
		}
	}
	
	public void unselectAll()
	{
		// Same steps as selectAll, but every check box is cleared.
		int rowNumber = jOperTable.getSelectedRow();
		
		operTableModel.fireTableStructureChanged();
		setOperTableColumnSize();
		for(Operator oper : LegacyEngine.getInstance().getOpers())
		{	
			jOperTable.setValueAt(Boolean.valueOf(false), oper.getIndex(), COL_CHK);
		}

		if(rowNumber > -1){
			jOperTable.addRowSelectionInterval(rowNumber, rowNumber);
		}
	}
	
	/**
	 * Ticks the rows whose PBU is in pbus without clearing any others; an empty set changes
	 * nothing.
	 */
	public void selectTrdOper(Set<String> pbus){
		if(pbus.isEmpty())	return;
		for(Operator oper : LegacyEngine.getInstance().getOpers())
		{	
			if(pbus.contains(oper.getOperInfo().getPbu()))
				jOperTable.setValueAt(Boolean.valueOf(true), oper.getIndex(), COL_CHK);
		}
	}
	
	/**
	 * Runs batchLogin on a thread named BATCHLOGIN, so the menu action returns at once while the
	 * confirmation and logons proceed.
	 */
	public void threadBatchLogin(){  
		new Thread(new Runnable() 
		{
			public void run()
			{
				batchLogin();
			}
		}, "BATCHLOGIN").start();
	}

	/**
	 * Runs batchLogout on a thread named BATCHLOGOUT, so the menu action returns at once.
	 */
	protected void threadBatchLogout()
	{  
			new Thread(new Runnable() 
			{
				public void run()
				{
					batchLogout();
				}
			}, "BATCHLOGOUT").start();
	}
	
	/**
	 * Adds an internal frame to the layered pane at the popup layer, above the frame's normal
	 * content.
	 */
	public void addInternalFrame(JInternalFrame frame)
	{
		this.getLayeredPane().add(frame, JLayeredPane.POPUP_LAYER);
	}
	
	//打开EzOES配置参数界面
	private void openConfigFile() {
        // Needs the configured application file to exist. After confirmation it launches that
        // application through cmd /c with the share type as its argument and exits this program;
        // if the launch throws, the error is logged and shown and the program keeps running.
        Configuration cfg = Configuration.getInstance();
        File appFile = new File(cfg.getConfigApp());
        
        if (!appFile.exists() || !appFile.isFile()) {
            String msg = "未安装EzOES配置应用程序" + cfg.getConfigApp();
            log.error(msg);
            JOptionPane.showMessageDialog(instance, msg, "错误", JOptionPane.ERROR_MESSAGE);
            return;
        }
		
		String warningMessage="打开配置文件之前需先退出本程序，请确认！";
		Operator[] opers=LegacyEngine.getInstance().getOpers();
		for (Operator oper:opers)
		{
			OperatorInfo operInfo=oper.getOperInfo();
			if(operInfo.getState()!=OperatorInfo.STATUS_STOP)
			{
				warningMessage="当前存在未注销的操作员，是否强制关闭？";
				break;
			}
		}
		int result = JOptionPane.showConfirmDialog(this, warningMessage, "确认",  JOptionPane.YES_NO_OPTION);
		if (result != JOptionPane.YES_OPTION) {
		    return;
		}
	
        String exec = "cmd /c " + cfg.getConfigApp() + " " + cfg.getShareType();
        try { 
            Runtime.getRuntime().exec(exec);
            System.exit(TechConstant.EXIT_SUCCESS);
        } catch(IOException  ex) {
            String msg = "无法启动EzOES配置应用程序" + cfg.getConfigApp() + ": " + ex.getMessage();
            log.error(msg, ex);
            JOptionPane.showMessageDialog(instance, msg, "错误", JOptionPane.ERROR_MESSAGE);
        }
	}
	
}
