/*
 * Holds one set of connection and table settings as plain fields: a seat, an operator, JDBC
 * driver, URL and user, the names of three tables, and a retry count and timeout for the remote
 * link. Every getter returns exactly what its setter last stored, with no trimming, checks or
 * defaults beyond Java's null and 0.
 */
package sse.ngts.val2legacy.data.bean;

public class ConfigInfo {

	
	private String seat;
	private String operator;			//营业部
	private String jdbcDriver;			//JDBC驱动名
	private String jdbcURL;				//jdbc连接URL
	private String dbUser;				//jdbc连接数据库用户名
	/**
	 * Table names are kept as given, so a null or padded name reaches the caller unchanged.
	 */
	private String orderTable;			//委托报文表
	private String confirmTable;		//委托确认表
	private String tradeTable;			//成交确认表
	
	/**
	 * Both int settings stay 0 until set, and the class applies no range check or unit conversion
	 * to them.
	 */
	private int wanRetry;				//远程链接重试次数
	private int wanTimepout;			//远程连接超时时间
	
	
	public String getConfirmTable() {
		return confirmTable;
	}
	public void setConfirmTable(String confirmTable) {
		this.confirmTable = confirmTable;
	}
	public String getDbUser() {
		return dbUser;
	}
	public void setDbUser(String dbUser) {
		this.dbUser = dbUser;
	}
	public String getJdbcDriver() {
		return jdbcDriver;
	}
	public void setJdbcDriver(String jdbcDriver) {
		this.jdbcDriver = jdbcDriver;
	}
	public String getJdbcURL() {
		return jdbcURL;
	}
	public void setJdbcURL(String jdbcURL) {
		this.jdbcURL = jdbcURL;
	}

	public String getOperator() {
		return operator;
	}
	public void setOperator(String operator) {
		this.operator = operator;
	}
	
	public String getOrderTable() {
		return orderTable;
	}
	
	
	public void setOrderTable(String orderTable) {
		this.orderTable = orderTable;
	}
	public String getSeat() {
		return seat;
	}
	public void setSeat(String seat) {
		this.seat = seat;
	}
	public String getTradeTable() {
		return tradeTable;
	}
	public void setTradeTable(String tradeTable) {
		this.tradeTable = tradeTable;
	}
	public int getWanRetry() {
		return wanRetry;
	}
	public void setWanRetry(int wanRetry) {
		this.wanRetry = wanRetry;
	}
	public int getWanTimepout() {
		return wanTimepout;
	}
	public void setWanTimepout(int wanTimepout) {
		this.wanTimepout = wanTimepout;
	}

	

	
	
}
