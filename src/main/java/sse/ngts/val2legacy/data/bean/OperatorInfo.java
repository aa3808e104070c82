/*
 * Tracks one operator, identified by PBU and operator code, as a mutable status record: its state,
 * latest work text, addresses, and counters for order requests, confirmations and trades. The
 * state is one of five int codes, and getStateDesc turns the current code into a display label
 * through the static getStateStr.
 */
package sse.ngts.val2legacy.data.bean;

public class OperatorInfo {
	
	//状态
	/*
	 * 停止
	 * 初始化中
	 * 运行
	 * 正在注销
	 * 正在登录
	 * */
	public static final int STATUS_STOP=1;			//停止
	/**
	 * The codes run from 1 to 5 with no gaps, and getStateStr matches these exact values in its
	 * switch.
	 */
	public static final int STATUS_INITIALIZING=2;	//初始化中
	public static final int STATUS_RUNNING=3;		//运行
	public static final int STATUS_LOGOUTTING=4;	//正在注销
	public static final int STATUS_LOGINING=5;		//正在登录
	 
	
	private String operator="";			//操作码
	private String pbu="";				//BU
	private int state=STATUS_STOP;		//状态
	private String work="";				//最新工作
	private String localip="";			//本地IP
	private String csip="";				//CS IP
	private int orderCount=0;			//委托请求入库数量
	private int confirmCount=0;			//委托请求回报数量
	private int tradeCount=0;			//委托成交回报数量
	private int capability=0;			//委托能力
	private int maxRecNum=0;			//最大LSOR序列号
	/**
	 * Only the PBU and operator code are fixed here, and neither has a setter; every other field
	 * starts at its empty string or 0 default, and the state starts as stopped.
	 */
	public OperatorInfo(String pPbu,String pOperCode)
	{
		pbu=pPbu;
		operator=pOperCode;
		state=STATUS_STOP;
	}



	public String getOperator() {
		return operator;
	}
	
	public String getPbu() {
		return pbu;
	}

	public int getState() {
		return state;
	}
	
	public String getStateDesc()
	{
		return getStateStr(state);
	}
	/**
	 * Maps a state code to its label; any value outside 1 to 5, such as 0, yields an empty string
	 * rather than an error.
	 */
	public static String getStateStr(int state)
	{
		switch(state)
		{
		case STATUS_STOP:
			return "停止";
		case STATUS_INITIALIZING:
			return "初始化中";
		case STATUS_RUNNING:
			return "运行";
		case STATUS_LOGOUTTING:
			return "正在注销";
		case STATUS_LOGINING:
			return "正在登录";
		default:
			return "";
		}
			
	}
	

	/**
	 * Accepts any int unchecked, so a code such as 9 is stored and later described as an empty
	 * string.
	 */
	public void setState(int state) {
		this.state = state;
	}

	public String getWork() {
		return work;
	}

	public void setWork(String work) {
		this.work = work;
	}

	public String getLocalip() {
		return localip;
	}

	public void setLocalip(String localip) {
		this.localip = localip;
	}

	public String getCsip() {
		return csip;
	}

	public void setCsip(String csip) {
		this.csip = csip;
	}

	public int getOrderCount() {
		return orderCount;
	}

	public void setOrderCount(int orderCount) {
		this.orderCount = orderCount;
	}

	public int getConfirmCount() {
		return confirmCount;
	}

	public void setConfirmCount(int confirmCount) {
		this.confirmCount = confirmCount;
	}

	public int getTradeCount() {
		return tradeCount;
	}

	public void setTradeCount(int tradeCount) {
		this.tradeCount = tradeCount;
	}
	
	public int getCapability()
	{
		return capability;
	}
	
	public void setCapability(int pCapability)
	{
		capability=pCapability;
	}
	
	public int getMaxRecNum()
	{
		return maxRecNum;
	}
	
	public void setMaxRecNum(int pRecNum)
	{
		maxRecNum=pRecNum;
	}

	
	
	private short missid = 0;
	
	public short getMissid() {
		return missid;
	}
	public void setMissid(short missid) {
		this.missid = missid;
	}
	
}
