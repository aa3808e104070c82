/*
 * Loads a sectioned text configuration file into an in-memory list of ConfigurationParty blocks,
 * checks the [System] block and the numbered [operN] blocks, and turns the operator blocks into
 * cached UserInfo objects. getInstance builds one shared instance on its first call. The
 * constructor runs load, which splits the file's lines into parties, and then getAllUsers, which
 * parses those parties and caches the result. Any missing file, read error or invalid value during
 * that first build is logged, shown in an alert frame and ends the process. update and
 * updateSysTrdPbuDir change the parties in memory only; save must be called afterwards to write
 * them back to the same file.
 */
package sse.ngts.val2legacy.configuration;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

import sse.ngts.common.util.ValidityUtil;
import sse.ngts.val2legacy.data.bean.LinkPair;
import sse.ngts.val2legacy.data.bean.UserInfo;
import sse.ngts.val2legacy.exception.ConfigurationException;
import sse.ngts.val2legacy.ui.UIUtil;

public class SystemConfiguration {
	private static Logger log = Logger.getLogger(SystemConfiguration.class.getSimpleName());

	private static SystemConfiguration sc = null;

	/**
	 * Synchronized so that concurrent first calls construct only one instance. A failed build
	 * exits the process, so this method never hands out a partly built instance.
	 */
	public static synchronized SystemConfiguration getInstance() {
		if (sc == null) {
			try {
				sc = new SystemConfiguration();
			} catch (FileNotFoundException e) {
				log.fatal("Unable to find the SystemConfiguration file: " + e.getMessage());
				UIUtil.alertNewFrame(e.getMessage());
				System.exit(TechConstant.EXIT_FAILURE);
			} catch (IOException e) {
				log.fatal("Unable to load the SystemConfiguration file: " + e.getMessage());
				UIUtil.alertNewFrame(e.getMessage());
				System.exit(TechConstant.EXIT_FAILURE);
			} catch (ConfigurationException e) {
				log.fatal("Load the SystemConfiguration file failed: " + e.getMessage());
				UIUtil.alertNewFrame(e.getMessage());
				System.exit(TechConstant.EXIT_FAILURE);
			}
		}
		return sc;
	}

	/**
	 * Parties are kept in file order, and index 0 is the unnamed party holding the lines before
	 * the first header. save writes them back in this order, so the file keeps its layout.
	 */
	private List<ConfigurationParty> parties = new ArrayList<ConfigurationParty>();

	/**
	 * Stays null until getAllUsers first succeeds; after that, every call returns this array.
	 */
	private UserInfo[] users = null;
	/**
	 * Set from OperatorCounts in [System]; it is the number of parsed operators that getAllUsers
	 * exposes.
	 */
	private int operatorCounts = 0;
	private static final String DEF_TRDPBU_DIR = "C:\\";
	/**
	 * Falls back to C:\ when TrdPbuListFileDir is absent or fails ValidityUtil.isValid.
	 */
	private String trdPbuListDir = DEF_TRDPBU_DIR;
	private boolean sysTransferBcan = false;

	public static final int DEFALUT_WAN_RETRY = 3;
	public static final int DEFALUT_WAN_TIMEOUT = 10;

	public static final String SECT_SYSTEM = "[System]";

	public static final String SECT_KEY_OperatorCounts = "OperatorCounts";
	public static final String SECT_KEY_TrdPbuList = "TrdPbuListFileDir";
	public static final String SECT_KEY_SysTransferBcan = "HKEX.SysTransferBcan";
	/**
	 * Operator sections are named with this prefix plus a 1-based number and "]", e.g. [oper1],
	 * [oper2].
	 */
	public static final String SECT_PREFIX_OPER = "[oper";
	public static final String SECT_KEY_OperCode = "OperCode";
	public static final String SECT_KEY_DbUser = "DbUser";

	public static final String SECT_KEY_JDBC_DRIVER = "jdbc.driver";

	public static final String SECT_KEY_JDBC_URL = "jdbc.url";
	public static final String SECT_KEY_SendTable = "SendTable";
	public static final String SECT_KEY_ConfirmTable = "ConfirmTable";
	public static final String SECT_KEY_ReceiveTable = "ReceiveTable";
	public static final String SECT_KEY_WanTimeOut = "WanTimeOut";
	public static final String SECT_KEY_WanRetry = "WanRetry";
	public static final String SECT_KEY_GwipCounts = "GwipCounts";
	public static final String SECT_KEY_Gwip = "Gwip";
	public static final String SECT_KEY_LocalIP = "LocalIP";

	/**
	 * The order matters: load must fill parties before getAllUsers can parse them.
	 */
	private SystemConfiguration() throws FileNotFoundException, IOException, ConfigurationException {
		load();
		getAllUsers();
	}

	private void load() throws FileNotFoundException, IOException {

		String fileName = Configuration.getInstance().getSysConfigFile();

		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(fileName));
		} catch (FileNotFoundException e) {
			// Rethrown with the file name in the message, so the alert shown by getInstance says
			// which path is missing.
			throw new FileNotFoundException("文件" + fileName + "不存在");
		}

		// unnamed party holds the lines before the first section header
		ConfigurationParty cp = new ConfigurationParty("");
		parties.add(cp);

		String line = "";
		while (br.ready()) {
			line = br.readLine();

			// A header must start with "[" at column 0 but may have trailing spaces after "]".
			// Every other line is added to the most recent party.
			if (line.startsWith("[") && line.trim().endsWith("]")) {
				cp = new ConfigurationParty(line);
				parties.add(cp);
			} else {
				cp.addLine(line);
			}
		}

		br.close();
	}

	private ConfigurationParty getPartyByName(String name) {
		for (Iterator<ConfigurationParty> it = parties.iterator(); it.hasNext();) {
			ConfigurationParty party = it.next();
			// Names are compared trimmed and ignoring case, so "[OPER1] " matches "[oper1]". If
			// names repeat, the first match wins.
			if (party.getName().trim().equalsIgnoreCase(name)) {
				return party;
			}
		}
		return null;
	}

	/**
	 * On the first call it parses the parties and keeps the first operatorCounts users. For
	 * example, three [operN] sections with OperatorCounts=2 expose only oper1 and oper2. Because
	 * parsing already rejects a count above the number of sections, cnt comes out as
	 * operatorCounts.
	 */
	public UserInfo[] getAllUsers() throws ConfigurationException {
		if (users != null) {
			return users;
		}

		List<UserInfo> list = parseAndGetUsers();

		int cnt = list.size() > operatorCounts ? operatorCounts : list.size();

		UserInfo[] uis = new UserInfo[cnt];
		for (int i = 0; i < cnt; i++) {
			uis[i] = list.get(i);
		}
		users = uis;
		return users;
	}

	/**
	 * Walks the parties in file order. [System] sets operatorCounts, trdPbuListDir and
	 * sysTransferBcan. Operator sections must be numbered consecutively from [oper1]. Before
	 * [System] has been seen, sections that are not the expected [operN] (including the leading
	 * unnamed party) are skipped. After it, such a section is an error: for example, [System],
	 * [oper1], [oper3] fails at [oper3] because [oper2] was expected.
	 */
	private synchronized List<UserInfo> parseAndGetUsers() throws ConfigurationException {
		if (parties == null || parties.size() == 0) {
			return null;
		}

		List<UserInfo> userList = new ArrayList<UserInfo>();
		int index = 0;
		boolean hasSystemField = false;
		for (ConfigurationParty party : parties) {
			if (party == null) {
				continue;
			}
			if (party.getName().equalsIgnoreCase(SECT_SYSTEM)) {
				hasSystemField = true;

				String oc = party.getProperty(SECT_KEY_OperatorCounts);

				String tmp = party.getProperty(SECT_KEY_TrdPbuList);
				trdPbuListDir = ValidityUtil.isValid(tmp) ? tmp : DEF_TRDPBU_DIR;

				try {
					// A missing OperatorCounts gives parseInt a null, which also throws
					// NumberFormatException, so the key is effectively required.
					this.operatorCounts = Integer.parseInt(oc);
				} catch (NumberFormatException ne) {
					throw new ConfigurationException(SECT_KEY_OperatorCounts + "值不正确:" + oc);
				}

				parseSysTransBc(party);

				continue;
			}

			// Name of the next expected operator section, e.g. "[oper2]" once one operator has
			// been read.
			String cpName = SECT_PREFIX_OPER + (index + 1) + "]";
			if (party.getName().equalsIgnoreCase(cpName)) {
				userList.add(getUser(party, index));
				index++;
				continue;
			}
			if (hasSystemField) {
				throw new ConfigurationException("操作员在配置文件中的位置或序号错误(应该为" + cpName + "，而不是" + party.getName() + ")");
			}
		}
		if (!hasSystemField) {
			throw new ConfigurationException("配置文件中不存在" + SECT_SYSTEM);
		}
		// OperatorCounts may be lower than the number of operator sections but not higher; for
		// example, 3 with two sections throws.
		if (operatorCounts > index) {
			throw new ConfigurationException(SECT_KEY_OperatorCounts + "值必须小于等于实际所配置操作员数:" + operatorCounts);
		}
		return userList;
	}

	/**
	 * An absent key leaves sysTransferBcan unchanged (false by default). TRUE/ON and FALSE/OFF are
	 * accepted, ignoring case and surrounding spaces; any other value throws.
	 */
	private void parseSysTransBc(ConfigurationParty party) throws ConfigurationException {

		String bc = party.getProperty(SystemConfiguration.SECT_KEY_SysTransferBcan);
		if (bc != null) {
			bc = bc.trim();
			if (bc.equalsIgnoreCase("TRUE") || bc.equalsIgnoreCase("ON")) {
				sysTransferBcan = true;
				log.info("港交所看穿监管配置项 " + SystemConfiguration.SECT_KEY_SysTransferBcan + " 配置值：" + sysTransferBcan);
			} else if (bc.equalsIgnoreCase("FALSE") || bc.equalsIgnoreCase("OFF")) {
				sysTransferBcan = false;
			} else {
				throw new ConfigurationException(SystemConfiguration.SECT_KEY_SysTransferBcan + "值不正确:" + bc);
			}
		}

	}

	/**
	 * May trigger the first parse through getAllUsers. sessionId is matched exactly
	 * (case-sensitive) against each user's user name, and the first match is returned, or null if
	 * none matches.
	 */
	public UserInfo getCertainUser(String sessionId) throws ConfigurationException {

		if (sessionId == null) {
			return null;
		}

		UserInfo[] users = getAllUsers();

		for (int i = 0; i < users.length; i++) {

			if (sessionId.equals(users[i].getUserName())) {
				return users[i];
			}
		}

		return null;

	}

	/**
	 * Builds one UserInfo from an [operN] section; index is that operator's zero-based position.
	 * Each required key is checked, and any missing or invalid value throws
	 * ConfigurationException.
	 */
	private UserInfo getUser(ConfigurationParty cp, int index) throws ConfigurationException {

		UserInfo ui = new UserInfo(index);

		String username = cp.getProperty(SECT_KEY_OperCode);
		final int operCodLen = 11;
		// The trimmed OperCode must be exactly 11 characters long.
		if (username == null || username.trim().length() != operCodLen) {
			throw new ConfigurationException("配置项" + SECT_KEY_OperCode + "有误,请验证后重启动");
		}

		// first five characters are the PBU, the rest is the operator code
		ui.setOperCode(username.substring(5));
		ui.setPbu(username.substring(0, 5));

		// DbUser is not checked, so it may be null.
		ui.setDbUserName(cp.getProperty(SECT_KEY_DbUser));

		String jdbcDriver = cp.getProperty(SECT_KEY_JDBC_DRIVER);

		if (jdbcDriver == null || jdbcDriver.trim().length() == 0) {
			throw new ConfigurationException("配置项" + SECT_KEY_JDBC_DRIVER + "为空,请验证后重启动");
		}
		ui.setJdbcDriver(jdbcDriver);

		String jdbcUrl = cp.getProperty(SECT_KEY_JDBC_URL);

		if (jdbcUrl == null || jdbcUrl.trim().length() == 0) {
			throw new ConfigurationException("配置项" + SECT_KEY_JDBC_URL + "为空,请验证后重启动");
		}
		ui.setJdbcUrl(jdbcUrl);

		String SendTable = cp.getProperty(SECT_KEY_SendTable);
		if (SendTable == null || SendTable.trim().length() == 0) {
			throw new ConfigurationException("配置项" + SECT_KEY_SendTable + "为空,请验证后重启动");
		}
		ui.setRequestTable(SendTable);

		String ConfirmTable = cp.getProperty(SECT_KEY_ConfirmTable);
		if (ConfirmTable == null || ConfirmTable.trim().length() == 0) {
			throw new ConfigurationException("配置项" + SECT_KEY_ConfirmTable + "为空,请验证后重启动");
		}
		ui.setOrderConfirmTable(ConfirmTable);

		String ReceiveTable = cp.getProperty(SECT_KEY_ReceiveTable);
		if (ReceiveTable == null || ReceiveTable.trim().length() == 0) {
			throw new ConfigurationException("配置项" + SECT_KEY_ReceiveTable + "为空,请验证后重启动");
		}
		ui.setTradeConfirmTable(ReceiveTable);

		// The three table names must differ from each other; they are compared exactly, with case
		// and spaces significant.
		if (ReceiveTable.equals(SendTable) || ConfirmTable.equals(ReceiveTable) || SendTable.equals(ConfirmTable)) {
			throw new ConfigurationException("请确保委托表、委托确认表和成交回报表表名不相同");
		}

		int iWanRetry = DEFALUT_WAN_RETRY;
		try {
			// A missing WanRetry passes null to parseInt and throws, so the key is required.
			iWanRetry = Integer.parseInt(cp.getProperty(SECT_KEY_WanRetry));
		} catch (NumberFormatException nfe) {
			throw new ConfigurationException("配置项" + SECT_KEY_WanRetry + "有误,请验证后重启动");
		}
		if (iWanRetry <= 0) {
			throw new ConfigurationException("配置项" + SECT_KEY_WanRetry + "必须大于0");
		}
		ui.setWanRetry(iWanRetry);

		// 0 here means the section has no default timeout. WanTimeOut is optional, but if present
		// it must be a positive integer, and it then serves as the fallback for any link without
		// its own WanTimeOutN.
		int defaultTimeOut = 0;
		if (ValidityUtil.isValid(cp.getProperty(SECT_KEY_WanTimeOut))) {
			try {
				defaultTimeOut = Integer.parseInt(cp.getProperty(SECT_KEY_WanTimeOut));
			} catch (NumberFormatException nfe) {
				throw new ConfigurationException("配置项" + SECT_KEY_WanTimeOut + "为非数字[" + cp.getProperty(SECT_KEY_WanTimeOut) + "]," + "请验证后重启动");
			}
			if (defaultTimeOut <= 0) {
				throw new ConfigurationException("配置项" + SECT_KEY_WanTimeOut + "必须大于0");
			}
		}

		int ipPairCount = 0;
		try {
			// GwipCounts is required; a missing or non-numeric value throws.
			ipPairCount = Integer.parseInt(cp.getProperty(SECT_KEY_GwipCounts));
		} catch (NumberFormatException nfe) {
			throw new ConfigurationException("配置项" + SECT_KEY_GwipCounts + "有误,请验证后重启动");
		}

		// Upper-cased prefixes are used both to classify lines and to build numbered keys such as
		// "GWIP1".
		String csPrefix = SECT_KEY_Gwip.toUpperCase();
		String upLnkPrefix = SECT_KEY_LocalIP.toUpperCase();
		String timeoutPrefix = SECT_KEY_WanTimeOut.toUpperCase();

		ConfigurationLine[] cls = cp.getLines();
		ArrayList<ConfigurationLine> css = new ArrayList<ConfigurationLine>();
		ArrayList<ConfigurationLine> uls = new ArrayList<ConfigurationLine>();
		ArrayList<ConfigurationLine> tos = new ArrayList<ConfigurationLine>();
		// Sorts lines by name prefix, ignoring case: Gwip* except GwipCounts, then LocalIP*, then
		// WanTimeOut*.
		for (ConfigurationLine cl : cls) {
			if (cl.getName() == null) {
				continue;
			}
			if (cl.getName().trim().toUpperCase().startsWith(csPrefix) && !cl.getName().trim().equalsIgnoreCase(SECT_KEY_GwipCounts)) {
				css.add(cl);
			} else if (cl.getName().trim().toUpperCase().startsWith(upLnkPrefix)) {
				uls.add(cl);
			} else if (cl.getName().trim().toUpperCase().startsWith(timeoutPrefix)) {
				tos.add(cl);
			}
		}
		// The counts of Gwip and LocalIP lines must match each other and GwipCounts; for example,
		// Gwip1, Gwip2 with only LocalIP1 throws.
		if (css.size() != uls.size()) {
			throw new ConfigurationException(cp.getName() + SECT_KEY_Gwip + "数（" + css.size() + "）和" + SECT_KEY_LocalIP + "数（" + uls.size()
					+ "）不一致");
		}

		if (ipPairCount != css.size()) {
			String str = "配置文件中" + SECT_KEY_GwipCounts + "值和实际配置的链路组合数不一致";
			throw new ConfigurationException(str);
		}

		// read numbered link pairs until the first missing or empty one
		for (int i = 1;; i++) {
			String csKey = csPrefix + i;
			String ulKey = upLnkPrefix + i;
			String tlKey = timeoutPrefix + i;
			String newCS = cp.getProperty(csKey);
			String newUplnk = cp.getProperty(ulKey);

			String newTimeout = cp.getProperty(tlKey);

			// Stops at the first number where either address is missing or blank. So
			// Gwip1/LocalIP1 followed by Gwip3/LocalIP3 reads only one pair, and the count check
			// below then fails.
			if (newCS == null || newUplnk == null || newCS.trim().length() == 0 || newUplnk.trim().length() == 0) {
				break;
			}

			// Each link uses WanTimeOutN if set, otherwise the section default. For example, with
			// WanTimeOut=10 and no WanTimeOut2, link 2 gets 10; with neither set, it throws.
			int eachLinkWanTimeout = defaultTimeOut;
			if (ValidityUtil.isValid(newTimeout)) {
				try {
					eachLinkWanTimeout = Integer.parseInt(newTimeout);
				} catch (NumberFormatException nfe) {
					throw new ConfigurationException("配置项" + tlKey + "为非数字[" + newTimeout + "]," + "请验证后重启动");
				}
				if (eachLinkWanTimeout <= 0) {
					throw new ConfigurationException("配置项" + tlKey + "必须大于0");
				}
			} else {
				if (eachLinkWanTimeout <= 0) {
					throw new ConfigurationException("配置项[" + tlKey + "]没有被配置,请配置后重新启动");
				}
			}
			LinkPair lp = new LinkPair();
			lp.setCsIP(newCS);
			lp.setLocalIP(newUplnk);
			lp.setTimeout(eachLinkWanTimeout);
			ui.addLnkPair(lp);
		}

		if (ui.getLnkPairNum() == 0) {
			String str = "配置文件中没有可用的链路配置组合,请验证后重启动";
			throw new ConfigurationException(str);
		}

		// Catches gaps in the numbering that the earlier line counts could not detect.
		if (ui.getLnkPairNum() != ipPairCount) {
			String str = "配置文件中" + SECT_KEY_GwipCounts + "值和实际配置的链路组合数不一致";
			throw new ConfigurationException(str);
		}
		return ui;
	}

	/**
	 * Writes the user's fields into the section [oper(idx+1)] in memory, so idx 0 updates [oper1].
	 * Returns false if that section does not exist. Nothing reaches the file until save is called.
	 */
	public boolean update(UserInfo user, int idx) {
		final String cpName = SECT_PREFIX_OPER + (idx + 1) + "]";
		ConfigurationParty party = getPartyByName(cpName);

		if (party == null) {
			return false;
		}

		party.addOrUpt(SECT_KEY_OperCode, user.getUserName());
		party.addOrUpt(SECT_KEY_JDBC_DRIVER, user.getJdbcDriver());
		party.addOrUpt(SECT_KEY_JDBC_URL, user.getJdbcUrl());
		party.addOrUpt(SECT_KEY_DbUser, user.getDbUserName());
		party.addOrUpt(SECT_KEY_SendTable, user.getRequestTable());
		party.addOrUpt(SECT_KEY_ConfirmTable, user.getOrderConfirmTable());
		party.addOrUpt(SECT_KEY_ReceiveTable, user.getTradeConfirmTable());
		party.addOrUpt(SECT_KEY_WanRetry, String.valueOf(user.getWanRetry()));
		party.addOrUpt(SECT_KEY_GwipCounts, String.valueOf(user.getLnkPairNum()));

		// i is declared outside the loop so that afterwards it holds the link count, the highest
		// number to keep.
		int i;
		for (i = 0; i < user.getLnkPairNum(); i++) {
			LinkPair lp = user.getLinkPair(i);
			party.addOrUpt(SECT_KEY_Gwip + (i + 1), lp.getCsIP());
			party.addOrUpt(SECT_KEY_LocalIP + (i + 1), lp.getLocalIP());
			party.addOrUpt(SECT_KEY_WanTimeOut + (i + 1), String.valueOf(lp.getTimeout()));
		}
		// drop leftover numbered entries beyond the current link pair count
		List<ConfigurationLine> gwips = party.getLinesByPrefix(SECT_KEY_Gwip);
		for (ConfigurationLine line : gwips) {
			String key = line.getName().trim();

			// GwipCounts also starts with the Gwip prefix, so it is skipped here explicitly.
			if (key.equalsIgnoreCase(SECT_KEY_GwipCounts)) {
				continue;
			}
			// Lines whose suffix is not a number get -1 and are kept. With 2 links, for example,
			// Gwip3 and Gwip4 are removed while Gwip1 and Gwip2 stay.
			if (getPrefixNum(line.getName(), SECT_KEY_Gwip) <= i) {
				continue;
			}
			party.removeLine(line);
		}
		List<ConfigurationLine> lips = party.getLinesByPrefix(SECT_KEY_LocalIP);
		for (ConfigurationLine line : lips) {
			line.getName().trim();
			if (getPrefixNum(line.getName(), SECT_KEY_LocalIP) <= i) {
				continue;
			}
			party.removeLine(line);
		}
		return true;
	}

	/**
	 * Sets TrdPbuListFileDir in the first [System] party, in memory only; the trdPbuListDir field
	 * is left unchanged. Returns false if there is no [System] party.
	 */
	public boolean updateSysTrdPbuDir(String trdPbuListDir) {
		for (ConfigurationParty party : parties) {
			if (party == null)
				continue;
			if (party.getName().equalsIgnoreCase(SECT_SYSTEM)) {
				party.addOrUpt(SECT_KEY_TrdPbuList, trdPbuListDir);
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the number after the prefix, ignoring case, or -1 if the prefix does not match or
	 * the rest is not an integer. For example, ("LocalIP12", "LocalIP") gives 12, and
	 * ("GwipCounts", "Gwip") gives -1.
	 */
	private int getPrefixNum(String name, String prefix) {
		String tmp1 = name.trim().toLowerCase();
		String tmp2 = prefix.trim().toLowerCase();
		if (!tmp1.startsWith(tmp2)) {
			return -1;
		}
		String tmp = tmp1.substring(tmp2.length());
		try {
			return Integer.parseInt(tmp);
		} catch (NumberFormatException nfe) {
			return -1;
		}
	}

	/**
	 * Overwrites the whole file with every party in order, including the leading unnamed one. The
	 * finally block closes the writer even if a write fails.
	 */
	public void save() throws IOException {
		String fileName = Configuration.getInstance().getSysConfigFile();
		FileWriter fw = new FileWriter(fileName);
		String str = "";

		try {
			for (Iterator<ConfigurationParty> it = parties.iterator(); it.hasNext();) {
				ConfigurationParty cpTmp = it.next();
				str = cpTmp.getPartyAsString();
				fw.write(str);
			}
		} finally {
			fw.close();
		}
	}

	public String getTrdPbuListDir() {
		return trdPbuListDir;
	}

	/**
	 * Changes only the field, not the [System] party, so save does not persist this value.
	 */
	public void setTrdPbuListDir(String trdPbuListDir) {
		this.trdPbuListDir = trdPbuListDir;
	}

	public boolean isSysTransferBcan() {
		return sysTransferBcan;

	}
}
