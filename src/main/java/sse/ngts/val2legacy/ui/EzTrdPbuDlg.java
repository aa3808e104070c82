/*
 * Lets the user pick a directory of today's trading-seat list files, validates and merges their
 * seat codes, and offers the stopped operators whose seats appear in those files for selection or
 * batch login. The constructor builds the layout and, through transferData, scans the configured
 * directory at once. The scan path resetLblTxtFld, readTrdPbuFile, filterLoginPbu and
 * appendPbuTable rebuilds the trdPbuToLogin set and the HTML report. The select buttons then hand
 * that set to MainOperationDlg. The save button writes the shown directory back to the system
 * configuration.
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
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;
import javax.swing.border.TitledBorder;

import org.apache.log4j.Logger;

import sse.ngts.common.util.ValidityUtil;
import sse.ngts.val2legacy.LegacyEngine;
import sse.ngts.val2legacy.configuration.Configuration;
import sse.ngts.val2legacy.configuration.SystemConfiguration;
import sse.ngts.val2legacy.data.bean.OperatorInfo;
import sse.ngts.val2legacy.session.Operator;

/**
 * Dlg For File Config
 */
public class EzTrdPbuDlg extends JDialog {
	private static final long serialVersionUID = -8024332997882193057L;

	private static Logger log = Logger.getLogger(EzTrdPbuDlg.class);

	private static final String TRDPBU_DLG_TITLE = "当日交易席位";

	/**
	 * Whole first line must be PBUCounts=<digits>, optionally padded with whitespace; group 1
	 * holds the declared seat count.
	 */
	private static final Pattern fstLinePrefix = Pattern.compile("\\s*PBUCounts=(\\d+)\\s*");
	/**
	 * Used with matches(), so a seat line must be exactly five non-whitespace characters; a blank
	 * line fails.
	 */
	private static final Pattern pbuC5Check = Pattern.compile("\\S{5}");

	private JLabel jLabelTrdPbuDir = new JLabel();
	private JTextField jTextFieldTrdPbuPath = new JTextField();
	private JButton jButtonOpen = new JButton();
	private JButton jButtonSave = new JButton();

	private JTextPane jTxtPneInfo = new JTextPane();
	private JScrollPane jScrollPaneInfo = new JScrollPane(jTxtPneInfo);

	private JLabel jLabelSaveStatus = new JLabel();
	private JPanel jPanelFileCfg = new JPanel();

	private JButton jButtonSel = new JButton();// 只选中
	private JButton jButtonSelLogin = new JButton();// 选中后自动登录

	private JPanel jPanelBtn = new JPanel();

	/**
	 * Seats to act on: PBUs of stopped operators that also appear in today's accepted files.
	 * Insertion order follows the operator array. Only a scan of a valid directory rebuilds it;
	 * the invalid-directory branch leaves it as it was.
	 */
	Set<String> trdPbuToLogin = new LinkedHashSet<String>();

	/**
	 * jbInit runs before pack, so the directory scan and report happen during construction; the
	 * dialog stays hidden until a caller shows it.
	 */
	public EzTrdPbuDlg(Frame owner, String title, boolean modal) {
		super(owner, title, modal);
		this.jbInit();
		this.pack();

		this.setTitle(TRDPBU_DLG_TITLE);
		int width = 600;
		int height = 500;
		this.setSize(width, height);
		this.setResizable(false);
		Dimension de = this.getToolkit().getScreenSize();// 得到屏幕的高、宽
		int sheight = new Double(de.getHeight()).intValue();
		int swidth = new Double(de.getWidth()).intValue();
		// Places the window a third of the free space from the top-left, e.g. a 1920x1080 screen
		// gives x=(1920-600)/3=440, y=(1080-500)/3=193; on a smaller screen the offset is 0.
		int hLocation = (sheight > height) ? ((sheight - height) / 3) : 0;
		int wLocation = (swidth > width) ? ((swidth - width) / 3) : 0;
		this.setLocation(wLocation, hLocation);
		this.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		this.setVisible(false);
	}

	private void jbInit() {
		initComponents();
		transferData();
	}

	private void initComponents() {

		////////////////////////////////////////////////////////////////////////////////////////////////////////
		jLabelTrdPbuDir.setText("选择路径：");

		jTextFieldTrdPbuPath.setPreferredSize(new Dimension(200, 20));
		jTextFieldTrdPbuPath.setEditable(false);

		// 显示信息面板
		jTxtPneInfo.setContentType("text/html");
		jTxtPneInfo.setEditable(false);

		jScrollPaneInfo.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		jScrollPaneInfo.setPreferredSize(new Dimension(500, 300));
		jScrollPaneInfo.setMinimumSize(new Dimension(500, 100));

		// 保存结果
		jLabelSaveStatus.setPreferredSize(new Dimension(100, 20));

		// buttons
		UIUtil.configUIComponent(jButtonOpen, "浏览(O)", 'O', new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				jButtonOpen_actionPerformed(e);
			}
		});
		UIUtil.configUIComponent(jButtonSave, "保存(S)", 'S', new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				jButtonSave_actionPerformed(e);
			}
		});
		UIUtil.configUIComponent(jButtonSel, "选中", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// With nothing to select, the click is ignored, so the main dialog's current
				// selection is not cleared.
				if (trdPbuToLogin.isEmpty()) {
					return;
				}
				jButtonSel_actionPerformed(e);
			}
		});
		UIUtil.configUIComponent(jButtonSelLogin, "选中并启动", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (trdPbuToLogin.isEmpty()) {
					return;
				}
				jButtonSelLogin_actionPerformed(e);
			}
		});

		// formate
		jButtonSel.setPreferredSize(new Dimension(120, 30));
		jButtonSelLogin.setPreferredSize(new Dimension(120, 30));

		jButtonOpen.setToolTipText("浏览并选择路径");
		jButtonSave.setToolTipText("保存该路径至配置文件");
		jButtonSel.setToolTipText("在主界面选中当日交易席位");
		jButtonSelLogin.setToolTipText("在主界面中选中并启动当日交易席位");

		//////////////////////////////////////////////////////////////////////////////////////////////////////////

		TitledBorder trdPbuTitlBdr = new TitledBorder("当日交易席位清单目录");

		jPanelFileCfg.setBorder(trdPbuTitlBdr);

		jPanelFileCfg.setLayout(new GridBagLayout());
		jPanelFileCfg.add(this.jLabelTrdPbuDir,
				new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
		jPanelFileCfg.add(this.jTextFieldTrdPbuPath,
				new GridBagConstraints(1, 0, 2, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
		jPanelFileCfg.add(this.jButtonOpen,
				new GridBagConstraints(3, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
		jPanelFileCfg.add(this.jButtonSave,
				new GridBagConstraints(4, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));

		jPanelFileCfg.add(this.jScrollPaneInfo,
				new GridBagConstraints(0, 1, 5, 2, 1.0, 1.0, GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));

		jPanelFileCfg.add(this.jLabelSaveStatus,
				new GridBagConstraints(0, 3, 5, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));

		//////////////////////////////////////////////////////////////////////////////////////////////////////////
		this.jPanelBtn.setLayout(new GridBagLayout());
		jPanelBtn.add(this.jButtonSel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
		jPanelBtn.add(this.jButtonSelLogin, new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));

		//////////////////////////////////////////////////////////////////////////////////////////////////////////
		this.getContentPane().setLayout(new GridBagLayout());
		this.getContentPane().add(this.jPanelFileCfg,
				new GridBagConstraints(0, 0, 6, 5, 1.0, 1.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
		this.getContentPane().add(this.jPanelBtn,
				new GridBagConstraints(0, 5, 6, 1, 1.0, 1.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));

		//// key listeners
		this.getRootPane().registerKeyboardAction(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		}, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
	}

	/**
	 * Rescans tpDirStr and replaces the report. On an invalid or unreadable directory it shows a
	 * warning and leaves the path field and trdPbuToLogin untouched. The save-status label is
	 * cleared on both paths.
	 */
	private void resetLblTxtFld(String tpDirStr) {
		File dir = ValidityUtil.isValid(tpDirStr) ? new File(tpDirStr) : null;
		if (!(ValidityUtil.isValid(tpDirStr) && dir.isDirectory() && dir.canRead())) {
			String msg = new StringBuilder().append("配置文件【").append(Configuration.getInstance().getSysConfigFile()).append("】 中的项[")
					.append("TrdPbuListFileDir").append("]不存在或不是有效目录： ").append(tpDirStr).toString();

			String msgHtml = "<html><font color='BLUE'>" + msg + "<br>选择一个有效目录并保存。</font></html>";
			jTxtPneInfo.setText(msgHtml);
			log.warn(msg);
		} else {
			// The path field is set only for a usable directory, so Save always stores the last
			// directory that was scanned successfully, or whatever the field already held.
			jTextFieldTrdPbuPath.setText(tpDirStr);
			// Only names of the form trdpbu2oes + today's eight-digit date + three digits + .txt
			// are accepted. Files from other days are ignored.
			File[] trdPbuFileNames = dir.listFiles(new FilenameFilter() {
				// Today's date is fixed once per scan, when this filter instance is created.
				final String yMd = new SimpleDateFormat("yyyyMMdd").format(new Date());
				final Pattern pat = Pattern.compile("trdpbu2oes" + yMd + "\\d{3}\\.txt");

				@Override
				public boolean accept(File dir, String name) {
					return pat.matcher(name).matches();
				}
			});

			StringBuilder sbr = new StringBuilder();
			sbr.append("<html><font color='BLACK'>共 " + trdPbuFileNames.length + " 个交易席位清单文件:<br>");

			// 读文件装pbu清单
			Set<String> trdPbuFileSet = new LinkedHashSet<String>();
			for (File file : trdPbuFileNames) {
				readTrdPbuFile(file, trdPbuFileSet, sbr);
			}

			// 与 配置中的oper 求交
			filterLoginPbu(trdPbuFileSet);

			// view of content
			sbr.append("共包含 " + trdPbuFileSet.size() + " 个当日交易席位，其中当前EzOES配置且未启动的有 " + trdPbuToLogin.size());
			// The seat list table follows only when there is at least one seat to show.
			sbr.append((trdPbuToLogin.size() == 0) ? " 个。" : " 个：<br>");

			appendPbuTable(sbr);
			sbr.append("</font></html>");
			jTxtPneInfo.setText(sbr.toString());
		}
		jLabelSaveStatus.setText(null);
	}

	/**
	 * Appends the current trdPbuToLogin as a blue bulleted HTML list, in the set's order.
	 */
	private void appendPbuTable(StringBuilder sbr) {
		sbr.append("<font color='BLUE'><ul>");
		for (String pbu : trdPbuToLogin) {
			sbr.append("<li>" + pbu + "</li>");
		}
		sbr.append("</ul></font>");
	}

	/**
	 * Adds the seats of f to trdPbuFileSet only if the whole file passes; any failure rejects the
	 * file entirely. Each outcome leaves one status line in sbr via the finally block.
	 */
	private void readTrdPbuFile(File f, Set<String> trdPbuFileSet, StringBuilder sbr) {
		BufferedReader br = null;

		String msg = null;

		try {
			br = new BufferedReader(new FileReader(f));
			String line = br.readLine();
			// 首行
			if (!ValidityUtil.isValid(line)) {
				msg = "文件 " + f.getName() + " 首行为空。";
				log.warn(msg);
				return;// 首行为空
			}
			Matcher match = fstLinePrefix.matcher(line);
			if (!match.matches()) {
				msg = "文件 " + f.getName() + " 首行格式 {PBUCounts=(\\d+)} 未匹配： [" + line + "]，该文件跳过。";
				log.warn(msg);
				return;// 未匹配
			}

			// readlines
			int lnum = Integer.parseInt(match.group(1));
			int cnt = 0;
			Set<String> tempSet = new LinkedHashSet<String>();
			while ((line = br.readLine()) != null) {
				// The first malformed line rejects the whole file, even after valid lines.
				if (false == pbuC5Check.matcher(line).matches()) {// 不合法
					msg = "文件 " + f.getName() + " 中包含不合法交易席位 [" + line + "]，应为5位非空白字符，该文件跳过。";
					log.warn(msg);
					return;
				}
				// Duplicates do not increase cnt, so cnt equals the number of distinct seats.
				cnt += tempSet.add(line.trim()) ? 1 : 0;
			}

			if (cnt != lnum) {
				msg = "文件 " + f.getName() + " 除首行外共有  " + cnt + " 个不重复席位，与首行显示数  " + lnum + " 不符，未导入该文件。";
				log.warn(msg);
				return;
			}
			// Seats are merged only after every check passed, so a rejected file contributes
			// nothing.
			trdPbuFileSet.addAll(tempSet);

			msg = "文件 " + f.getName() + " 中共导入 " + tempSet.size() + " 个 席位。";
			log.info(msg);
		} catch (FileNotFoundException e) {
			msg = "文件 " + f.getName() + " 未找到或无法访问。";
			log.warn(msg);
			return;
		} catch (IOException e) {
			msg = "文件 " + f.getName() + " 读写发生错误。";
			log.warn(msg);
			return;
		} finally {
			// Runs on every return path, success or rejection, so each file adds exactly one line
			// to the report.
			sbr.append(msg);// 每行记录一次 pbu文件读取情况，
			sbr.append("<br>");

			try {
				if (br != null) {
					br.close();
				}
			} catch (IOException e) {
				log.warn(e);
			}
		}
	}

	/**
	 * Rebuilds trdPbuToLogin as the PBUs of stopped operators that also occur in trdPbuFileSet.
	 * e.g. stopped operators with PBUs A, B and file seats B, C leave just B.
	 */
	private void filterLoginPbu(Set<String> trdPbuFileSet) {
		Operator[] operators = LegacyEngine.getInstance().getOpers();
		trdPbuToLogin.clear();
		for (Operator op : operators) {
			// Only operators in the stop state qualify, so seats already running are never offered
			// again.
			if (op.getOperInfo().getState() == OperatorInfo.STATUS_STOP) {
				trdPbuToLogin.add(op.getOperInfo().getPbu());
			}
		}
		// The intersection is taken after collecting, so order follows the operator array, not the
		// files.
		trdPbuToLogin.retainAll(trdPbuFileSet);
	}

	/*
	 * Listener to event
	 */
	public void jButtonOpen_actionPerformed(ActionEvent e) {
		// The chooser opens at the configured directory; cancelling leaves the report and path
		// unchanged.
		JFileChooser chooser = new JFileChooser(SystemConfiguration.getInstance().getTrdPbuListDir());
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		chooser.setAcceptAllFileFilterUsed(false);
		if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			resetLblTxtFld(chooser.getSelectedFile().getAbsolutePath());
		}
	}

	/**
	 * Stores the path field's text in memory and in the configuration, then persists it. The
	 * status label reports success, or failure with details in the log.
	 */
	public void jButtonSave_actionPerformed(ActionEvent e) {
		String dir = jTextFieldTrdPbuPath.getText();

		// The in-memory value is set before saving, so it holds the new directory even if the file
		// write fails.
		SystemConfiguration.getInstance().setTrdPbuListDir(dir);
		SystemConfiguration.getInstance().updateSysTrdPbuDir(dir);

		String msg = "保存 [TrdPbuListFileDir = " + dir + "] 项至配置文件: " + Configuration.getInstance().getSysConfigFile();
		try {
			SystemConfiguration.getInstance().save();
			log.info(msg);
			jLabelSaveStatus.setText("<html><font color='BLUE'>已保存！</font></html>");
		} catch (IOException ie) {
			msg = "保存 [TrdPbuListFileDir = " + dir + "] 项至配置文件  " + Configuration.getInstance().getSysConfigFile() + " 过程中失败。";
			log.warn(msg, ie);
			jLabelSaveStatus.setText("<html><font color='BLUE'>写入配置文件失败，详见日志！</font></html>");
		}
	}

	/**
	 * Clears the main dialog's selection first, so afterwards only the listed seats are selected.
	 */
	public void jButtonSel_actionPerformed(ActionEvent e) {
		MainOperationDlg.getInstance().unselectAll();
		MainOperationDlg.getInstance().selectTrdOper(trdPbuToLogin);
	}

	/**
	 * Selects the seats, starts batch login in the main dialog, then closes this dialog.
	 */
	public void jButtonSelLogin_actionPerformed(ActionEvent e) {
		jButtonSel_actionPerformed(e);
		MainOperationDlg.getInstance().threadBatchLogin();
		dispose();
	}

	/**
	 * Loads the configured directory and scans it; jbInit calls it during construction.
	 */
	public void transferData() {
		String tpDir = SystemConfiguration.getInstance().getTrdPbuListDir();

		resetLblTxtFld(tpDir);
	}
}
