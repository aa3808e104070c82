/*
 * Constants for a status display: field indexes 0 to 11 plus FLD_ALL at -1; Chinese texts for each
 * work stage, from connecting to the database through market close and logout; and warning levels
 * from 0 (unknown) through green and yellow to 3 (red).
 */
package sse.ngts.val2legacy.configuration;

public interface GUIConstant
{
	public static final int FLD_ALL = -1;
	public static final int FLD_ICON = 0;
	public static final int FLD_SEAT = 1;
	public static final int FLD_OPER = 2;
	public static final int FLD_STATE = 3;
	public static final int FLD_CSIP = 4;
	public static final int FLD_LOCALIP = 5;
	public static final int FLD_WORK = 6;
	public static final int FLD_SENT = 7;
	public static final int FLD_RESPONSE = 8;
	public static final int FLD_TRADE = 9;
	public static final int FLD_CAPABILITY = 10;
	public static final int FLD_MAXREC = 11;
	
	public static final String TEXT_READY = "";
	public static final String WORK_CONNECT_TO_DB = "连接数据库";
	public static final String WORK_CONNECT_TO_CS = "连接交易主机";    
    public static final String WORK_CHECK_DB = "检查数据库";
	public static final String WORK_INQ_REF = "获取参考数据";
	public static final String WORK_INQ_GTS = "获取交易时间表";
	public static final String WORK_BEFORE_TRADE = "等待开市";
	public static final String WORK_BREAK = "等待开市";
	public static final String WORK_MARKET_CLOSE = "已闭市";
	public static final String WORK_FEEDING = "开市";
	public static final String WORK_LOGOUT = "注销操作员";
	public static final String TEXT_UNKNOWN_ERROR = "未知错误";
	public static final String WORK_CAN_LOGOUT = "可停止";
	 
	/**
	 * The levels are plain ints in ascending order, so two levels can be compared numerically to
	 * find the more severe one.
	 */
	public static final int WARNING_LEVEL_UNKNOWN = 0;
	public static final int WARNING_LEVEL_GREEN = 1;
	public static final int WARNING_LEVEL_YELLOW = 2;
	public static final int WARNING_LEVEL_RED = 3;	
}
