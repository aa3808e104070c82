/*
 * Reads and writes three configured tables (order requests, order confirmations and trade
 * confirmations) through a reader connection and a writer connection supplied by a
 * ConnectionFactory. connect must run first, because it loads the table names, resets the cached
 * SQL and opens both connections. Callers queue field lists with insertBatchQueue and call
 * updateDB. updateDB sends them as one JDBC batch per round, or replays the lists of a rolled-back
 * round one transaction at a time. Each query or update locks the connection object it uses, so
 * threads that share a connection run their statements one after another. A separate maintenance
 * connection serves range queries and truncation, and is opened by connectDBMaintance and released
 * by closeDBMaintanceConnection.
 */
package sse.ngts.val2legacy.dataaccess.jsql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

import sse.ngts.common.util.StringUtil;
import sse.ngts.common.util.ValidityUtil;
import sse.ngts.connector.cs.ref.InqCommonRef;
import sse.ngts.val2legacy.configuration.BusinessConstant;
import sse.ngts.val2legacy.configuration.Configuration;
import sse.ngts.val2legacy.configuration.GUIConstant;
import sse.ngts.val2legacy.configuration.SystemConfiguration;
import sse.ngts.val2legacy.data.bean.FieldInfo;
import sse.ngts.val2legacy.exception.ConfigurationException;
import sse.ngts.val2legacy.log.VSLogger;
import sse.ngts.val2legacy.session.Operator;

/**
 * Holds per-session state: the table names read at connect, two queues of pending field lists,
 * lazily built SQL text, cached column types, a count of consecutive write failures and an order
 * throughput counter.
 */
public class DatabaseAccessor implements BusinessConstant {
	
	private static final Logger log = Logger.getLogger("DatabaseAccessor");
	/**
	 * Multipliers applied to the configured timeout: every statement's query timeout in seconds is
	 * timeout times one of these, so a 60 s setting gives 60 s here and 300 s with
	 * TIMEOUT_X_MAXIMUM.
	 */
	private static final int TIMEOUT_X_ORDER_FETCH = 1;
	private static final int TIMEOUT_X_DEFAULT = 1;
	// 耗时较长的查询使用的超时倍数
	private static final int TIMEOUT_X_MAXIMUM = 5;
	
	/**
	 * Once uptFailCnt reaches this value, both availability checks return false without querying,
	 * and the one-by-one replay rethrows the current failure.
	 */
	private static final int MAX_FAIL_COUNT = 3;

	/**
	 * Empty until connect or connectDBMaintance copies them from the user info, so SQL built
	 * before then names no table.
	 */
	private String requestTable = "";
	private String orderConfirmTable = "";
	private String tradeConfirmTable = "";
	
	/**
	 * Pending field lists. A list whose size equals getTableOrderColSize is an order confirmation;
	 * a list of 15 fields is a trade. The queue is unbounded.
	 */
	private LinkedBlockingQueue<List<FieldInfo>> batchSqlQueue = null;
	/**
	 * Lists taken by the current batch round. The list is cleared only after that round commits,
	 * so a non-empty list after updateDB means the round rolled back and its lists must be
	 * replayed singly.
	 */
	private LinkedBlockingQueue<List<FieldInfo>> seperatedSqlList = null;
	
	// 对复杂的select语句，这里缓存其列属性
	private HashMap<String, int[]> queryHeadMaps = null;
	
	/**
	 * Supplies the user's table and JDBC settings, the session id for log lines, the branchid/bcan
	 * flags, the UI counters and the UI refresh calls.
	 */
	private Operator oper = null;

	/**
	 * Built on first use and set back to null by connect, so they are rebuilt with the current
	 * table names and branchid/bcan flags.
	 */
	private String sqlUptReq = null;
	private String sqlIstCfm = null;
	private String sqlIstTrd = null;
	
	/**
	 * Owns the reader, writer and maintenance connections and the database-specific column lists
	 * and quoting.
	 */
	private ConnectionFactory connFactory = null;
	
	/**
	 * Replaced by Configuration's SQL timeout in connect and connectDBMaintance; 60 holds only
	 * before either runs.
	 */
	private int timeout = 60;	// in seconds
	/**
	 * Reset to 0 by connect and by every successful commit of queued data, so it counts
	 * consecutive failures only.
	 */
	private int uptFailCnt = 0;
	
	/**
	 * odrsCount gathers orders written since the last reset; reset moves it into odrsRate, which
	 * getOrdersRate reports.
	 */
	private int odrsRate = 0;
	private int odrsCount = 0;
	
	/**
	 * Chooses which of the three tables the maintenance query and truncate methods work on.
	 */
	public enum TableType {
		RequestTableType,
		OrderConfirmTableType,
		TradeConfirmTableType
	}
	
	/**
	 * Only builds empty queues and the column-type cache; no connection is opened until connect or
	 * connectDBMaintance.
	 */
	public DatabaseAccessor(Operator oper) {
		this.queryHeadMaps = new HashMap<String, int[]>();
		this.batchSqlQueue = new LinkedBlockingQueue<List<FieldInfo>>();
		this.seperatedSqlList = new LinkedBlockingQueue<List<FieldInfo>>();
		
		this.oper = oper;
		connFactory = new ConnectionFactory();
	}

	/**
	 * Checks the configured values in order and throws ConfigurationException for the first one
	 * that is null or empty; the database user name and password are passed on without a check.
	 * The table names are stored before the JDBC settings are checked, so a failure can leave new
	 * table names in place.
	 */
	public void connect() throws SQLException, ClassNotFoundException, ConfigurationException {
		requestTable = oper.getUserInfo().getRequestTable();
		if (null == requestTable || requestTable.equals(""))
			throw new ConfigurationException("委托发送表配置为空");
		orderConfirmTable = oper.getUserInfo().getOrderConfirmTable();
		if (null == orderConfirmTable || orderConfirmTable.equals(""))
			throw new ConfigurationException("委托确认表配置为空");
		tradeConfirmTable = oper.getUserInfo().getTradeConfirmTable();
		if (null == tradeConfirmTable || tradeConfirmTable.equals(""))
			throw new ConfigurationException("成交回报表配置为空");
		
		String jdbcDriver = oper.getUserInfo().getJdbcDriver();
		if (null == jdbcDriver || jdbcDriver.equals(""))
			throw new ConfigurationException("JDBC Driver配置为空");
		connFactory.setDriverName(jdbcDriver);
		String jdbcUrl = oper.getUserInfo().getJdbcUrl();
		if (null == jdbcUrl || jdbcUrl.equals(""))
			throw new ConfigurationException("JDBC URL配置为空");
		connFactory.setUrl(jdbcUrl);
		
		connFactory.setUserName(oper.getUserInfo().getDbUserName());
		connFactory.setPassword(oper.getUserInfo().getDbPwd());
		log.info("[" + oper.getSessionId() + "]" + connFactory.getDriverName() + "<" + connFactory.getUrl() + ", " + connFactory.getUserName() + ">");
		
		// Clearing the cached statements makes them pick up the table names just read and the
		// branchid/bcan flags in effect when they are next built.
		sqlUptReq = null;
		sqlIstCfm = null;
		sqlIstTrd = null;
		
		log.info("Tables " + requestTable + "/" + orderConfirmTable + "/" + tradeConfirmTable);
		// Both connections are requested with true, the same argument reconnectWriter and
		// reconnectReader pass, while every query passes false.
		connFactory.getWriterConnection(true);
		connFactory.getReaderConnection(true);
		// A fresh connection starts with no recorded failures, so the availability checks pass
		// again.
		uptFailCnt = 0;
		timeout = Configuration.getInstance().getSQLTimeout();
	}
	
	/**
	 * Element 0 reports whether the branchid column exists and element 1 whether the bcan column
	 * exists; getTableOrderColSize reads a flag array in the same order from the operator.
	 */
	public boolean[] searchBranchIdAndBcanColumn() {
		return new boolean[] {//
			this.testBrnchIdOverTables(),//
			this.testBcanOverTables()//
		};
	}
	
	private final static String[] REQ_BRANCHID_META = {//
		"branchid"//
	};//
	
	private final static String[] RSP_BRANCHID_META = {//
		"branchid"//
	};//
	
	private final static String[] REQ_BCAN_META = {//
		"bcan"//
	};//
	
	private final static String[] RSP_BCAN_META = {//
		"bcan"//
	};//
	
	/**
	 * True only when the column can be selected from both the request table and the order
	 * confirmation table; the && skips the second probe once the first fails.
	 */
	private boolean testBrnchIdOverTables() {
		log.info("Try to test branchId over tables.");
		boolean flag = true;
		flag = flag && this.testFieldColumn("branchid", this.requestTable);
		flag = flag && this.testFieldColumn("branchid", this.orderConfirmTable);
		return flag;
	}
	
	/**
	 * When the system configuration turns off bcan transfer, no probe runs and bcan counts as
	 * absent.
	 */
	private boolean testBcanOverTables() {
		boolean isSysTransferBcan = SystemConfiguration.getInstance().isSysTransferBcan();
		if (isSysTransferBcan) {
			log.info("Try to test bcan over tables.");
			boolean flag = true;
			flag = flag && this.testFieldColumn("bcan", this.requestTable);
			flag = flag && this.testFieldColumn("bcan", this.orderConfirmTable);
			return flag;
		}
		log.info("Ignore test bcan over tables");
		return false;
	}
	
	/**
	 * A column counts as present when the probe query runs without SQLException, even if no row
	 * has rec_num 1. getCachedResult caches the column types under the text before "WHERE", for
	 * example "select bcan from T ".
	 */
	private boolean testFieldColumn(String field, String table) {
		
	    	String sql = "select " + field + " from " + table + " WHERE rec_num = 1";
	    	boolean flag = false;
	    	try {
			this.getCachedResult(sql, null, new String[] { field });
			flag = true;
		} catch (SQLException ex) {
			log.error("Fail to test " + field + " in " + table + " : ", ex);
		}
	    	
	    	log.info("Column " + field + (flag ? " found in table " : " NOT found in table ") + table + " for " + this.oper.getSessionId());
	    	return flag;
	}
	
	public void reconnectReader() throws SQLException {
		connFactory.getReaderConnection(true);
	}
	
	public void reconnectWriter() throws SQLException {
		connFactory.getWriterConnection(true);
	}
	
	/**
	 * Size of an order field list: 18 base fields plus one for each of branchid and bcan that is
	 * available. With branchid only the size is 19; with both it is 20. This size is what tells
	 * order lists apart from 15-field trade lists.
	 */
	private int getTableOrderColSize() {
		boolean[] brnBcanFlags = this.oper.getBranchIdAndBcanAvailable();
		if (brnBcanFlags[0] && brnBcanFlags[1]) {
			return 20;
		} else if (!brnBcanFlags[0] && !brnBcanFlags[1]) {
			return 18;
		} else {
			return 19;
		}
	}
	
	/**
	 * max over an empty table gives SQL NULL, and getInt reads NULL as 0, so an empty table
	 * returns 0.
	 */
	public int getMaxRecNumFromOrdWth() throws SQLException {

		String sql = " select max(rec_num) maxRecNum from " + this.requestTable;

		return queryNumber(sql, null, TIMEOUT_X_DEFAULT);
	}

	// 从委托确认表中获取最大的rec_num
	public int getMaxRecNumFromOrdWth2() throws SQLException {

		// Same as the request-table query, but on the order confirmation table; an empty table
		// also gives 0.
		String sql = " select max(rec_num) maxRecNum from " + this.orderConfirmTable;

		return queryNumber(sql, null, TIMEOUT_X_DEFAULT);
	}
	
	// 这里是直接从writerConn里取连接
	private int getMaxRecNumFromOrdWthViaWriterConn() throws SQLException {

		// Runs on the writer connection so that isWriterConnectionAvailable tests that connection
		// and not the reader.
		String sql = " select max(rec_num) maxRecNum from " + this.requestTable;
		
		return queryNumberViaWriterConn(sql, null, TIMEOUT_X_DEFAULT);
	}

	/**
	 * Lowest rec_num in the request table, or 0 when the table is empty.
	 */
	public int getMinRecNumFromOrdWth() throws SQLException {
		String sql = " select min(rec_num) minRecNum from " + this.requestTable;
		
		return queryNumber(sql, null, TIMEOUT_X_DEFAULT);
	}

	/**
	 * Uses the reader connection requested with false, unlike connect and reconnectReader, which
	 * pass true.
	 */
	private int queryNumber(String pSql, Object[] args, int timeoutX) throws SQLException {
		Connection conn = connFactory.getReaderConnection(false);
		return queryNumber(conn, pSql, args, timeoutX);
	}
	
	private int queryNumberViaWriterConn(String pSql, Object[] args, int timeoutX) throws SQLException {
		Connection conn = connFactory.getWriterConnection(false);
		return queryNumber(conn, pSql, args, timeoutX);
	}
	
	/**
	 * Returns the first column of the first row, or 0 when there is no row. Locking the connection
	 * keeps statements from other threads on it out until the result set is read and closed. A
	 * null connection gives IllegalArgumentException instead of SQLException.
	 */
	private int queryNumber(Connection conn, String pSql, Object[] args, int timeoutX) throws SQLException {
		
		if (conn == null) {
			throw new IllegalArgumentException("param is null");
		}
		 
		synchronized (conn) {
			ResultSet rs = null;
			try {
				rs = executeQuery(conn, pSql, args, timeoutX);
				int result = 0;
				if (rs.next()) {
					result = rs.getInt(1);
				}
				// closeResultSet also closes the statement that executeQuery left open for this
				// result set.
				closeResultSet(rs);
				return result;
			} catch (SQLException sqlEx) {
				closeResultSet(rs);
				throw sqlEx;
			}
		}
	}

	/**
	 * Same call as fetchOrders; both use the order-fetch timeout multiplier.
	 */
	public ArrayList<HashMap<String, String>> getCachedResult(String pSql, Object[] args, String[] columns) throws SQLException {
		return getCachedResult(pSql, args, columns, TIMEOUT_X_ORDER_FETCH);
	}
	
	public ArrayList<HashMap<String, String>> fetchOrders(String pSql, Object[] args, String[] columns) throws SQLException {
		return getCachedResult(pSql, args, columns, TIMEOUT_X_ORDER_FETCH);
	}

	/**
	 * Returns one map per row, keyed by the caller's column names in select order, with every
	 * value converted to a String. The column SQL types are read from the metadata once per cache
	 * key and reused afterwards.
	 */
	private ArrayList<HashMap<String, String>> getCachedResult(String pSql, Object[] args, String[] columns, int timeoutX) throws SQLException {
		ArrayList<HashMap<String, String>> result = new ArrayList<HashMap<String, String>>();
		
		log.debug(oper.getSessionId() + "[sql]:" + pSql);

		// 以WHERE之前的部分作为列属性缓存的键
		int index = pSql.indexOf("WHERE");

		String key = null;
		if (index < 0) {
			key = pSql;
		} else {
			key = pSql.substring(0, index);
		}

		Connection conn = connFactory.getReaderConnection(false);
		synchronized (conn) {
			ResultSet rs = null;
			try {
				rs = executeQuery(conn, pSql, args, timeoutX);

				// The cache is a plain HashMap shared by every query of this accessor; each entry
				// is written while the reader connection is locked.
				int[] head = queryHeadMaps.get(key);
				if (head == null) {
					ResultSetMetaData rsmd = rs.getMetaData();
					if (rsmd == null) {
						return result;
					}

					head = new int[rsmd.getColumnCount()];
					for (int i = 0; i < head.length; i++) {
						head[i] = rsmd.getColumnType(i + 1);
					}
					queryHeadMaps.put(key, head);
				}

				// Checked after caching: passing three names for a four-column select throws, and
				// the result set is closed in the catch.
				if (head.length != columns.length) {
					throw new SQLException("Invalid column list");
				}

				HashMap<String, String> map = null;
				String tmp = null;

				while (rs.next()) {
					map = new HashMap<String, String>();
					for (int i = 0; i < head.length; ++i) {
						switch (head[i]) {
						case Types.BINARY: // -2
						case Types.VARBINARY: // -3
						case Types.LONGVARBINARY: // -4

						case Types.BLOB: // 2004
						case Types.CLOB: // 2005
						case Types.NCLOB: // 2011
							// LOB and binary columns are decoded with the platform default
							// charset, and SQL NULL becomes "".
							byte[] ba = rs.getBytes(i + 1);
							map.put(columns[i], ba == null ? "" : new String(ba));
							break;
						case Types.INTEGER: // 4
						case Types.DECIMAL: // 3
						case Types.NUMERIC: // 2
						case Types.SMALLINT: // 5
							// Numeric columns are read with getInt, so SQL NULL becomes "0", and
							// the text of a value like 12.5 depends on how the driver converts it
							// to int.
							map.put(columns[i], "" + rs.getInt(i + 1));
							break;
						case Types.CHAR:
						case Types.VARCHAR:
						default:
							// CHAR, VARCHAR and every type not listed are read with getString, and
							// NULL becomes "".
							tmp = rs.getString(i + 1);
							map.put(columns[i], tmp == null ? "" : tmp);
							break;
						}
					}
					result.add(map);
				}

				closeResultSet(rs);
			} catch (SQLException ex) {
				closeResultSet(rs);
				throw ex;
			}
			return result;
		}
	}

	// 委托ID检查(返回数据库中委托数量)
	public int getRecNumCountFromOrdWth(int maxRecNum) throws SQLException {
		// Number of request rows with rec_num up to maxRecNum; maxRecNum is written into the SQL
		// text, not bound.
		String sql = " select count(*) recNumCount from " + this.requestTable + 
				" where rec_num <= " + maxRecNum;

		return queryNumber(sql, null, TIMEOUT_X_DEFAULT);
	}

	/**
	 * Lowest rec_num of rows whose status is not P in any case. Rows with a NULL status fail the
	 * != test in SQL, so they are left out, and 0 means no such row.
	 */
	public int getReadyMinRecNum() throws SQLException {

		int iResult = 0;

		String sql = " select min(rec_num) min_rec_num from " 
				+ this.requestTable + " WHERE UPPER(status) != 'P'";
		
		try {
			iResult = queryNumber(sql, null, TIMEOUT_X_DEFAULT);
		} catch (SQLException e) {
			log.error("Fail to execute sql [" + sql + "]: ", e);
			throw e;
		}
		return iResult;
	}
	
	/**
	 * Binds Integer and String arguments by position starting at 1; any other type, including
	 * null, throws. On failure the statement is closed here; on success it stays open and the
	 * caller closes it through closeResultSet.
	 */
	private ResultSet executeQuery(Connection conn, String sql, Object[] args, int timeoutX) throws SQLException {
		PreparedStatement pstmt = conn.prepareStatement(sql);
		try {
		if (args != null) {
			for (int i = 0; i < args.length; i++) {
				if (args[i] instanceof Integer) {
					pstmt.setInt(i + 1, ((Integer) args[i]).intValue());
				} else if (args[i] instanceof String) {
					pstmt.setString(i + 1, (String) args[i]);
				} else {
					throw new SQLException("Invalid parameter type: " + args[i]);
				}
			}
		}
		// For example, a 60 s timeout with TIMEOUT_X_MAXIMUM gives 300 s.
		pstmt.setQueryTimeout(timeout * timeoutX);
		return pstmt.executeQuery();
		} catch (SQLException ex) {
			pstmt.close();
			throw ex;
		}
	}
	
	/**
	 * One parameter, rec_num, which updateData, updateDataNow and updateRequestTable bind.
	 */
	private String getSqlUpdateReq() {
		if (this.sqlUptReq == null) {
			this.sqlUptReq = new StringBuilder()//
			.append(" UPDATE ").append(this.requestTable).append(" SET status = 'P'")//
			.append(" WHERE rec_num = ?")//
			.toString();
		}
		return this.sqlUptReq;
	}
	
	/**
	 * The column and value part comes from the factory for the current branchid/bcan flags; it is
	 * cached until the next connect, so later flag changes are not picked up before then.
	 */
	private String getSqlInsertCfm() {
		if (this.sqlIstCfm == null) {
			this.sqlIstCfm = " INSERT INTO " + this.orderConfirmTable + //
					connFactory.getRspInsertHelpStr(this.oper.getBranchIdAndBcanAvailable());
		}
		return this.sqlIstCfm;
	}
	
	/**
	 * The 15 placeholders match the 15-field trade lists that updateData and updateDataNow bind in
	 * order.
	 */
	private String getSqlInsertTrd() {
		if (this.sqlIstTrd == null) {
			this.sqlIstTrd = new StringBuilder()//
			.append(" INSERT INTO ").append(this.tradeConfirmTable).append(" (")//
			.append(connFactory.getTrdColList()).append(")")//
			.append(" VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)")//
			.toString();
		}
		return this.sqlIstTrd;
	}
	
	/**
	 * 检查成交回报表中是否存在非当日的记录
	 * 
	 * @return 没有非当日记录时为true
	 * @throws SQLException
	 */
	public boolean checkCJHB() throws SQLException {
		
		// 返回值
		boolean bResult = true;
		
		log.info("Start to check trade information table.");
		
		// Counts trade rows whose bcrq differs from the current trade date; the date is written
		// into the SQL as a quoted literal.
		String sql = new StringBuilder()//
		.append(" select count (").append("cjbh")//
		.append(" ) from ").append(this.tradeConfirmTable)//
		.append(" WHERE ").append("bcrq")//
		.append(" <> '").append(InqCommonRef.getInstance().getTradeDate()).append("'")//
		.toString();
		// A single row from another date makes the check return false.
		int res = this.queryNumber(sql, null, TIMEOUT_X_MAXIMUM);
		if (res > 0) {
			bResult = false;
		}
		
		log.info("Finished checking trade information table: " + bResult);
		return bResult;
	}
	
	// 检查委托发送表
	public boolean checkOrdWth() throws SQLException {

		// 返回值
		boolean bResult = true;

		log.info("Start to check order request table!");

		// The date column name goes through the factory's quoting; any request row dated other
		// than the trade date makes this return false.
		String sql = " select count (rec_num ) from " + this.requestTable//
				+ " WHERE " + this.getQuotedName("date")
				+ " <> '" + InqCommonRef.getInstance().getTradeDate() + "'";
		int res = this.queryNumber(sql, null, TIMEOUT_X_MAXIMUM);
		if (res > 0) {
			bResult = false;
		}
		
		log.info("Finished checking order request table: " + bResult);
		return bResult;
	}

	// 检查委托确认表
	public boolean checkOrdWth2() throws SQLException {

		// 返回值
		boolean bResult = true;

		log.info("Start to check order confirmation table!");
		
		// Same test on the order confirmation table.
		String sql = " select count ( rec_num ) from " + this.orderConfirmTable// 
						+ " WHERE " + this.getQuotedName("date")
						+ " <> '" + InqCommonRef.getInstance().getTradeDate() + "'";
		int res = this.queryNumber(sql, null, TIMEOUT_X_MAXIMUM);
		if (res > 0) {
			bResult = false;
		}
		
		log.info("Finished checking order confirmation table: " + bResult);
		return bResult;
	}

	/**
	 * Moves up to the configured update size of lists from batchSqlQueue into at most three JDBC
	 * batches: index 0 inserts confirmations, 1 marks request rows P, 2 inserts trades. Everything
	 * commits together, or everything rolls back. The return value counts successful batch
	 * entries: 3 orders and 2 trades give 3 + 3 + 2 = 8, with orderCount 3 and tradeCount 2.
	 */
	private int executeBatch() throws SQLException {
		if (batchSqlQueue.isEmpty()) {
			return 0;
		}

		int result = 0;
		int tradeCount = 0;
		int orderCount = 0;
		int count = 0;
		
		PreparedStatement[] pstmts = new PreparedStatement[3];
		// The method commits and rolls back itself, so it depends on the writer connection not
		// being in auto-commit mode.
		Connection updConn = connFactory.getWriterConnection(false);
		
		synchronized(updConn) {
			try {
				// 每轮最多处理指定数量的记录，其余留待下轮继续
				for (;  count < Configuration.getInstance().getSQLUpdateSize(); count++) {
					List<FieldInfo> list = batchSqlQueue.poll();
					if (list == null)
						break;
						
					// Each list is copied to seperatedSqlList before binding, so if the round
					// fails, every list taken in it is there for executeOneByOne to replay.
					seperatedSqlList.offer(list);
					
					// A list whose size fits neither layout binds nothing and is only logged; it
					// stays in seperatedSqlList until the commit clears it.
					if (updateData(list, updConn, pstmts) == 0) {
						log.warn("Invalid update command: " + list);
					}
				}

				// Batches run in index order: confirmation inserts, then request status updates,
				// then trade inserts.
				for (int i = 0; i < pstmts.length; i++) {
					if (pstmts[i] != null) {
						pstmts[i].setQueryTimeout(timeout);
						int[] res = pstmts[i].executeBatch();
						
						pstmts[i].close();
						
						if (res == null)
							continue;
						for (int j = 0; j < res.length; j++) {
							// One EXECUTE_FAILED entry fails the whole round: the throw reaches
							// the catch, which rolls back every batch.
							if (res[j] == Statement.EXECUTE_FAILED)
								throw new SQLException("One of commands execution failed!");
							result++;
					        switch (i) {
					        case 0:
					        	break;
					        case 1:
					    		orderCount++;
					    		break;
					        case 2:
					    		tradeCount++;
					    		break;
					        default:
					        	log.warn("Unknown database statement: " + i);
					        	break;
					        }
						}
					}
				}
	
				// seperatedSqlList is cleared only after the commit succeeds, so a commit failure
				// also leaves the lists for replay.
				updConn.commit();
	
				uptFailCnt = 0;
				seperatedSqlList.clear();
			} catch (SQLException ex) {
				// The lists stay in seperatedSqlList, so the next updateDB takes the one-by-one
				// path; the failure count rises before the exception goes back to the caller.
				for (int i = 0; i < pstmts.length; i++) {
					if (pstmts[i] != null) {
						pstmts[i].close();
					}
				}
				updConn.rollback();
				
				uptFailCnt++;
				
				throw ex;
			}
		}
		
		// Reaching the limit means batchSqlQueue may still hold lists; the log line reports how
		// many.
		if (count >= Configuration.getInstance().getSQLUpdateSize()) {
			log.info("[" + oper.getSessionId() + "]: " + batchSqlQueue.size() + " left in sql updating queue");
		}
		
		log.debug("Batch execution: order=" + orderCount + ", trade=" + tradeCount);
		
		// 将本次成交、委托确认增加的数量加入统计
		this.odrsCount += orderCount;
		// Order and confirmation counts both grow by orderCount, because each committed order
		// inserts a confirmation row and updates its request row.
		oper.getOperInfo().setOrderCount(this.oper.getOperInfo().getOrderCount() + orderCount);
		oper.getOperInfo().setConfirmCount(this.oper.getOperInfo().getConfirmCount() + orderCount);
		oper.getOperInfo().setTradeCount(this.oper.getOperInfo().getTradeCount() + tradeCount);
		// 检测数据刷新标识, 若为0则立即刷新
		if (Configuration.getInstance().getUiRefreshInterval() == 0) {
			// These refreshes run only when the configured refresh interval is 0.
			this.oper.updateUI(GUIConstant.FLD_SENT);
			this.oper.updateUI(GUIConstant.FLD_RESPONSE);
			this.oper.updateUI(GUIConstant.FLD_TRADE);
		}
		
		return result;
	}
	
	/**
	 * Replays seperatedSqlList one list per transaction on the writer connection; updateDataNow
	 * returns 2 for an order and 1 for a trade. A failed order whose confirmation row already
	 * exists with the same values is treated as done, and its request row is marked P if needed.
	 * Other failures are logged and counted, and the method rethrows once MAX_FAIL_COUNT
	 * consecutive failures are reached.
	 */
	private int executeOneByOne() throws SQLException {
		int result = 0;
		int orderCount = 0;
		int tradeCount = 0;

		int iCount = 0;
		int count = 0;
		
		// 更新失败计数
		int fOrderCount = 0;
		int fTradeCount = 0;

		Connection updConn = connFactory.getWriterConnection(false);
		synchronized(updConn) {
			while (!seperatedSqlList.isEmpty()) {
				// The list is removed before it runs, so a list that fails is not tried again by
				// this method.
				List<FieldInfo> list = seperatedSqlList.poll();
				try {
					iCount = updateDataNow(list, updConn);
					// Nothing is committed when no row was affected, and uptFailCnt then stays as
					// it was.
					if (iCount > 0) {
						updConn.commit();

						uptFailCnt = 0;
					}
				} catch (SQLException ex) {
					// Rolling back drops the confirmation insert when the request update that
					// follows it fails.
					updConn.rollback();
					
					log.error("Failed to update database [" + list + "]: ", ex);
					
					// The list size tells orders from trades, the same way updateData and
					// updateDataNow do.
					if (this.getTableOrderColSize() == list.size()) {
						// 委托确认表主键冲突时，若记录内容一致则只尝试更新委托发送表的状态
						if (isUniquePrimaryKeyExceptionForOrdwth2(list)) {
							log.error(oper.getSessionId() + " orderConfirmTable/ordwth2 has unique primary key exception. "
									+ "But I also try to update requestTable/ordwth ...");
							if (updateRequestTable(updConn, list)) {
								log.error(oper.getSessionId() + " update requestTable/ordwth is sucessful. so need refresh to UI");
								// Only the order count grows, because the confirmation row was
								// already counted when it was first written.
								oper.getOperInfo().setOrderCount(oper.getOperInfo().getOrderCount() + 1);
							} else {
								log.error(oper.getSessionId() + " the requestTable/ordwth don't need to update, "
										+ "so we ignore this unique primary key exception, only trace as a log.");
							}
							continue;
						} else {
							// ordwth执行失败数加1
							fOrderCount++;
						}
					} else {
						// cjhb执行失败数加1
						fTradeCount++;
					}
					
					// 写一条本地日志
					VSLogger.writeLocalLog(
							VSLogger.VS_LOGGER_ERROR, 
							"数据库错误:" + ex.getMessage(), 
							null, 
							oper.getSessionId());
					
					// The count carries over between calls and is reset only by a commit. For
					// example, two failures in earlier rounds plus this one reach 3, and the
					// method throws.
					uptFailCnt++;
					if (uptFailCnt >= MAX_FAIL_COUNT) {
						log.error(oper.getSessionId() + " has more than [" + uptFailCnt + "] exception, so throw exception and try to reconnect DB");
						// The throw leaves the lists not yet processed in seperatedSqlList, and
						// the counters gathered so far are not added to the operator.
						throw ex;
					}
					continue;
				}
				
				result += iCount;
				// 2 means a confirmation insert plus a request update; 1 means a trade insert.
				switch (iCount) {
				case 1:
					tradeCount++;
					break;
				case 2:
					orderCount++;
					break;
				default:
		        	log.warn("Warning fail for " + list);
					break;
				}

				count++;
			}
			// Reached only when no exception was thrown; every list has been removed by then.
			seperatedSqlList.clear();
		}
		
		if (count >= Configuration.getInstance().getSQLUpdateSize()) {
			log.info("[" + oper.getSessionId() + "]: " + batchSqlQueue.size() + " left in sql updating queue");
		}
		
		log.info("One by one execution: order=" + orderCount + ", trade=" + tradeCount + "; Fail: order="+fOrderCount+", trade="+fTradeCount);
		
		this.odrsCount += orderCount;
		oper.getOperInfo().setOrderCount(this.oper.getOperInfo().getOrderCount() + orderCount);
		oper.getOperInfo().setConfirmCount(this.oper.getOperInfo().getConfirmCount() + orderCount);
		oper.getOperInfo().setTradeCount(this.oper.getOperInfo().getTradeCount() + tradeCount);
		// 检测数据刷新标识, 若为0则立即刷新
		if (Configuration.getInstance().getUiRefreshInterval() == 0) {
			this.oper.updateUI(GUIConstant.FLD_SENT);
			this.oper.updateUI(GUIConstant.FLD_RESPONSE);
			this.oper.updateUI(GUIConstant.FLD_TRADE);
		}
		
		return result;
	}
	
	/**
	 * Same flow as executeOneByOne, except that the list is only peeked at first. It is removed
	 * after a commit, or when an order list fails. A trade list whose insert throws stays at the
	 * head and runs again in the next loop pass, until it succeeds or the failure count forces a
	 * throw.
	 */
	private int executeOneByOneFix() throws SQLException {
		int result = 0;
		int orderCount = 0;
		int tradeCount = 0;

		int iCount = 0;
		int count = 0;
		
		// 更新失败计数
		int fOrderCount = 0;
		int fTradeCount = 0;

		Connection updConn = connFactory.getWriterConnection(false);
		synchronized(updConn) {
			while (!seperatedSqlList.isEmpty()) {
				List<FieldInfo> list = seperatedSqlList.peek();
				try {
					iCount = updateDataNow(list, updConn);
					if (iCount > 0) {
						updConn.commit();

						uptFailCnt = 0;
						// Removed only after its transaction commits, so the list is gone only
						// once its rows are stored.
						seperatedSqlList.poll();
					}
				} catch (SQLException ex) {
					updConn.rollback();
					
					log.error("Failed to update database [" + list + "]: ", ex);
					
					if (this.getTableOrderColSize() == list.size()) {
						// 执行失败的委托从队列中移除，避免重复执行
						seperatedSqlList.poll();
						if (isUniquePrimaryKeyExceptionForOrdwth2(list)) {
							log.error(oper.getSessionId() + " orderConfirmTable/ordwth2 has unique primary key exception. "
									+ "But I also try to update requestTable/ordwth ...");
							if (updateRequestTable(updConn, list)) {
								log.error(oper.getSessionId() + " update requestTable/ordwth is sucessful. so need refresh to UI");
								oper.getOperInfo().setOrderCount(oper.getOperInfo().getOrderCount() + 1);
							} else {
								log.error(oper.getSessionId() + " the requestTable/ordwth don't need to update, "
										+ "so we ignore this unique primary key exception, only trace as a log.");
							}
							continue;
						} else {
							// ordwth执行失败数加1
							fOrderCount++;
						}
					} else {
						// cjhb执行失败数加1
						fTradeCount++;
					}
					
					// 写一条本地日志
					VSLogger.writeLocalLog(
							VSLogger.VS_LOGGER_ERROR, 
							"数据库错误:" + ex.getMessage(), 
							null, 
							oper.getSessionId());

					uptFailCnt++;
					if (uptFailCnt >= MAX_FAIL_COUNT) {
						log.error(oper.getSessionId() + " has more than [" + uptFailCnt + "] exception, so throw exception and try to reconnect DB");
						throw ex;
					}
					
					continue;
				}
				
				result += iCount;
				switch (iCount) {
				case 1:
					tradeCount++;
					break;
				case 2:
					orderCount++;
					break;
				default:
		        	log.warn("Warning fail for " + list);
					break;
				}

				count++;
			}
			seperatedSqlList.clear();
		}
		
		if (count >= Configuration.getInstance().getSQLUpdateSize()) {
			log.info("[" + oper.getSessionId() + "]: " + batchSqlQueue.size() + " left in sql updating queue");
		}
		
		log.info("One by one execution: order=" + orderCount + ", trade=" + tradeCount + "; Fail: order="+fOrderCount+", trade="+fTradeCount);
		
		this.odrsCount += orderCount;
		oper.getOperInfo().setOrderCount(this.oper.getOperInfo().getOrderCount() + orderCount);
		oper.getOperInfo().setConfirmCount(this.oper.getOperInfo().getConfirmCount() + orderCount);
		oper.getOperInfo().setTradeCount(this.oper.getOperInfo().getTradeCount() + tradeCount);
		// 检测数据刷新标识, 若为0则立即刷新
		if (Configuration.getInstance().getUiRefreshInterval() == 0) {
			this.oper.updateUI(GUIConstant.FLD_SENT);
			this.oper.updateUI(GUIConstant.FLD_RESPONSE);
			this.oper.updateUI(GUIConstant.FLD_TRADE);
		}
		
		return result;
	}

	// ordwth2 主键冲突
	private boolean isUniquePrimaryKeyExceptionForOrdwth2(List<FieldInfo> list) {

		// Returns true only for an order list with a positive rec_num whose confirmation row
		// exists and whose fields match that row. It does not look at the SQLException itself: the
		// conflict is inferred from the row being there. A query failure returns false.
		if (null == list) {
			return false;
		}
		
		if (this.getTableOrderColSize() != list.size()) {
			return false;
		}
		
		// 获取rec_num,此字段对多个相关表均有效
		int rec_num = this.getRecNum(list);
		if (rec_num <= 0) {
			return false;
		}

		HashMap<String, String> resultMap = null;
		try {
			resultMap = this.queryMainlyAttributesFromOrdWth2(rec_num);
		} catch (SQLException e) {
			log.error(oper.getSessionId() + " query mainly attributes from ordwth2 has exception:", e);
			return false;
		}
		
		// 将数据库数据与本地内存中数据比对，如果是同一笔，则可以忽略此异常。
		if (null == resultMap) {
			return false;
		}
		log.error(oper.getSessionId() + " found a order in OrderConfirmTable/ordwth2, so it has unique primary key exception, rec_num=" + rec_num);
		
		log.error(oper.getSessionId() + " start to compare if it is same order between DB and memory, rec_num=" + rec_num);
		// getCachedResult puts all four queried columns into the map with non-null values, so a
		// null lookup means the field name is not one of rec_num, stock, bs or status, and the
		// field is skipped.
		for (FieldInfo fi : list) {
			
			// 只比对查询结果中包含的列
			String columnName = fi.getFieldName();
			if (resultMap.get(columnName) == null) {
				continue;
			}
			// Exact, case-sensitive string equality with no trimming; the first mismatch is logged
			// and ends the check with false.
			if (resultMap.get(columnName).equals(fi.getFieldValue())) {
				continue;
			} else {
				log.error(oper.getSessionId() + " when compare order between DB and memory, "
						+ "we found the different value for rec_num=" + rec_num
						+ ": column[" + fi.getFieldName() + "], DB=[" + resultMap.get(columnName) + "] vs memory=[" + fi.getFieldValue() + "]");
				log.error(oper.getSessionId() + " so we can't ignore this primary key exception, Let's throw it as exception.");

				// 写一条本地日志
				VSLogger.writeLocalLog(
						VSLogger.VS_LOGGER_ERROR, 
						"数据库表[" + orderConfirmTable + "]违反了唯一性约束/主键冲突。"
						+ "且待插入的记录[rec_num="
						+ rec_num
						+ "]和数据库该记录内容不一致:列["
						+ fi.getFieldName()+ "]:{" + resultMap.get(columnName)
						+ "} vs {" + fi.getFieldValue() + "}"
						+ "。详细请查看日志信息。", 
						null, 
						oper.getSessionId());
				
				return false;
			}
		}
		
		log.error(oper.getSessionId() + " after comparation, this order is same between DB and memory. rec_num=" + rec_num);
		return true;
	}
	
	// 根据ordwth的状态，决定是否要更新ordwth的状态为P
	private boolean updateRequestTable(Connection conn, List<FieldInfo> list) {

		// Returns true only when the request row exists, its status is not P, and the update
		// changes exactly one row. Every failure is logged and returns false, so this method never
		// throws to its callers.
		if (null == conn || null == list) {
			return false;
		}
		
		// 获取rec_num,此字段对多个相关表均有效
		int rec_num = this.getRecNum(list);
		if (rec_num <= 0) {
			return false;
		}

		// 先查询ordwth中的记录，再决定是否需要更新
		HashMap<String, String> resultMap = null;
		try {
			resultMap = this.queryMainlyAttributesFromOrdWth(rec_num);
		} catch (SQLException e) {
			log.error(oper.getSessionId() + " query mainly attributes from ordwth has exception:", e);
			return false;
		}
		
		if (null != resultMap && resultMap.size() > 0) {
			
			// ordwth有对应记录，status不是P时update为P
			String status = resultMap.get("status");
			// equalsIgnoreCase with a null status gives false, so a row with no status is updated.
			if ("P".equalsIgnoreCase(status)) {
				return false;
			}

			PreparedStatement pstmt = null;
			try {
				pstmt = conn.prepareStatement(getSqlUpdateReq());
				pstmt.setInt(1, rec_num);
				pstmt.setQueryTimeout(timeout);

				int updatedCount = pstmt.executeUpdate();
				// The commit runs before the count is checked, so a change to more or fewer rows
				// than one is kept even though false is returned.
				conn.commit();
				if (updatedCount == 1) {
					return true;
				} else {
					log.error(oper.getSessionId() + " update ordwth has not 1 record, updatedCount=" + updatedCount);
					return false;
				}
			} catch (SQLException e) {
				log.error(oper.getSessionId() + " update ordwth has exception:", e);
				try {
					conn.rollback();
				} catch (SQLException e1) {
					log.error(e, e);
				}

				return false;
			} finally {
				if (null != pstmt) {
					try {
						pstmt.close();
					} catch (SQLException e) {
						log.error(e, e);
					}
				}
			}
		} else {
			// 在ordwth上没有相应的记录，不需要update任何表
			log.error(oper.getSessionId() + " no order found in ordwth, rec_num=" + rec_num);
			return false;
		}
	}
	
	/**
	 * Returns the first matching row keyed by the four column names, or null. Its text before
	 * WHERE differs from the confirmation-table query, so the two keep separate cached column
	 * types.
	 */
	private HashMap<String, String> queryMainlyAttributesFromOrdWth(int rec_num) throws SQLException {
		
		String sql = new StringBuilder()//
		.append(" SELECT ").append("rec_num").append(" , ")//
		.append("stock").append(" , ")//
		.append("bs").append(" , ")//
		.append("status")//
		.append(" from ").append(this.requestTable).append(" WHERE ")//
		.append("rec_num").append(" = ?")//
		.toString();
		
		Object[] args = new Object[1];
		// Bound as an Integer so executeQuery uses setInt.
		args[0] = new Integer(rec_num);
		
		String[] head = new String[] {//
			"rec_num", //
			"stock",  //
			"bs", //
			"status"//
		};
		List<HashMap<String, String>> list = this.getCachedResult(sql, args, head);
		if (null != list && !list.isEmpty()) {
			return list.get(0);
		}

		return null;
	}
	
	private HashMap<String, String> queryMainlyAttributesFromOrdWth2(int rec_num) throws SQLException {
		
		String sql = new StringBuilder()//
		.append(" SELECT ").append("rec_num").append(" , ")//
		.append("stock").append(" ,")//
		.append("bs").append(" , ")//
		.append("status")//
		.append(" from ").append(this.orderConfirmTable).append(" WHERE ")//
		.append("rec_num").append(" = ?")//
		.toString();
		
		Object[] args = new Object[1];
		args[0] = new Integer(rec_num);
		
		String[] head = new String[] {//
			"rec_num", //
			"stock",  //
			"bs", //
			"status"//
		};
		List<HashMap<String, String>> list = this.getCachedResult(sql, args, head);
		if (null != list && !list.isEmpty()) {
			return list.get(0);
		}

		return null;
	}

	/**
	 * Returns -1 for a null list or a missing or invalid rec_num, which callers treat as "not a
	 * known order".
	 */
	private int getRecNum(List<FieldInfo> list) {
		
		if (null == list) {
			return -1;
		}
		
		String value = this.getFieldValue(list, "rec_num");
		// 此字段无有效值，返回
		if (!ValidityUtil.isValid(value)) {
			return -1;
		}
		
		// The value is not trimmed here, unlike updateData, which trims before parsing.
		return Integer.parseInt(value);
	}
	
	/**
	 * Returns the value of the first field whose name matches, ignoring case, or null when there
	 * is none; the value itself may also be null.
	 */
	private String getFieldValue(List<FieldInfo> list, String FieldName) {
		
		if (null == list) {
			return null;
		}
		
		for (FieldInfo fi : list) {
			if (FieldName.equalsIgnoreCase(fi.getFieldName()))
				return fi.getFieldValue();
		}
		return null;
	}
	
	/**
	 * A non-empty seperatedSqlList means the previous batch rolled back, so those lists are
	 * replayed singly before any new batch. New lists wait in batchSqlQueue until a call finds
	 * seperatedSqlList empty.
	 */
	public void updateDB() throws SQLException {
		long startTime = System.currentTimeMillis();
		int count = 0;
		
		if (seperatedSqlList.isEmpty())
			count = this.executeBatch();
		else
			count = this.executeOneByOne();
		
		if (count > 0)
			log.debug("DB updated, " + count + " records affected, " + (System.currentTimeMillis() - startTime) + " ms used.");
	}

	/**
	 * Adds one list to the statement batches, creating each statement the first time it is needed.
	 * An order adds one confirmation insert and one request update and returns 2; a 15-field trade
	 * adds one insert and returns 1; any other size returns 0.
	 */
	private int updateData(List<FieldInfo> list, Connection conn, PreparedStatement[] pstmts) throws SQLException {
		int rowCnt = 0;
		FieldInfo fi = null;
		if (list.size() == this.getTableOrderColSize()) {
			fi = list.get(0);
			// Field 0 must hold the order's rec_num; it is trimmed and parsed, and it goes to
			// parameter 1 of both statements.
			int rec_num = Integer.parseInt(fi.getFieldValue().trim());
				
			// 加入委托确认队列
			if (pstmts[0] == null) {
				pstmts[0] = conn.prepareStatement(this.getSqlInsertCfm());
			}
			pstmts[0].setInt(1, rec_num);
			// Fields 1 through size-1 go to parameters 2 through size, in list order.
			for (int i = 1; i < this.getTableOrderColSize(); i++) {
				fi = list.get(i);
				// The name match here is case-sensitive; a checkord field is bound as bytes, with
				// null sent as an empty array.
				if ("checkord".equals(fi.getFieldName())) {
					pstmts[0].setBytes(i + 1, fi.getFieldValue() == null ? "".getBytes() : fi.getFieldValue().getBytes());
				} else {
					pstmts[0].setString(i + 1, fi.getFieldValue());
				}
			}
			pstmts[0].addBatch();
			rowCnt++;

			// 更新委托发送表状态
			if (pstmts[1] == null) {
				pstmts[1] = conn.prepareStatement(this.getSqlUpdateReq());
			}
			pstmts[1].setInt(1, rec_num);
			pstmts[1].addBatch();
			rowCnt++;

		} else if (list.size() == 15) {
			// 加入成交回报队列
			if (pstmts[2] == null) {
				pstmts[2] = conn.prepareStatement(this.getSqlInsertTrd());
			}
			for (int i = 0; i < list.size(); i++) {
				fi = list.get(i);
				// Field 3 of a trade is bound as an int after trimming; every other field is bound
				// as a string.
				if (i == 3) {
					pstmts[2].setInt(i + 1, Integer.parseInt(fi.getFieldValue().trim()));
				} else {
					pstmts[2].setString(i + 1, fi.getFieldValue());
				}
			}
			pstmts[2].addBatch();
			rowCnt++;
		}
		
		return rowCnt;
	}
	
	/**
	 * Oracle and DB2 get the value as bytes; every other database type gets it as a string.
	 */
	private void setBinaryData(PreparedStatement pstmt, int index, String value) throws SQLException {
		
		switch (connFactory.getDbType()) {
		case ConnectionFactory.DBMS_TYP_ORACLE:
		case ConnectionFactory.DBMS_TYP_DB2:
			pstmt.setBytes(index, value.getBytes());
			break;
		default:
			pstmt.setString(index, value);
			break;
		}
	}

	/**
	 * 查询ORDWTH中已经到柜台的委托数量
	 * 
	 * @return int
	 * @throws SQLException
	 */
	public int getProcessedRecNumFromOrdWth() throws SQLException {
		
		// Number of request rows whose status is P in any case.
		String sql = new StringBuilder()//
		.append(" select count(*) orderCount from ").append(this.requestTable)//
		.append(" WHERE UPPER(").append("status")
		.append(") = 'P'")//
		.toString();

		return queryNumber(sql, null, TIMEOUT_X_DEFAULT);
	}

	/**
	 * 查询ORDWTH2中已经确认的委托回报数量
	 * 
	 * @return int
	 * @throws SQLException
	 */
	public int getRecNumFromOrdWth2() throws SQLException {
		
		// Number of rows in the order confirmation table.
		String sql = " select count(*) orderCount from " + this.orderConfirmTable;
		
		return queryNumber(sql, null, TIMEOUT_X_DEFAULT);
	}

	private int getRecNumFromOrdWth2ViaWriterConn() throws SQLException {
		
		// Same count, but on the writer connection, for isWriterConnectionAvailable.
		String sql = " select count(*) orderCount from " + this.orderConfirmTable;
		
		return queryNumberViaWriterConn(sql, null, TIMEOUT_X_DEFAULT);
	}
	
	/**
	 * 查询CJHB已经确认的成交回报笔数
	 * 
	 * @return int
	 * @throws SQLException
	 */
	public int getRecNumFromCJHB() throws SQLException {
		
		// Number of rows in the trade confirmation table.
		String sql = " select count(*) tradeCount from " + this.tradeConfirmTable;

		return queryNumber(sql, null, TIMEOUT_X_DEFAULT);
	}
	
	private int getRecNumFromCJHBViaWriterConn() throws SQLException {
		
		// Same count, but on the writer connection.
		String sql = " select count(*) tradeCount from " + this.tradeConfirmTable;

		return queryNumberViaWriterConn(sql, null, TIMEOUT_X_DEFAULT);
	}

	/**
	 * Highest rec_num whose status is P, or 0 when there is none; a failure is logged with its SQL
	 * and rethrown.
	 */
	public int getSubmittedMaxRecNum() throws SQLException {

		int iResult = 0;

		String sql = new StringBuilder()//
		.append(" select max(rec_num) rec_num from ").append(this.requestTable)//
		.append(" WHERE UPPER(").append("status")
		.append(") = 'P'")//
		.toString();
		
		try {
			iResult = queryNumber(sql, null, TIMEOUT_X_DEFAULT);
			return iResult;
		} catch (SQLException sqle) {
			log.error("Fail to execute sql [" + sql + "]: ", sqle);
			throw sqle;
		}
	}

	/**
	 * The bound is exclusive and written into the SQL text: end 100 gives the highest P row among
	 * rec_num values below 100.
	 */
	public int getSubmittedMaxRecNum(int end) throws SQLException {

		int iResult = 0;
			
		String sql = new StringBuilder()//
		.append(" select max(rec_num) rec_num from ").append(this.requestTable)//
		.append(" WHERE ").append("rec_num").append(" < ").append(end)
		.append(" and UPPER(").append("status")
		.append(") = 'P'")//
		.toString();
		
		try {
			iResult = queryNumber(sql, null, TIMEOUT_X_DEFAULT);
			return iResult;
		} catch (SQLException sqle) {
			log.error("Fail to execute sql [" + sql + "]: ", sqle);
			throw sqle;
		}
	}
	
	/**
	 * Runs the given statement in its own transaction on the writer connection and returns the row
	 * count. It commits at once; on failure it rolls back, closes the statement and rethrows.
	 */
	public int updateDataNow(String pSql, int timeoutX) throws SQLException {
		
		log.debug(oper.getSessionId() + "[sql]:" + pSql);
		
		int i = 0;
		
		Connection updConn = connFactory.getWriterConnection(false);
		synchronized(updConn) {
			PreparedStatement pstmt = updConn.prepareStatement(pSql);
			try {
				pstmt.setQueryTimeout(timeout * timeoutX);
				i = pstmt.executeUpdate();
				updConn.commit();
				
				pstmt.close();
			} catch (SQLException se) {
				log.error("[RETRY] Fail to execute sql: " + pSql + " - ", se);
				updConn.rollback();
				
				pstmt.close();
				throw se;
			}
		}
		
		return i;
	}

	/**
	 * Does not commit; the caller commits, or rolls back on an exception. An order must affect
	 * exactly one row in each statement: if the request row is missing, the total is 1 and the
	 * exception makes the caller roll back the insert. Any list that is not order-sized is bound
	 * as a trade, unlike updateData, which requires exactly 15 fields.
	 */
	private int updateDataNow(List<FieldInfo> list, Connection conn) throws SQLException {
		int result = 0;
		if (list.size() == this.getTableOrderColSize()) {
			FieldInfo fi = list.get(0);
			int rec_num = Integer.parseInt(fi.getFieldValue().trim());

			// 插入委托确认表
			PreparedStatement pstmt = conn.prepareStatement(this.getSqlInsertCfm());
			try {
			pstmt.setInt(1, rec_num);
			for (int i = 1; i < this.getTableOrderColSize(); i++) {
				fi = list.get(i);
				if ("checkord".equals(fi.getFieldName())) {
					String val = fi.getFieldValue();
					
					if (val == null)
						val = "";
					
					pstmt.setBytes(i + 1, val.getBytes());
				} else {
					pstmt.setString(i + 1, fi.getFieldValue());
				}
			}
			pstmt.setQueryTimeout(timeout);
			result += pstmt.executeUpdate();
			} finally {
				pstmt.close();
			}

			// 更新委托发送表状态
			pstmt = conn.prepareStatement(this.getSqlUpdateReq());
			try {
			pstmt.setInt(1, rec_num);
			pstmt.setQueryTimeout(timeout);
			result += pstmt.executeUpdate();
			} finally {
				pstmt.close();
			}
			
			if (result < 2)
				throw new SQLException("One or two sql updating fail for: " + list);
		} else {
			// 插入成交回报表
			PreparedStatement pstmt = conn.prepareStatement(this.getSqlInsertTrd());
			for (int i = 0; i < list.size(); i++) {
				FieldInfo fi = list.get(i);
				if (i == 3) {
					pstmt.setInt(i + 1, Integer.parseInt(fi.getFieldValue().trim()));
				} else {
					pstmt.setString(i + 1, fi.getFieldValue());
				}
			}
			pstmt.setQueryTimeout(timeout);
			result += pstmt.executeUpdate();
			pstmt.close();
		}
		return result;
	}

	/**
	 * Marks as P every request row that is not already P and whose rec_num is in the confirmation
	 * table. It runs in one committed transaction with the longest timeout and returns the number
	 * of rows changed.
	 */
	public int synOrdwth() throws SQLException {
		String sql = new StringBuilder()
		.append("update ").append(this.requestTable)//
		.append(" set ").append("status").append(" = 'P' ")//
		.append(" WHERE upper(").append("status").append(")!='P' and")//
		.append(" ").append("rec_num")//
		.append(" in ").append("(select ").append("rec_num")//
		.append(" from ").append(this.orderConfirmTable).append(")").toString();
		return updateDataNow(sql, TIMEOUT_X_MAXIMUM);
	}
	
	/**
	 * Once the failure limit is reached this returns false without touching the database.
	 * Otherwise all three reader queries must succeed; this check does not reset uptFailCnt.
	 */
	public boolean isConnectionAvailable() {
		if (uptFailCnt >= MAX_FAIL_COUNT) {
			return false;
		}
		
		try {
			this.getMaxRecNumFromOrdWth();
			this.getRecNumFromOrdWth2();
			this.getRecNumFromCJHB();
		} catch (SQLException ex) {
			log.error(oper.getSessionId() + " fails to check database connection: ", ex);
			return false;
		}
		
		return true;
	}

	/**
	 * Same check, with the same three queries run on the writer connection.
	 */
	public boolean isWriterConnectionAvailable() {
		if (uptFailCnt >= MAX_FAIL_COUNT) {
			return false;
		}
		
		try {
			// 这里的方法不会reconnect
			this.getMaxRecNumFromOrdWthViaWriterConn();
			this.getRecNumFromOrdWth2ViaWriterConn();
			this.getRecNumFromCJHBViaWriterConn();
		} catch (SQLException ex) {
			log.error(oper.getSessionId() + " fails to check database writer connection: ", ex);
			return false;
		}
		
		return true;
	}
	
	/**
	 * Lists still queued are logged by count and dropped, so their data is not written.
	 */
	public void close() {
		odrsCount = 0;
		odrsRate = 0;
		
		log.info("Unupdated sql size: " + batchSqlQueue.size());
		batchSqlQueue.clear();
		log.info("Unupdated seperate sql size: " + seperatedSqlList.size());
		seperatedSqlList.clear();
		
	    connFactory.close();
	}
	
	public void closeReader() {
		connFactory.closeReaderConnection();
	}
	
	public void closeWriter() {
		connFactory.closeWriterConnection();
	}

	public String getRequestTable() {
		return requestTable;
	}
	
	public String getOrderConfirmTable() {
		return orderConfirmTable;
	}
	
	public String getTradeConfirmTable() {
		return tradeConfirmTable;
	}
	
	public int getBatchQueueSize() {
		return batchSqlQueue.size();
	}
	
	public int getSeparatedSqlSize() {
		if (seperatedSqlList == null)
			return 0;
		return seperatedSqlList.size();
	}
	
	/**
	 * The queue has the default LinkedBlockingQueue capacity, Integer.MAX_VALUE, so the offer
	 * succeeds unless that many lists are waiting.
	 */
	public boolean insertBatchQueue(List<FieldInfo> dataList) {
		return batchSqlQueue.offer(dataList);
	}
	
	// 检测队列中是否存在该记录
	public boolean existInBatchQueue(List<FieldInfo> dataList) {
		
		// contains relies on List.equals and so on FieldInfo.equals. The loop that follows
		// compares fields by toString instead.
		boolean result = batchSqlQueue.contains(dataList);
		if (result) {
			return result;
		}
		
		Iterator<List<FieldInfo>> iter = batchSqlQueue.iterator();
		  while (iter.hasNext()) { 
			  List<FieldInfo> element = iter.next(); 
			  // Lists are compared only when they have the same number of fields, position by
			  // position.
			  if (dataList.size() != element.size()) {
				  continue;
			  }
			  
			  // 逐个字段按字符串形式比较
			  int sameElementCnt = 0;
			  for (int i = 0; i < element.size(); i++) {
				  result = element.get(i).toString().equals(dataList.get(i).toString());
				  if (result) {
					  sameElementCnt++;
				  }
			  }
			  
			  // Every position must match: with 15 fields, 14 matches are not a duplicate.
			  if (sameElementCnt == element.size()) {
				  return true;
			  }
		  }
		
		
		return false;
	}
	
	public String getQuotedName(String origName) {
		
		return connFactory.getQuotedName(origName);
	}

	public String getReqColList() {
		
		// The request-table column list depends on the operator's current branchid/bcan flags.
		return connFactory.getReqColList(this.oper.getBranchIdAndBcanAvailable());
	}

	public int getDbType() {
		return connFactory.getDbType();
	}
	
	/**
	 * Closes the statement behind the result set first, so the statement that executeQuery left
	 * open is released; a null result set is ignored.
	 */
	private void closeResultSet(ResultSet rs) throws SQLException {
		if (rs == null)
			return;
		if (rs.getStatement() != null)
			rs.getStatement().close();
		rs.close();
	}

	public boolean needShowSQLExceptionMsg() {
		return connFactory.needShowSQLExceptionMsg();
	}
	
	/**
	 * The number of orders counted between the last two reset calls.
	 */
	public int getOrdersRate() {
		return this.odrsRate;
	}
	
	/**
	 * For example, 120 orders written since the previous reset make the rate 120 and start the
	 * counter again at 0.
	 */
	public void reset() {
		this.odrsRate = this.odrsCount;
		this.odrsCount = 0;
	}
	
	/**
	 * Checks the configuration the same way connect does, but does not clear the cached SQL, reset
	 * the failure count or open the reader and writer. The returned connection must be released
	 * with closeDBMaintanceConnection.
	 */
	public Connection connectDBMaintance() throws SQLException, ClassNotFoundException, ConfigurationException {
		requestTable = oper.getUserInfo().getRequestTable();
		if (null == requestTable || requestTable.equals(""))
			throw new ConfigurationException("委托发送表配置为空");
		orderConfirmTable = oper.getUserInfo().getOrderConfirmTable();
		if (null == orderConfirmTable || orderConfirmTable.equals(""))
			throw new ConfigurationException("委托确认表配置为空");
		tradeConfirmTable = oper.getUserInfo().getTradeConfirmTable();
		if (null == tradeConfirmTable || tradeConfirmTable.equals(""))
			throw new ConfigurationException("成交回报表配置为空");
		
		String jdbcDriver = oper.getUserInfo().getJdbcDriver();
		if (null == jdbcDriver || jdbcDriver.equals(""))
			throw new ConfigurationException("JDBC Driver配置为空");
		connFactory.setDriverName(jdbcDriver);
		String jdbcUrl = oper.getUserInfo().getJdbcUrl();
		if (null == jdbcUrl || jdbcUrl.equals(""))
			throw new ConfigurationException("JDBC URL配置为空");
		connFactory.setUrl(jdbcUrl);
		
		connFactory.setUserName(oper.getUserInfo().getDbUserName());
		connFactory.setPassword(oper.getUserInfo().getDbPwd());
		log.info("[" + oper.getSessionId() + "]" + connFactory.getDriverName() + "<" + connFactory.getUrl() + ", " + connFactory.getUserName() + ">");
		
		log.info("Tables " + requestTable + "/" + orderConfirmTable + "/" + tradeConfirmTable);
		// 库表维护使用独立的connection，不获取writer及reader的connection
		timeout = Configuration.getInstance().getSQLTimeout();
		
		// 获取一个库表维护专用connection，在关闭时记得调用closeDBMaintanceConnection方法
		return connFactory.getDBMaintenanceConnection(true);
	}
	
	public void closeDBMaintanceConnection() {
		connFactory.closeDBMaintenanceConnection();
	}
	
	// 通过库表维护专用connection查询
	public int getMaxRecNumFromOrdWthViaDBMaintanceConn() throws SQLException {
		
		// Reads from the maintenance connection, which connectDBMaintance must have opened.
		String sql = " select max(rec_num) maxRecNum from " + this.requestTable;
		
		// 注意这个connection需要在方法调用处关闭，即connectDBMaintance与closeDBMaintanceConnection配对使用
		Connection conn = connFactory.getDBMaintenanceConnection(false);
		
		return queryNumber(conn, sql, null, TIMEOUT_X_DEFAULT);
	}

	// 通过库表维护专用connection查询
	public int getMaxRecNumFromOrd2WthViaDBMaintanceConn() throws SQLException {
		
		// Same query on the order confirmation table.
		String sql = " select max(rec_num) maxRecNum from " + this.orderConfirmTable;
		
		// 注意这个connection需要在方法调用处关闭，即connectDBMaintance与closeDBMaintanceConnection配对使用
		Connection conn = connFactory.getDBMaintenanceConnection(false);
		
		return queryNumber(conn, sql, null, TIMEOUT_X_DEFAULT);
	}
	
	// 库表维护：按rec_num范围查询表内容
	public List<List<?>> queryViaDBMaintanceConn(TableType tableType, int fromSeq, int toSeq) throws Throwable {
		
		// A null type returns null. For the request and confirmation tables, rows come in rec_num
		// order with fromSeq excluded and toSeq included, so 100 to 200 gives rec_num 101 through
		// 200. The trade table ignores the range and returns all rows.
		if (tableType == null) {
			return null;
		}
		
		// 直接获取一个connection用于库操作
		Connection conn = connFactory.getDBMaintenanceConnection(false);
		
		if (conn == null) {
			throw new SQLException("数据库连接已经断开");
		}

		PreparedStatement pstmt = null;
		String sql = null;
		switch (tableType) {
		case RequestTableType:

			sql = new StringBuilder()//
			.append(" select * from ").append(this.requestTable)
			.append(" where ").append("rec_num").append(">").append(fromSeq).append(" and ")
			.append("rec_num").append("<=").append(toSeq)//
			.append(" order by ").append("rec_num")//
			.toString();
			
			break;
		
		case OrderConfirmTableType:

			sql = new StringBuilder()//
			.append(" select * from ").append(this.orderConfirmTable)
			.append(" where ").append("rec_num").append(">").append(fromSeq).append(" and ")
			.append("rec_num").append("<=").append(toSeq)//
			.append(" order by ").append("rec_num")//
			.toString();

			break;
		
		case TradeConfirmTableType:

			sql = " select * from " + this.tradeConfirmTable;
			
			break;

		default:
			throw new IllegalArgumentException("Not support");
		}
		
		pstmt = conn.prepareStatement(sql);
		// Uses the longest timeout, since a range query may return many rows.
		pstmt.setQueryTimeout(timeout * TIMEOUT_X_MAXIMUM);
		
		ResultSet rs = null;
		List<List<?>> list = new ArrayList<List<?>>();
		try {
			rs = pstmt.executeQuery();
			
			int columnIndex = 0;
			int size = rs.getMetaData().getColumnCount();
			
			while (rs.next()) {
				// 每列都以String保存，空值为null
				List<String> fields = new ArrayList<String>();
				String tmp;
				for (columnIndex = 1; columnIndex <= size; columnIndex++) {
					// Non-null values are trimmed with StringUtil.trimSpaceCharacter; SQL NULL
					// stays null in the list.
					tmp = rs.getString(columnIndex);
					if (tmp != null) {
						tmp = StringUtil.trimSpaceCharacter(tmp);
					}
					fields.add(tmp);
				}
				list.add(fields);
				
			}
		} catch (SQLException e) {
			log.error(oper.getSessionId() + " query table[" + tableType + "] has error", e);
			throw e;
		} finally {
			// rs is null only when executeQuery failed, so the statement is closed directly;
			// otherwise closeResultSet closes it.
			if (rs == null) {
				pstmt.close();
			}
			this.closeResultSet(rs);
		}
		// 不关闭connection，调用方关闭
		
		return list;
	}

	// 库表维护：清空表
	public void truncateViaDBMaintanceConn(TableType tableType) throws Throwable {
		
		// A null type does nothing. The truncate is followed by a commit, and the statement is
		// closed whether or not it succeeds, but the maintenance connection stays open.
		if (tableType == null) {
			return;
		}
		
		// 直接获取一个connection用于库操作
		Connection conn = connFactory.getDBMaintenanceConnection(false);
		
		if (conn == null) {
			throw new SQLException("数据库连接已经断开");
		}
		
		PreparedStatement pstmt = null;
		String sql = null;
		switch (tableType) {
		case RequestTableType:
			
			sql = " truncate table " + this.requestTable;
			
			break;
		
		case OrderConfirmTableType:
			
			sql = " truncate table " + this.orderConfirmTable;
			
			break;
		
		case TradeConfirmTableType:

			sql = " truncate table " + this.tradeConfirmTable;

			break;

		default:
			throw new IllegalArgumentException("Not support");
		}
		pstmt = conn.prepareStatement(sql);
		pstmt.setQueryTimeout(timeout * TIMEOUT_X_MAXIMUM);
		try {
			pstmt.executeUpdate();
			
			conn.commit();
		} catch (SQLException e) {
			log.error(oper.getSessionId() + " truncate table[" + tableType + "] has error", e);
			throw e;
		} finally {
			if (null != pstmt) {
				pstmt.close();
			}
		}
	}

	/**
	 * Gives callers direct access to the same factory and connections this accessor uses.
	 */
	public ConnectionFactory getConnFactory() {
		return connFactory;
	}
	
}
