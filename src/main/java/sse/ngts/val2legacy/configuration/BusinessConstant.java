package sse.ngts.val2legacy.configuration;

/**
 * Shared constants for business codes, message ids, table column names, sizes and error codes.
 * Codes are compared as exact strings, so "E" and "e" are different values.
 */
public interface BusinessConstant
{
	//---ETI_BIZ_PAR_CODE 定义---
	//撤销指定交易
	/**
	 * 撤销指定交易
	 */
	public static final String CODE_DESIGNATION = "799999";
	//撤销指定交易取消
	/**
	 * 撤销指定交易取消 
	 */
	public static final String CODE_DESIGNATION_CANCEL = "799998";
	//A股口令激活
	/**
	 * A股口令激活
	 */
	public static final String CODE_ASH_PASSWORD_ACTIVATION = "799988";
	//B股口令激活
	/**
	 * B股口令激活
	 */
	public static final String CODE_BSH_PASSWORD_ACTIVATION = "939988";
	//撤销REPO席位
	/**
	 * 撤销REPO席位
	 */
	public static final String CODE_REPO_CANCEL = "799996";
	//余券转出
	/**
	 * 余券转出
	 */
	public static final String CODE_SURPLUS_TRANSFER = "799981";
	//归还券归还
	/**
	 * 归还券归还
	 */
	public static final String CODE_SHARES_RETURN = "799982";
	//质押券转入
	/**
	 * 质押券转入
	 */
	public static final String CODE_COLLATERAL_TRANSFER = "799983";
	//融券标的转入
	/**
	 * 融券标的转入
	 */
	public static final String CODE_SHARES_TRANSFER = "799984";
	
	
	/* explicit NonTrdType Type id for announcement */
	public static final String NON_TRD_TYPE_IS = "IS"; /* Instrument Suspension */
	public static final String NON_TRD_TYPE_IN = "IN"; /* Instrument New  */
	public static final String NON_TRD_TYPE_IE = "IE"; /* Instrument Exhausted  */
	public static final String NON_TRD_TYPE_IO = "IO"; /* Instrument Other  */
	public static final String NON_TRD_TYPE_OV = "OV"; /* Price Operation  */
	public static final String NON_TRD_TYPE_CV = "CV"; /* Change Vote  */
	public static final String NON_TRD_TYPE_CR = "CR"; /* Convertible Bond Resume  */
	/**
	 * R1 to R4 have matching one-character trade types TRD_TYP_R1 to TRD_TYP_R4 ("1" to "4").
	 * Change each pair together.
	 */
	public static final String NON_TRD_TYPE_R1 = "R1"; /* 单方面固定收益质押式购回交易 */
	public static final String NON_TRD_TYPE_R2 = "R2"; /* 双方面固定收益质押式购回交易 */
	public static final String NON_TRD_TYPE_R3 = "R3"; /* 单方面约定购回交易 */
	public static final String NON_TRD_TYPE_R4 = "R4"; /* 双方面约定购回交易 */	
	public static final String NON_TRD_TYPE_OS = "OS"; /* Party Suspension  */
	public static final String NON_TRD_TYPE_OC = "OC"; /* Party Cancellation */
	public static final String NON_TRD_TYPE_OR = "OR"; /* Repo Suspension  */
	public static final String NON_TRD_TYPE_OD = "OD"; /* Repo Revivified  */	
	public static final String NON_TRD_TYPE_OT = "OT"; /* Newly Repo Party  */
	public static final String NON_TRD_TYPE_OF = "OF"; /* Other Message  */
	public static final String NON_TRD_TYPE_EC = "EC"; /* ETF Creation  */
	public static final String NON_TRD_TYPE_ER = "ER"; /* ETF Redemption  */
	public static final String NON_TRD_TYPE_WE = "WE";  /* Warrant addition and exhaustion */
	public static final String NON_TRD_TYPE_VT = "VT";  /*Qualifications of Vote Trading*/
	/**
	 * BD and BW have matching trade types TRD_TYP_BD "B" and TRD_TYP_BW "D".
	 */
	public static final String NON_TRD_TYPE_BD = "BD";  /*债券大宗报盘*/
	public static final String NON_TRD_TYPE_BW = "BW";  /*债券大宗撤单*/
	public static final String NON_TRD_TYPE_FS = "FS";  /* 开启交易通知 */
	public static final String NON_TRD_TYPE_FC = "FC";  /* 关闭交易通知 */

	/* 非交易指令发送时，沪股通ETF申赎组合成分券有特殊的交易类别  */
	public static final String TRD_TYP_EC = "E"; /* ETF申购并且沪股通ETF标志为Y */
	public static final String TRD_TYP_ER = "F"; /* ETF赎回并且沪股通ETF标志为Y */
	/**
	 * The lower-case "e" and "f" are separate codes from "E" and "F". Never compare trade types
	 * ignoring case.
	 */
	public static final String TRD_TYP_EC_SZZJ = "e"; /* ETF申购并且创设赎回标志为1 */
	public static final String TRD_TYP_ER_SZZJ = "f"; /* ETF赎回并且创设赎回标志为1 */
	public static final String TRD_TYP_BD = "B"; /* 债券大宗报盘*/
	public static final String TRD_TYP_BW = "D"; /* 债券大宗撤单*/
	public static final String TRD_TYP_R1 = "1"; /* 单方面固定收益质押式购回交易 */
	public static final String TRD_TYP_R2 = "2"; /* 双方面固定收益质押式购回交易 */
	public static final String TRD_TYP_R3 = "3"; /* 单方面约定购回交易 */
	public static final String TRD_TYP_R4 = "4"; /* 双方面约定购回交易 */	
	
	/**
	 * These char constants must equal the first character of the matching String constants:
	 * TRD_TYP_EC, TRD_TYP_ER, TRD_TYP_BD and TRD_TYP_BW. Edit both forms together.
	 */
	public static final char TRD_TYP_EC_CHAR = 'E'; /* char  of ETF申购 */
	public static final char TRD_TYP_ER_CHAR = 'F'; /* char of ETF赎回 */
	public static final char TRD_TYP_BD_CHAR = 'B'; /* char of 债券大宗报盘 */
	public static final char TRD_TYP_BW_CHAR = 'D'; /* char of 债券大宗撤单 */
	
			
	
	/* order Buy and Sell */
	public static final String BS_COD_BUY  = "B";  /* buy delegate */
	/**
	 * The same "B"/"S" values are used in the trade table's bs column.
	 */
	public static final String BS_COD_SELL = "S";  /* sell delegate */
	
	/* others */
	public static final int PBU_ID_LENGTH = 5;
	
	public static final int TRADER_ID_LENGTH = 6;
	
	// Final Error Code **** For transaction rejected case(TXN_REJ)
	public static final int ERR_CODE_STATE_NOT_READY 		= 11246;
	public static final int ERR_CODE_NO_DESTINATION_TO_ROUTE 		= 10756;
	public static final int ERR_CODE_BACKEND_ARCH_ERROR 		= 508;
	public static final int ERR_CODE_BACKEND_APP_ERROR 		= 507;
	
	public static final int ERR_CODE_TXN_REJECTED			= 13300;
	public static final int ERR_CODE_BOUNCE_BACK			= 13306;
	public static final int ERR_CODE_BUSY_TXN_REJECT		= 10008;
	
	public static final int ERR_CODE_ARCH_CS_BOUNCE_BACK			= 13312; /*Arch_CS bounce back*/
	
	public static final int ERR_CODE_ORDER_RESUBMISSION     = 11270; /*暂停订单重新提交*/
	//RID Message Type
	public static final String RID_NEW_ORDER           								= "106";
	public static final String RID_NEW_SHORT_ORDER           						= "338";
	public static final String RID_DEL_ORDER = "108";

	public static final String RID_DESIGNATION         = "161";//撤销指定交易
	public static final String RID_CANCEL_DESIGNATION  = "162";//撤销指定交易取消
	
	public static final String RID_NEW_NON_TRD_ORDER		= "127"; //债券非交易申请
	public static final String RID_DEL_NON_TRD_ORDER		="129";	//债券非交易撤单申请
	public static final String RID_NEW_IPO_TRD_ORDER		="130";	//IPO证券认购委托
	public static final String RID_DEL_IPO_TRD_ORDER		="139";	//IPO证券认购撤单
	public static final String RID_NEW_ETF_TRD_ORDER		="144";	//ETF实时申购/赎回
	public static final String RID_NEW_VOTE_ORDER			="196";	//投票申请
	
	public static final String RID_BOND_REGISTRATION		="195"; //债券质押式回购转质押登记
	public static final String RID_BOND_BD_BW				="330"; //债券大宗交易委托
	public static final String RID_PASSWORD_ACTIVATION		="187"; //重激活密码
	/**
	 * Unlike the other RID constants this one is a short, not a String. Compare it numerically,
	 * not with equals on a string.
	 */
	public static final short RID_INQUIRE_GLOBAL_TIME_SCHEDULE = 341;
	
	public static final String  ORDER_PROCESSED            = "P"; /* 指令订单已被系统报盘处理过*/
	
	public static final int FE_ERR_UNKNOWN_ERROR = 10000;
	
	// DAL ORDER table Column Names 
	public static final String  TBL_REQ_COL_REC_NUM	="rec_num"	;//	编号
	/**
	 * The request and response tables use the same column names. A change to one name may need the
	 * same change in the other table.
	 */
	public static final String  TBL_REQ_COL_DATE	="date"	;//	日期
	public static final String  TBL_REQ_COL_TIME	="time"	;//	时间
	public static final String  TBL_REQ_COL_REFF	="reff"	;//	外部引用号
	public static final String  TBL_REQ_COL_ACC	="acc"	;// 股东代码
	public static final String  TBL_REQ_COL_STOCK	="stock"	;//	证券代码
	public static final String  TBL_REQ_COL_BS	="bs"	;//	买卖标志
	public static final String  TBL_REQ_COL_PRICE	="price"	;//	委托价格
	public static final String  TBL_REQ_COL_QTY	="qty"	;//	委托数量
	public static final String  TBL_REQ_COL_STATUS	="status"	;//	订单状态
	public static final String  TBL_REQ_COL_OWFLAG	="owflag"	;//	ow预处理标志
	public static final String  TBL_REQ_COL_ORDREC	="ordrec"	;//	??是order表 的rec_num
	public static final String  TBL_REQ_COL_FIRMID	="firmid"	;//	结算证券公司代码
	public static final String  TBL_REQ_COL_CHECKORD	="checkord"	;//	??是复核订单????
	public static final String  TBL_REQ_COL_BRANCHID	="branchid"	;//	版块编号
	public static final String  TBL_REQ_COL_BCAN	="bcan"	;//	可用于银码港资金账号

	// DAL RESPONSE table Column Names             
	public static final String  TBL_RSP_COL_REC_NUM	="rec_num"	;//	颁发系统生编号
	public static final String  TBL_RSP_COL_DATE	="date"	;//	日期
	public static final String  TBL_RSP_COL_TIME	="time"	;//	时间
	public static final String  TBL_RSP_COL_REFF	="reff"	;//	订单号
	public static final String  TBL_RSP_COL_ACC	="acc"	;//	股东代码
	public static final String  TBL_RSP_COL_STOCK	="stock"	;//	证券代码
	public static final String  TBL_RSP_COL_BS	="bs"	;//	买卖方向
	public static final String  TBL_RSP_COL_PRICE	="price"	;//	委托价格
	public static final String  TBL_RSP_COL_QTY	="qty"	;//	委托数量
	public static final String  TBL_RSP_COL_STATUS	="status"	;//	当前状态
	public static final String  TBL_RSP_COL_QTY2	="qty2"	;//	当前状态状态量
	public static final String  TBL_RSP_COL_REMARK	="remark"	;//	状值描述
	public static final String  TBL_RSP_COL_STATUS1	="status1"	;//	前一状态
	public static final String  TBL_RSP_COL_TEORDERNUM	="teordernum"	;//	??是order
	public static final String  TBL_RSP_COL_OWFLAG	="owflag"	;//	ow预处理标志
	public static final String  TBL_RSP_COL_ORDREC	="ordrec"	;//	??是order表 的rec_num
	public static final String  TBL_RSP_COL_FIRMID	="firmid"	;//	结算证券公司代码
	public static final String  TBL_RSP_COL_CHECKORD	="checkord"	;//	??是复核订单????
	public static final String  TBL_RSP_COL_BRANCHID	="branchid"	;//	版块编号
	public static final String  TBL_RSP_COL_BCAN	="bcan"	;//	可用于银码港资金账号

	// DAL TRADE table Column Names             
	
	public static final String  TBL_TRD_COL_GDDM	="gddm" 	;//	股东代码
	public static final String  TBL_TRD_COL_GDXM	="gdxm" 	;//	股东姓名
	public static final String  TBL_TRD_COL_BCRQ	="bcrq" 	;//	本次成交日期
	public static final String  TBL_TRD_COL_CJBH	="cjbh" 	;//	成交编号
	public static final String  TBL_TRD_COL_GSDM	="gsdm" 	;//	交易编码
	public static final String  TBL_TRD_COL_CJSL	="cjsl" 	;//	成交数量
	public static final String  TBL_TRD_COL_BCYE	="bcye" 	;//	本次余额
	public static final String  TBL_TRD_COL_ZQDM	="zqdm" 	;//	证券代码
	public static final String  TBL_TRD_COL_SBSJ	="sbsj" 	;//	申报时间
	public static final String  TBL_TRD_COL_CJSJ	="cjsj" 	;//	成交时间
	public static final String  TBL_TRD_COL_CJJG	="cjjg" 	;//	成交价格
	public static final String  TBL_TRD_COL_CJJE	="cjje" 	;//	成交金额
	public static final String  TBL_TRD_COL_SQBH	="sqbh" 	;//	申请编号
	public static final String  TBL_TRD_COL_BS	="bs"   	;//	买卖方向   标准对NTS TT的消息格式要求 定为 B－买；  S－卖
	public static final String  TBL_TRD_COL_MJBH	="mjbh" 	;//	买或卖成交编号
	
    //ORDER TBL COLUMN COUNT
	public static final int TABLE_ORDER_COL_SIZE                     = 18;
	/**
	 * The base order row has 18 columns. Add one when either branchid or bcan is present (19) and
	 * two when both are (20).
	 */
	public static final int TABLE_ORDER_BRANCHID_OR_BCAN_COL_SIZE   = 19;
	public static final int TABLE_ORDER_BRANCHID_AND_BCAN_COL_SIZE  = 20;
        
    //TRADE TBL COLUMN COUNT
	public static final int TABLE_TRADE_COL_SIZE					=	15;
	/**
	 * Trade indices run 0 to 14 with no gaps. They must stay below TABLE_TRADE_COL_SIZE (15) and
	 * follow the column order of the row.
	 */
	public static final int TABLE_TRADE_INDEX_GDDM			=	0;
	public static final int TABLE_TRADE_INDEX_GDXM			=	1;
	public static final int TABLE_TRADE_INDEX_BCRQ			=	2;
	public static final int TABLE_TRADE_INDEX_CJBH			=	3;
	public static final int TABLE_TRADE_INDEX_GSDM			=	4;
	public static final int TABLE_TRADE_INDEX_CJSL			=	5;
	public static final int TABLE_TRADE_INDEX_BCYE			=	6;
	public static final int TABLE_TRADE_INDEX_ZQDM			=	7;
	public static final int TABLE_TRADE_INDEX_SBSJ			=	8;
	public static final int TABLE_TRADE_INDEX_CJSJ			=	9;
	public static final int TABLE_TRADE_INDEX_CJJG			=	10;
	public static final int TABLE_TRADE_INDEX_CJJE			=	11;
	public static final int TABLE_TRADE_INDEX_SQBH			=	12;
    public static final int TABLE_TRADE_INDEX_BS            =  13; 
	public static final int TABLE_TRADE_INDEX_MJBH			=	14;
	
	
	
	/*ETF 因子*/
	public static final int ETF_FACTOR_SHIFT = 6;
	/**
	 * 10^6 = 1,000,000, which is a shift of ETF_FACTOR_SHIFT (6) decimal places. Keep the two in
	 * step.
	 */
	public static final int ETF_FACTOR = (10*10*10*10*10*10);
	/**
	 * (10^4) * (10^4) = 100,000,000. This still fits in an int, but an int greater than 21
	 * multiplied by it overflows (21 * 10^8 < 2,147,483,647 < 22 * 10^8). Multiply in long.
	 */
	public static final int ETF_ZJ_BASE = (100*100) * (100*100) ;
	
	/*沪市特殊竞价交易方式*/
    public static final String ASHR = "ASHR";//A股
    public static final String BSHR = "BSHR";//B股
    
    /*标准券ComGrp 30005 COM_ID*/
    public static final String INSTR_ID_STANDARD_BOND = "888880";
    public static final String INSTR_ID_NON_TRADING = "NTROUT";
    
    /*时间同步 即是否需要时间同步*/
    public static final String TIME_SYNC_IND_YES = "Y";
    public static final String TIME_SYNC_IND_NO = "N";
}
