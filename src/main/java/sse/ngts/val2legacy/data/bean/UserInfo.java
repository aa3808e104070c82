/*
 * Holds the settings of one user: PBU and operator code, login and database passwords, table
 * names, JDBC driver and URL, and an ordered list of link pairs with a retry count and timeout for
 * the remote link. Most setters normalize their input, turning null into an empty string and
 * trimming table, database user and JDBC values. They then log the result prefixed with the PBU.
 * Setting the PBU first gives later log lines their prefix; before that, the prefix is empty.
 */
package sse.ngts.val2legacy.data.bean;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class UserInfo {
	
	private static Logger log = Logger.getLogger("UserInfo");

	private int index=0;				//索引
	private String pbu="";				//PBU
	private String operCode="";			//操作码
	private String pwd="";				//密码
	
	private String dbUserName="";		//注册数据库用户名
	private String dbPwd="";			//注册数据库密码
	
	private String requestTable="";		//委托请求表
	private String orderConfirmTable="";//委托确认表
	private String tradeConfirmTable="";//成交确认表
	
	private String jdbcDriver="";   	//JDBC驱动名
	private String jdbcUrl="";      	//JDBC连接串
	
	private ArrayList<LinkPair> linkPairLst;	//链接对列表
	
	/**
	 * These defaults apply until a setter runs: 3 retries and a 10-second timeout.
	 */
	private int wanRetry=3;				//远程链接重试次数
	private int currentWanTimeout=10;	//当前链接超时秒数

	private String localPwd="";			//本地密码
	private String localDBPwd="";		//本地登录DB密码
	
	private boolean isDeleted=false;	//是否已注销
	
	public UserInfo(int pIndex)
	{
		index=pIndex;
		linkPairLst=new ArrayList<LinkPair>();
	}
	/**
	 * Sets the index to -1 instead of taking one.
	 */
	public UserInfo(){
		index=-1;
		linkPairLst=new ArrayList<LinkPair>();
	}
	

	public int getIndex() {
		return index;
	}


	public void setWanRetry(int retry)
	{
		log.info(pbu+","+"WanRetry="+retry);
		wanRetry=retry;
	}
	
	public int getWanRetry()
	{
		return wanRetry;
	}
	
	
	public void setCurrentWanTimeout(int currentWanTimeout) {
		this.currentWanTimeout = currentWanTimeout;
	}
	/**
	 * Converts the stored seconds to milliseconds, e.g. the default of 10 gives 10000.
	 */
	public int getCurrentWanTimeoutInMills() {
		return currentWanTimeout*1000;
	}
	
	/**
	 * Null pairs are skipped. The logged position is the list size after adding, so it is 1-based:
	 * the first pair logs as [1], though getLinkPair(0) returns it.
	 */
	public void addLnkPair(LinkPair lp)
	{
		if(lp==null)
			return;
		
		linkPairLst.add(lp);
		int index=linkPairLst.size();
		log.info(pbu+","+"["+index+"]:"+"CsIP="+lp.getCsIP());
		log.info(pbu+","+"["+index+"]:"+"LocalIP="+lp.getLocalIP());
		log.info(pbu+","+"["+index+"]:"+"WanTimeout="+lp.getTimeout()+" seconds");
	}
	

	
	/**
	 * Removing a pair shifts every later pair down by one position, so a saved index beyond idx
	 * then points at the next pair.
	 */
	public void removeLnkPair(int idx)
	{
		linkPairLst.remove(idx);
	}
	
	public int getLnkPairNum()
	{
		return linkPairLst.size();
	}
	/**
	 * An index at or past the size returns null instead of throwing, and the index must not be
	 * negative.
	 */
	public LinkPair getLinkPair(int i)
	{
		if(i<linkPairLst.size())
		{
			return linkPairLst.get(i);
		}
		
		return null;
	}

	/**
	 * Returns the live list, so changes made through it affect this user directly.
	 */
	public ArrayList<LinkPair> getLinkPairLst()
	{
		return linkPairLst;
	}
	
	
	public void setTradeConfirmTable(String mTradeConfirmTable) {
		this.tradeConfirmTable = mTradeConfirmTable==null?"":mTradeConfirmTable.trim();
		log.info(pbu+","+"tradeConfirmTable="+tradeConfirmTable);
	}
	
	public void setRequestTable(String mRequestTable) {
		this.requestTable = mRequestTable==null?"":mRequestTable.trim();
		log.info(pbu+","+"requestTable="+requestTable);
		
	}
	
	
	/**
	 * Passwords map null to an empty string but keep surrounding spaces and are not logged.
	 */
	public void setPwd(String pwd) {
		this.pwd = pwd==null?"":pwd;
	
	}
	public void setOrderConfirmTable(String mOrderConfirmTable) {
		this.orderConfirmTable = mOrderConfirmTable==null?"":mOrderConfirmTable.trim();
		log.info(pbu+","+"orderConfirmTable="+orderConfirmTable);
	}
	
	public void setDbUserName(String dbUserName) {
		this.dbUserName = dbUserName==null?"":dbUserName.trim();
		log.info(pbu+","+"dbUserName="+dbUserName);
	}
	
	public void setDbPwd(String dbPwd) {
		this.dbPwd = dbPwd==null?"":dbPwd;
	}
	
	public String getDbPwd() {
		return dbPwd;
	}
	
	public String getDbUserName() {
		return dbUserName;
	}
	
	
	
	public String getOrderConfirmTable() {
		return orderConfirmTable;
	}
	
	

	public String getPwd() {
		return pwd;
	}
	
	public String getRequestTable() {
		return requestTable;
	}

	public String getTradeConfirmTable() {
		return tradeConfirmTable;
	}
	
	/**
	 * Concatenates the PBU and operator code with no separator, e.g. PBU "12345" and code "001"
	 * give "12345001".
	 */
	public String getUserName()
	{
		return pbu+getTrader();
	}
	
	public void setJdbcDriver(String jdbcDriver)
	{
		this.jdbcDriver=jdbcDriver==null?"":jdbcDriver.trim();
		log.info(pbu+","+"jdbcDriver="+jdbcDriver);
	}
	
	public void setJdbcUrl(String jdbcUrl)
	{
		this.jdbcUrl=jdbcUrl==null?"":jdbcUrl.trim();
		log.info(pbu+","+"jdbcUrl="+jdbcUrl);
	}
	
	public String getJdbcDriver()
	{
		return this.jdbcDriver;
	}
	
	public String getJdbcUrl()
	{
		return this.jdbcUrl;
	}
	public String getPbu() {
		return pbu;
	}
	public void setPbu(String pbu) {
		this.pbu = pbu;
	}
	public String getTrader()
	{
		return this.operCode;
	}
	public String getOperCode() {
		return operCode;
	}
	public void setOperCode(String operCode) {
		this.operCode = operCode;
	}

	public void setLocalPwd(String localPwd)
	{
		this.localPwd=localPwd;
	}
	
	public String getLocalPwd()
	{
		return this.localPwd;
	}
	
	public void setLocalDBPwd(String localPwd)
	{
		this.localDBPwd=localPwd;
	}
	
	public void setIsDeleted(boolean isDeleted) {
		this.isDeleted = isDeleted;
	}
	
	public String getLocalDBPwd()
	{
		return this.localDBPwd;
	}
	
	public boolean isIsDeleted() {
		return isDeleted;
	}
	
}
