/*
 * Turns already-extracted field values into fragments of a legacy record, chosen by a special-type
 * name. getPieceString looks the name up in typeMap and hands paramList and piecesMap to one
 * handler. paramList mostly holds keys into piecesMap (field name to value), but some handlers
 * read entries as literals such as a shift step or business type. Handlers pad, truncate, move
 * decimal points, add integers, or resolve instrument codes through the InqCommonRef singleton,
 * which also supplies the trade date. One lazily created instance holds typeMap; the date
 * formatter and zero-padding array are static and shared by every call.
 */
package sse.ngts.val2legacy.data.mapping;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import sse.ngts.connector.cs.ref.InqCommonRef;
import sse.ngts.connector.cs.ref.Instrument;
import sse.ngts.connector.cs.ref.NonTrdInstrument;
import sse.ngts.val2legacy.data.bean.OrderReq;

/**
 * 特殊处理类
 * 
 */
public class ToLegacySpecialType{
	//订单申报号
	private static final int TYPE_ORDERNO = 1;
	//订单数量
	private static final int TYPE_ORDRCNCLQTY = 2;
	//使用多个article
	private static final int TYPE_JOINT = 3;
	//帐户号码处理
	private static final int TYPE_INVACCCS = 4;
	//当前日期
	private static final int TYPE_CURRDATECS = 5;
	//CJBH 成交编号 本方交易申报号
	private static final int TYPE_TRADENO = 6;
	//库存回报的股东号处理
	private static final int TYPE_GDXM = 10;
	//库存回报的编号处理
	private static final int TYPE_BCYE = 11;
	//证券代码处理
	private static final int TYPE_STOCK = 12;
	//isix处理
	private static final int TYPE_ISIXCS = 13;
	//RI业务取证券代码处理
	private static final int TYPE_RIZQDM = 15;
	//ETF业务取证券代码处理
	private static final int TYPE_ETFZQDM = 16;
	//债券业务取证券代码处理
	private static final int TYPE_BONDZQDM = 17;
	//时间
	private static final int TYPE_TIME = 18;
	//时间
	private static final int TYPE_TIMECS = 19;
	//时间
	private static final int TYPE_TIMECFM = 20;
	//默认
	private static final int TYPE_DEFAULT = 23;
	//Property MjBh 买家营业部的代码处理
	private static final int TYPE_MJBH = 26;
	//非交易业务取证券代码处理
	private static final int TYPE_NONTRDZQDM = 27;
	//行权成交数量
	private static final int TYPE_EZCJSL = 28;
	//行权成交价格
	private static final int TYPE_EZCJJG = 29;
	//行权成交金额
    private static final int TYPE_EZCJJE = 30;
    //CJBH Delta
    private static final int TYPE_CJBHDELTA = 31;
    //左移处理
    private static final int TYPE_SHIFTLEFT = 32;
    //序列号处理
    private static final int TYPE_SEQNO = 33;
    //序列号处理
    private static final int TYPE_SEQNODELTA = 34;

	//默认补零字符序列
	private static final char[] DEFAULT_ZERO_CHAR_ARRAY = {'0','0','0','0','0','0','0','0','0','0','0','0','0','0','0','0','0','0','0','0'};

	/**
	 * EZ_FIRST selects the part of an EZ price below 100000000 and EZ_SECOND the part at or above
	 * it; any other first parameter makes the EZ handlers return null.
	 */
	private static final String EZ_FIRST = "1";
	
	private static final String EZ_SECOND = "2";

	/**
	 * Parses yyyyMMdd trade dates for julianDay; this single static instance is shared by every
	 * call.
	 */
	private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");

	private static final String JAN_FIRST = "0101";
	
	/**
	 * Milliseconds in 24 hours, used to turn the gap between two parsed dates into a whole-day
	 * count.
	 */
	private static final long DAY_IN_MS = 1000 * 60 * 60 * 24;
	
	private static final String NON_TRADE_SEG_TYP = "9";
	
	//券商信息中的指令推送组
	private static final String DEFAULT_HROM_ROUT_SET = "0992";
	
	private static Logger log = Logger.getLogger("ToLegacySpecialType");
	
	/**
	 * Keys are the specialType names getPieceString accepts; init fills it once, so a name not put
	 * there is rejected as unknown.
	 */
	private HashMap<String,Integer> typeMap = null;
	
	private static ToLegacySpecialType instance = null;
	
	private ToLegacySpecialType(){
		init();
	}
	
	private void init(){
		typeMap = new HashMap<String, Integer>();
		typeMap.put("OrderNo",TYPE_ORDERNO);
		typeMap.put("OrdrCnclQty", TYPE_ORDRCNCLQTY);
		typeMap.put("Joint", TYPE_JOINT);
		typeMap.put("InvAccCS", TYPE_INVACCCS);
		typeMap.put("CurrDateCS", TYPE_CURRDATECS);
		typeMap.put("TradeNo", TYPE_TRADENO);
		
		typeMap.put("Gdxm", TYPE_GDXM);
		typeMap.put("Bcye", TYPE_BCYE);
		typeMap.put("Stock", TYPE_STOCK);
		typeMap.put("IsixCS", TYPE_ISIXCS);
		typeMap.put("RIZqdm", TYPE_RIZQDM);
		typeMap.put("ETFZqdm", TYPE_ETFZQDM);
		typeMap.put("BondZqdm", TYPE_BONDZQDM);
		typeMap.put("Time", TYPE_TIME);
		typeMap.put("TimeCS", TYPE_TIMECS);
		typeMap.put("TimeCfm", TYPE_TIMECFM);
		typeMap.put("Default", TYPE_DEFAULT);
		typeMap.put("Mjbh", TYPE_MJBH);
		typeMap.put("NonTrdZqdm", TYPE_NONTRDZQDM);
		typeMap.put("EZCjsl", TYPE_EZCJSL);
		typeMap.put("EZCjjg", TYPE_EZCJJG);
		typeMap.put("EZCjje", TYPE_EZCJJE);
		typeMap.put("CjbhDelta", TYPE_CJBHDELTA);
		typeMap.put("ShiftLeft", TYPE_SHIFTLEFT);
		typeMap.put("SeqNo", TYPE_SEQNO);
		typeMap.put("SeqNoDelta", TYPE_SEQNODELTA);
	}
	
	/**
	 *单实例
	 */
	public static ToLegacySpecialType getInstance(){
		// The instance is built on the first call, and later calls return that same object with
		// its map already filled.
		if(instance == null)
			instance = new ToLegacySpecialType();
		return instance;
	}
	
	/**
	 * 根据特殊类型生成一段字符
	 */
	public String getPieceString(String specialType,List<String> paramList,Map<String, String> piecesMap,String rid,OrderReq orderReq){
		// An unregistered name is logged and yields null; the rid argument plays no part in the
		// dispatch.
		Integer type = typeMap.get(specialType);
		if(type == null){
			log.error("Unknown special type: "+specialType);
			return null;
		}
		switch(type){
		case TYPE_ORDERNO:
			return handleOrderNo(paramList, piecesMap);
	
		case TYPE_ORDRCNCLQTY:
			return handleOrdrCnclQty(paramList, piecesMap, orderReq);
			
		case TYPE_JOINT:
			return handleJoint(paramList,piecesMap);
			
		case TYPE_INVACCCS:
			return handleInvAccCS(paramList,piecesMap);
			
		case TYPE_CURRDATECS:
			return handleCurrDateCS(paramList,piecesMap);
			
		case TYPE_GDXM:
			return handleGdxm(paramList,piecesMap);
			
		case TYPE_BCYE:
			return handleBcye(paramList,piecesMap);
			
		case TYPE_STOCK:
			return handleStock(paramList,piecesMap);
			
		case TYPE_ISIXCS:
			return handleIsixCS(paramList,piecesMap);
		
		case TYPE_TIME:
			return handleTime(paramList,piecesMap);
		case TYPE_TIMECS:
			return handleTimeCS(paramList,piecesMap);
		case TYPE_TIMECFM:
			return handleTimeCfm(paramList,piecesMap);
		case TYPE_RIZQDM:
			return handleRIZqdm(paramList,piecesMap);
		case TYPE_ETFZQDM:
			return handleETFZqdm(paramList,piecesMap);
		case TYPE_BONDZQDM:
			return handleBondZqdm(paramList,piecesMap);
		case TYPE_NONTRDZQDM:
			return handleNonTrdZqdm(paramList,piecesMap);
		case TYPE_DEFAULT:
			return handleDefault(paramList,piecesMap);
		case TYPE_TRADENO:
			return handleTradeNo(paramList,piecesMap);
		case TYPE_MJBH:
			return handleMjbh(paramList,piecesMap);
		
		case TYPE_EZCJSL:
			return handleEZCjsl(paramList,piecesMap);
		case TYPE_EZCJJG:
			return handleEZCjjg(paramList,piecesMap);
		case TYPE_EZCJJE:
			return handleEZCjje(paramList,piecesMap);
			
		case TYPE_CJBHDELTA:
		    return handleCjbhDelta(paramList,piecesMap);
		case TYPE_SHIFTLEFT:
		    return handleShiftLeft(paramList,piecesMap);
		case TYPE_SEQNO:
		    return handleSeqNo(paramList,piecesMap);
		case TYPE_SEQNODELTA:
		    return handleSeqNoDelta(paramList,piecesMap);
		// Every name put into typeMap has a case above, so this branch is reached only if a
		// mapping is added without a matching case.
		default:
			log.error("No implementation for special type: "+specialType);
			return null;
		}
	}
	
	/**
	 * Requires a non-empty paramList, but builds the value only from the trade date and two
	 * constants: a 3-digit day of year, DEFAULT_HROM_ROUT_SET, then NON_TRADE_SEG_TYP.
	 */
	private String handleGdxm(List<String> paramList,Map<String, String> piecesMap){
		if(paramList == null || paramList.size() < 1)
			return "";
		String jDay = "";
		try{
			// A trade date that cannot be parsed yields an empty string rather than an exception.
			jDay = String.valueOf(julianDay());
		}catch(ParseException pe){
			return "";
		}
		StringBuffer sb = new StringBuffer();
		if(jDay.length() > 3)
			return "";
		// Left-pads the day number to three digits, so day 45 gives "045" and the whole result is
		// "04509929".
		sb.append(DEFAULT_ZERO_CHAR_ARRAY, 0, 3 - jDay.length());
		sb.append(jDay);
		//券商的指令回报分组
		sb.append(DEFAULT_HROM_ROUT_SET);
		sb.append(NON_TRADE_SEG_TYP);
		return sb.toString();
	}
	
	private String handleBcye(List<String> paramList,Map<String, String> piecesMap){
		if(paramList == null || paramList.size() < 1)
			return "";
		// Keeps the last 8 characters of the looked-up value, so "ABC12345678" gives "12345678";
		// shorter or missing values give "".
		String ordNo = piecesMap.get(paramList.get(0));
		if(ordNo == null || ordNo.length() < 8)
			return "";
		return ordNo.substring(ordNo.length() - 8);
		
	}
	
	/**
	 * Concatenates the values of every listed key in order, silently skipping keys absent from
	 * piecesMap.
	 */
	private String handleJoint(List<String> paramList,Map<String, String> piecesMap){
		//组合paramList list
		if(paramList.size() == 0)
			return "";
		StringBuffer sb = new StringBuffer();
		for(int i = 0; i < paramList.size();i++){
			String key = paramList.get(i);
			String temp = piecesMap.get(key);
			if(temp != null){
				sb.append(temp);
			}
		}
		return sb.toString();
	}

	private String handleStock(List<String> paramList,Map<String, String> piecesMap){
		if(paramList.size() == 0)
			return null;
		String temp = piecesMap.get(paramList.get(0));
		if(temp == null || temp.length() < 1){
			return null;
		}else{
			// A second parameter switches to a non-trading lookup by ISIN and that type, returning
			// "" on a miss; without it a trading-instrument miss returns null.
			if(paramList.size() > 1){
				String nonTyp = paramList.get(1);
				NonTrdInstrument nInstr = InqCommonRef.getInstance().searchNonTrdInstruByIsin(temp,nonTyp);
				if(nInstr == null){
					return "";
				}else{
					return nInstr.getOldInstId();
				}
			}
			Instrument instru = InqCommonRef.getInstance().searchInstrumentByIsin(temp);		
			if(instru == null){
				return null;
			}else{
				return instru.getInstId();
			}	
		}
	}

	/**
	 * Keeps the first 6 characters, so "12345678" becomes "123456"; values shorter than 6 give
	 * null.
	 */
	private String handleTime(List<String> paramList,Map<String, String> piecesMap){
		if(paramList.size() == 0)
			return null;
		String temp = piecesMap.get(paramList.get(0));
		if(temp == null || temp.length() < 6){
			return null;
		}else{
		    StringBuffer sb = new StringBuffer();
		    sb.append(temp.substring(0, 6));
			return sb.toString();
		}
	}
	
		/**
		 * Same truncation as handleTime, kept as a separate type name.
		 */
		private String handleTimeCfm(List<String> paramList,Map<String, String> piecesMap){
			if(paramList.size() == 0)
				return null;
			String temp = piecesMap.get(paramList.get(0));
			if(temp == null || temp.length() < 6){
				return null;
			}else{
			    StringBuffer sb = new StringBuffer();
			    sb.append(temp.substring(0, 6));
				return sb.toString();
			}
		}

	/**
	 * Returns the first parameter itself as a literal, without looking it up in piecesMap.
	 */
	private String handleDefault(List<String> paramList,Map<String, String> piecesMap){
		if(paramList.size() == 0)
			return null;
		return paramList.get(0);
	}

	/**
	 * Missing keys count as empty strings; the joined text keeps at most its last 5 characters, so
	 * "1234567" gives "34567".
	 */
	private String handleMjbh(List<String> paramList,Map<String, String> piecesMap){
		if(paramList.size() < 1)
			return null;
		StringBuffer sb = new StringBuffer();
		String str ;
		for(int i = 0;i< paramList.size();i++){
			str = piecesMap.get(paramList.get(i));
			if(str == null)
				str = "";
			sb.append(str);
		}
		
		String mjbh = sb.toString();
		int len = mjbh.length();
		if(len > 5)
			return mjbh.substring(len - 5);
		else
			return mjbh;
			
	}

	private String handleEZCjjg(List<String> paramList,Map<String, String> piecesMap){
		if(paramList.size() < 3)
			return null;
		String ezNum = paramList.get(0);
		String prc = piecesMap.get(paramList.get(1));
		String step = paramList.get(2);
		if(prc == null)
			return null;
		// The price must be a plain integer string, otherwise Long.parseLong throws
		// NumberFormatException.
		long price = Long.parseLong(prc);
		if(ezNum.equals(EZ_FIRST)){
			if(price < 100000000L){
			    return getShiftLeft(String.valueOf(price), step);
			}
			else{
				// Low part: 1234567890 gives 34567890, which is then shifted left by step digits.
				long tp = price % 100000000L;
				return getShiftLeft(String.valueOf(tp), step);
			}
		}else{
			if(ezNum.equals(EZ_SECOND)){
				if(price < 100000000L)
					return null;
				else{
					// High part: 1234567890 gives 1200000000; shifting by step plus 6 makes this
					// price times the quantity 1000000 from handleEZCjsl equal the amount
					// handleEZCjje yields with step alone.
					long tp = price - (price % 100000000L);
					int nStep = Integer.parseInt(step) + 6;
					return getShiftLeft(String.valueOf(tp), String.valueOf(nStep));
							
				}
			}
			else
				return null;
		}
	}

	/**
	 * The quantity paired with each price part: 1 for EZ_FIRST, 1000000 for EZ_SECOND.
	 */
	private String handleEZCjsl(List<String> paramList,Map<String, String> piecesMap){
		if(paramList.size() < 1)
			return null;
		String ezNum = paramList.get(0);
		if(ezNum.equals(EZ_FIRST)){
			return "1";
		}else{
			if(ezNum.equals(EZ_SECOND)){
				return String.valueOf(1000000);
			}
			else
				return null;
		}
	}

	/**
	 * Splits the price exactly as handleEZCjjg does, but shifts both parts by step only, so with
	 * quantity 1 the first amount equals its price.
	 */
	private String handleEZCjje(List<String> paramList,Map<String, String> piecesMap){
		if(paramList.size() < 3)
			return null;
		String ezNum = paramList.get(0);
		String prc = piecesMap.get(paramList.get(1));
		String step = paramList.get(2);
		
		if(prc == null)
			return null;
		long price = Long.parseLong(prc);
		if(ezNum.equals(EZ_FIRST)){
			if(price < 100000000L)
				return getShiftLeft(String.valueOf(prc), step);
			else{
				long tp = price % 100000000L;
				return getShiftLeft(String.valueOf(tp), step);
			}
		}else{
			if(ezNum.equals(EZ_SECOND)){
				if(price < 100000000L)
					return null;
				long tp = price - (price % 100000000L);
				return getShiftLeft(String.valueOf(tp), step);
			}
			else
				return null;
		}
	}

	private String handleOrderNo(List<String> paramList,Map<String, String> piecesMap){
		if(paramList.size() == 0){
			return null;
		}
		String ordrNo = piecesMap.get(paramList.get(0));
		// A missing or blank order number yields null, not an empty string.
		ordrNo = (ordrNo == null) ? "":ordrNo.trim();
		if(ordrNo.equals("")){
			return null;
		}else{
			//小于16位的，高位补零
			int len = ordrNo.length();
			if(len < 16){
				StringBuffer sb = new StringBuffer();
				sb.append(DEFAULT_ZERO_CHAR_ARRAY, 0, 16 - len);
				sb.append(ordrNo);
				ordrNo = sb.toString();
			}
			// Left-pads to 16 digits and then drops the first 8, so "12345" becomes
			// "0000000000012345" and then "00012345"; an 18-character value keeps its last 10.
			return ordrNo.substring(8);
		}
	}

	/**
	 * Same padding and cut as handleOrderNo, applied to the trade number.
	 */
	private String handleTradeNo(List<String> paramList,Map<String, String> piecesMap){
		if(paramList.size() == 0){
			return null;
		}
		String tradeNo = piecesMap.get(paramList.get(0));
		tradeNo = (tradeNo == null) ? "":tradeNo.trim();
		if(tradeNo.equals("")){
			return null;
		}else{
			//小于16位的，高位补零
			int len = tradeNo.length();
			if(len < 16){
				StringBuffer sb = new StringBuffer();
				sb.append(DEFAULT_ZERO_CHAR_ARRAY, 0, 16 - len);
				sb.append(tradeNo);
				tradeNo = sb.toString();
			}
			return tradeNo.substring(8);
		}
	}

	private String handleRIZqdm(List<String> paramList,Map<String, String> piecesMap){
		if(paramList.size() < 2)
			return null;
		String isix = piecesMap.get(paramList.get(0));
		String trdType = piecesMap.get(paramList.get(1));
		if(isix == null || trdType == null)
			return null;
		String bizType = "";
		// Trade types "1" to "4" map to R1 to R4; any other value leaves bizType empty, and that
		// empty type is still passed to the lookup.
		if(trdType.equals("1"))
			bizType = "R1";
		else
			if(trdType.equals("2"))
				bizType = "R2";
			else
				if(trdType.equals("3"))
					bizType = "R3";
				else
					if(trdType.equals("4"))
						bizType = "R4";
		NonTrdInstrument nti = InqCommonRef.getInstance().searchNonTrdInstruByIsix(isix, bizType);
		if(nti == null){
			return null;
		}
		else
			return nti.getOldInstId();
		
	}

	private String handleETFZqdm(List<String> paramList,Map<String, String> piecesMap){
		if(paramList.size() < 2)
			return null;
		String isix = piecesMap.get(paramList.get(0));
		String trdType = piecesMap.get(paramList.get(1));
		if(isix == null || trdType == null)
			return null;
		String bizType = "";
		// "E" maps to EC and "F" to ER; other trade types look up with an empty business type.
		if(trdType.equals("E"))
			bizType = "EC";
		else
			if(trdType.equals("F"))
				bizType = "ER";
		NonTrdInstrument nti = InqCommonRef.getInstance().searchNonTrdInstruByIsix(isix, bizType);
		if(nti == null){
			return null;
		}
		else
			return nti.getOldInstId();
		
	}

	private String handleBondZqdm(List<String> paramList,Map<String, String> piecesMap){
		if(paramList.size() < 2)
			return null;
		String isix = piecesMap.get(paramList.get(0));
		String trdType = piecesMap.get(paramList.get(1));
		if(isix == null || trdType == null)
			return null;
		String bizType = "";
		// "B" maps to BD and "D" to BW; other trade types look up with an empty business type.
		if(trdType.equals("B"))
			bizType = "BD";
		else
			if(trdType.equals("D"))
				bizType = "BW";
		NonTrdInstrument nti = InqCommonRef.getInstance().searchNonTrdInstruByIsix(isix, bizType);
		if(nti == null){
			return null;	
		}else{
			return nti.getOldInstId();
		}
	}

	private String handleNonTrdZqdm(List<String> paramList,Map<String, String> piecesMap){
		if(paramList.size() < 2)
			return null;
		String isix = piecesMap.get(paramList.get(0));
		if(isix == null)
			return null;
		// Unlike the RI, ETF and bond handlers, the business type is the literal second parameter,
		// not a piecesMap value.
		String bizType = paramList.get(1);
		NonTrdInstrument nti = InqCommonRef.getInstance().searchNonTrdInstruByIsix(isix, bizType);
		if(nti == null){
			return null;	
		}else{
			return nti.getOldInstId();
		}
	}

	private String handleOrdrCnclQty(List<String> paramList,Map<String, String> piecesMap,OrderReq orderReq){

		if(paramList.size() == 0){
			return null;
		}
		if(orderReq == null){
			return null;
		}else{
			String owflag = orderReq.getOWFlag();
			// The quantity is emitted only when the order's OWFlag starts with "M"; otherwise, and
			// when orderReq is null, the result is null.
			if(owflag != null && owflag.startsWith("M")){
				return piecesMap.get(paramList.get(0));
				
			}
			else
				return null;
		}
		
	}

	private String handleInvAccCS(List<String> paramList,Map<String, String> piecesMap){
		//处理paramList,里面放的字段名，按顺序，第一个是相应的InvAccType，第二个是InvAcctId.
		if(paramList.size() != 2)
			return null;
		String invAccTyp = piecesMap.get(paramList.get(0));
		String invAccNo = piecesMap.get(paramList.get(1));
		// invAccNo must be at most 9 characters so that the zero-padding count below is not
		// negative.
		if(invAccTyp == null || invAccNo == null || invAccTyp.trim().equals(""))
			return null;
		//头为accType，其后为高位补零至9位的accno.
		StringBuffer sb = new StringBuffer(invAccTyp);
		// Type first, then the number left-padded to 9 digits, so type "A" and number "1234" give
		// "A000001234".
		sb.append(DEFAULT_ZERO_CHAR_ARRAY, 0, 9 - invAccNo.length());
		sb.append(invAccNo);
		return sb.toString();
	}

	private String handleIsixCS(List<String> paramList,Map<String, String> piecesMap){
		if(paramList.size() != 1)
			return null;
		String isix = piecesMap.get(paramList.get(0));
		if(isix == null)
			return null;
		// Resolves the ISIX to a trading instrument and returns its InstId, or null when the value
		// or the instrument is missing.
		Instrument instr = InqCommonRef.getInstance().searchInstrumentByIsix(isix);
		if(instr == null){
			return null;
		}
			
		return instr.getInstId();
	}

	private String handleTimeCS(List<String> paramList,Map<String, String> piecesMap){
		if(paramList.size() != 1)
			return null;
		String time = piecesMap.get(paramList.get(0));
		if(time == null)
			return null;
		//高位补零至8位后取前6位
		StringBuffer sb = new StringBuffer();
		// Pads to 8 digits and keeps the first 6, so "9301500" becomes "09301500" and then
		// "093015"; values longer than 8 characters do not fit the padding.
		sb.append(DEFAULT_ZERO_CHAR_ARRAY, 0, 8 - time.length());
		sb.append(time);
		return sb.toString().substring(0, 6);
	}

	private String handleCurrDateCS(List<String> paramList,Map<String, String> piecesMap){
		// Ignores both arguments and returns the trade date exactly as InqCommonRef reports it.
		return InqCommonRef.getInstance().getTradeDate();
	}

	private String handleCjbhDelta(List<String> paramList,Map<String, String> piecesMap){
	    if(paramList.size() < 2)
	        return null;
	    String shtTrdNo = piecesMap.get(paramList.get(0));
	    String delta = piecesMap.get(paramList.get(1));
	    if(shtTrdNo == null || delta == null)
	        return null;
	    // Integer addition, so "100" and "5" give "105"; non-numeric text makes Integer.parseInt
	    // throw NumberFormatException.
	    return String.valueOf((Integer.parseInt(shtTrdNo) + Integer.parseInt(delta)));
	} 

	//交易日是当年的第几天
	private int julianDay() throws ParseException{
		// Assumes the trade date begins with a 4-digit year, which anchors the count at January 1
		// of that year.
		String tradeDate = InqCommonRef.getInstance().getTradeDate();
		String year = tradeDate.substring(0, 4);
		String beginDate = year + JAN_FIRST;
		
		Date tDate = sdf.parse(tradeDate);
		Date bDate = sdf.parse(beginDate);
		
		long period = tDate.getTime() - bDate.getTime();
		
		// Whole days elapsed plus one, so January 1 itself gives 1 and a date 40 days later gives
		// 41.
		return (int)(period / DAY_IN_MS) + 1;
		
	}
	
	private String handleShiftLeft(List<String> paramList,Map<String, String> piecesMap){
	    if(paramList.size() < 2)
	        return "";
	    String val = piecesMap.get(paramList.get(0));
	    // The step is a literal parameter, while the value comes from piecesMap; a missing value
	    // yields "".
	    String step = paramList.get(1);
	    
	    return getShiftLeft(val, step);
	    
	}

	//将数值字符串的小数点左移step位
	private String getShiftLeft(String val, String step){
	    // Moves the decimal point by editing the text, so no floating-point rounding occurs; a
	    // null value or step yields "".
	    if(val == null || step == null)
	        return "";
	    int leftStep = Integer.parseInt(step);
	    StringBuffer sb = new StringBuffer();
	    // The sign is set aside and re-emitted first so the digit counts below see only digits.
	    if(val.startsWith("-")){
	        val = val.substring(1);
	        sb.append('-');
	    }
	    int dotIndex = val.indexOf(".");
	    if(dotIndex == -1){
	        int len = val.length();
	        // For an integer string, "12345" with step 2 gives "123.45".
	        if(len > leftStep){
	        	sb.append(val.substring(0, len - leftStep));
	        	sb.append('.');
	        	sb.append(val.substring(len - leftStep));
	        }else{
	           // Too few digits: "5" with step 3 gives "0." plus two zeros plus "5", i.e. "0.005".
	           sb.append('0');
	           sb.append('.');
	           sb.append(DEFAULT_ZERO_CHAR_ARRAY,0,leftStep - len);
	           sb.append(val);
	        }
	    }else{
	        // For a decimal string, "1234.5" with step 2 gives "12.345".
	        if(dotIndex > leftStep){
	            sb.append(val.substring(0, dotIndex - leftStep));
	            sb.append('.');
	            sb.append(val.substring(dotIndex - leftStep, dotIndex));
	            sb.append(val.substring(dotIndex+1));
	        }else{
	            // Otherwise "-12.5" with step 2 gives "-0.125", with no extra zeros because
	            // dotIndex equals the step.
	            sb.append('0');
		        sb.append('.');
	            sb.append(DEFAULT_ZERO_CHAR_ARRAY,0,leftStep - dotIndex);
	            sb.append(val.substring(0,dotIndex));
	            sb.append(val.substring(dotIndex+1));
	        }   
	    }
	    return sb.toString();
	}

	private String handleSeqNo(List<String> paramList,Map<String, String> piecesMap){
	    /*
	     * 右对齐，高位补零至9位，最后一位填0
	     */
	    if(paramList.size() < 1)
	        return "";
	    String seqNo = piecesMap.get(paramList.get(0));
	    if(seqNo == null)
	        return "";
	    int len = seqNo.length();
	    // Any sequence number longer than 9 characters collapses to ten zeros.
	    if(len > 9)
	        return new String(DEFAULT_ZERO_CHAR_ARRAY,0,10);
	    StringBuffer sb = new StringBuffer();
	    // Right-aligns to 9 digits and appends a trailing "0", so "123" gives "0000001230".
	    sb.append(DEFAULT_ZERO_CHAR_ARRAY,0,9 - len);
	    sb.append(seqNo);
	    sb.append('0');
	    
	    return sb.toString();
	}

	private String handleSeqNoDelta(List<String> paramList,Map<String, String> piecesMap){
	    if(paramList.size() < 2)
	        return "";
	    String seqNo = piecesMap.get(paramList.get(0));
	    String delta = piecesMap.get(paramList.get(1));
	    if(seqNo == null || delta == null)
	        return "";
	    int len = seqNo.length();
	    if(len > 9)
	        return new String(DEFAULT_ZERO_CHAR_ARRAY,0,10);
	    
	    StringBuffer sb = new StringBuffer();
	    sb.append(DEFAULT_ZERO_CHAR_ARRAY,0,9 - len);
	    sb.append(seqNo);
	    // Same 9-digit alignment as handleSeqNo, but the delta value replaces the trailing "0"; a
	    // delta longer than one character makes the result longer than 10.
	    sb.append(delta);
	    
	    return sb.toString();
	}
}
