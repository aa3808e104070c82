/*
 * Checks an order request against validation rules and returns the first failing error code, or
 * null when the order passes. A single lazily created instance loads the basic and advanced rule
 * tables from XML resources when it is constructed. getValidation first runs the basic rules on
 * every order. It then classifies the stock code and applies checks for that class, the advanced
 * rules keyed by class and order flag, and checks on the account's flag. The branch-id check runs
 * last, and only if nothing failed before it.
 */
package sse.ngts.val2legacy.data.validation;

import java.net.URL;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import sse.ngts.connector.cs.ref.InqCommonRef;
import sse.ngts.connector.cs.ref.NonTrdInstrument;
import sse.ngts.val2legacy.configuration.BusinessConstant;
import sse.ngts.val2legacy.data.bean.OrderReq;
import sse.ngts.val2legacy.data.parser.AdvancedValidationParser;
import sse.ngts.val2legacy.data.parser.BasicValidationParser;
import sse.ngts.val2legacy.exception.BrokenJarException;

public class Validation implements BusinessConstant {
	
	private static final String							CONFIG_DIR = "sse/ngts/val2legacy/data/xml/";
	private static final String							VALIDATION_DIR = CONFIG_DIR + "validation/";
	
	private static Validation							validation = null;
	private InqCommonRef								inqCommonRef = null;
	private BasicValidationTable						basicValidationTable = null;
	private AdvancedValidationTable						advancedValidationTable = null;
	
	private static Logger								log = Logger.getLogger("Validation");
	
	// Patterns
	private static Pattern								patternPrcConstOne = Pattern.compile("0*[1](|([.]0+))");
	/**
	 * Same expression as patternPrcConstOne: it accepts the value one with optional leading zeros
	 * and an all-zero fraction, so "1", "001" and "1.00" match while "1.5" and "1." do not.
	 */
	private static Pattern								patternQtyConstOne = Pattern.compile("0*[1](|([.]0+))");
	/**
	 * Accepts a non-negative number with at most two significant decimals: "12", "12.3", "12.34"
	 * and "12.340" match, but "12.345" does not.
	 */
	private static Pattern								patternPrcVT = Pattern.compile("0*[0-9]+(|([.][0-9]{1,2})|([.][0-9]{2}0+))");
	/**
	 * Accepts one to three integer digits with an optional all-zero fraction: "100" and "100.00"
	 * match, "1000" and "1.5" do not.
	 */
	private static Pattern								patternPrcOTOF = Pattern.compile("0*[0-9]{1,3}(|([.]0+))");
	private static Pattern								patternORDLPTLXY = Pattern.compile("ORD|LPT|LXY");
	/**
	 * Matches "ORD" or one of L, M, N, B, C followed by "PT", for example "MPT".
	 */
	private static Pattern								patternORDPT = Pattern.compile("ORD|[LMNBC]PT");
	/**
	 * Matches one of L, M, N, B, C followed by XY, RZ, RQ or PC, for example "LRZ" or "CPC".
	 */
	private static Pattern								patternRZRQ = Pattern.compile("[LMNBC](XY|RZ|RQ|PC)");

	private static final String							OWFLAG_INT_ORDER = "ORD";
	private static final String							OWFLAG_DEL_ORDER = "WTH";
	private static final String							OWFLAG_LXY = "LXY";
	
	/**
	 * Requires exactly five digits, so "00123" passes but "123" fails.
	 */
	private static Pattern								patternBRANCHID = Pattern.compile("[0-9]{5}");
	/**
	 * Together with the five-digit pattern, this limits branch ids to 00000 through 65535.
	 */
	private static int                                  MAX_BRANCHID = 65535;
	
	/**
	 * Built on the first call; every later call returns that same instance and its loaded tables.
	 */
	public static Validation getInstance() {
		if (validation == null) {
			validation = new Validation();
		}
		return validation;
	}
	
	/**
	 * Both XML files are found through the system class loader. If either is missing, a
	 * BrokenJarException is thrown and no instance is stored.
	 */
	private Validation() {
		inqCommonRef = InqCommonRef.getInstance();
		URL url = ClassLoader.getSystemResource(VALIDATION_DIR + "BasicValidation.xml");
		if (url == null) {
			throw new BrokenJarException("程序Jar包不完整，BasicValidation.xml不存在");
		}
		BasicValidationParser bvp = new BasicValidationParser();
		basicValidationTable = bvp.parse(url);
		url = ClassLoader.getSystemResource(VALIDATION_DIR + "AdvancedValidation.xml");
		if (url == null) {
			throw new BrokenJarException("程序Jar包不完整，AdvancedValidation.xml不存在");
		}
		AdvancedValidationParser avp = new AdvancedValidationParser();
		advancedValidationTable = avp.parse(url);
		log.info("All validation configuration file loaded.");
	}
	
	public String getValidation(OrderReq orderReq) {
		String val = null;
		// 通一合法性校验
		val = getBasicValidation(orderReq);
		// Code-specific checks run only after every basic rule has passed.
		if (val == null) {
			String stockType = getStockType(orderReq.getStock(), orderReq.getBS());
			String nonTrdOrdTyp = null;
            // Any flag other than WTH, including LPT or LXY, is reduced to ORD, so advanced keys
            // end in either ".ORD" or ".WTH".
            String owflag = getOriOwflag(orderReq.getOWFlag());
			// For this code, a withdrawal gets 412, a raw flag other than ORD/LPT/LXY gets 1028,
			// and the price and quantity must each equal one.
			if (stockType.equals("799996")) {			// 转股回售
				if (!owflag.equals(OWFLAG_INT_ORDER)) {
					return "412";
				} else if (!patternORDLPTLXY.matcher(orderReq.getOWFlag()).matches()) {
					return "1028";
				} else if (!patternPrcConstOne.matcher(orderReq.getPrice()).matches()) {
					return "1025";
				} else if (!patternQtyConstOne.matcher(orderReq.getQty()).matches()) {
					return "1026";
				}
			} else if (stockType.equals("799999") || stockType.equals("799998")) {	// 质押式入库/出库
				if (!owflag.equals(OWFLAG_INT_ORDER)) {
					return "412";
				} else if (!patternORDLPTLXY.matcher(orderReq.getOWFlag()).matches()) {
					return "1028";
				}
			} else if (stockType.equals("799988") || stockType.equals("939988")) {	// 交易结算资金归集
				if (!owflag.equals(OWFLAG_INT_ORDER)) {
					return "412";
				} else if (!patternORDLPTLXY.matcher(orderReq.getOWFlag()).matches()) {
					return "1028";
				}
			} else if (stockType.equals("799981") || stockType.equals("799982") || stockType.equals("799983")) {	// 信息类BCP
				// The raw flag is tested here, so ORD and LPT are rejected with 1028 and only LXY
				// and WTH pass.
				if (!(orderReq.getOWFlag().equals(OWFLAG_LXY) || orderReq.getOWFlag().equals(OWFLAG_DEL_ORDER))) {	// 允许删除报单
					return "1028";
				}
				// For example, an LXY order on 799981 uses the key "799981.ORD".
				val = getAdvancedValidation(stockType + "." + owflag, orderReq);
			} else if (stockType.equals("799984")) {
				if (!(orderReq.getOWFlag().equals("LPT") || orderReq.getOWFlag().equals("ORD") || orderReq.getOWFlag().equals(OWFLAG_DEL_ORDER))) {	// 允许删除报单
					return "1028";
				}
				val = getAdvancedValidation(stockType + "." + owflag, orderReq);
			} else if (stockType.equals("N")) {
				// Non-trading instruments are subdivided by an order type looked up from the
				// request; a null or empty type gives 1022.
				nonTrdOrdTyp = InqCommonRef.getInstance().getNonTrdType(orderReq);
				if (nonTrdOrdTyp == null || nonTrdOrdTyp.length() == 0) {
					log.error("Invalid Field stock:[" + orderReq.getStock() + "]");
					return "1022";
				}
				if (nonTrdOrdTyp.equals("OC") || nonTrdOrdTyp.equals("OR") || nonTrdOrdTyp.equals("OS")) {
					String price = orderReq.getPrice();
					if (!patternPrcConstOne.matcher(price).matches()) {
						return "1025";
					}
				} else if (nonTrdOrdTyp.equals("EC") || nonTrdOrdTyp.equals("ER") || nonTrdOrdTyp.equals("BD") || nonTrdOrdTyp.equals("BW")) {
					String price = orderReq.getPrice();
					if (!patternPrcConstOne.matcher(price).matches()) {
						return "1025";
					} else if (!owflag.equals(OWFLAG_INT_ORDER)) {
						return "412";
					}
				} else if (nonTrdOrdTyp.equals("VT")) {
					String price = orderReq.getPrice();
					if (!patternPrcVT.matcher(price).matches()) {
						return "1025";
					} else if (!owflag.equals(OWFLAG_INT_ORDER)) {
						return "412";
					}
				} else if (nonTrdOrdTyp.equals("OT") || nonTrdOrdTyp.equals("OF")) {
					String price = orderReq.getPrice();
					if (!patternPrcOTOF.matcher(price).matches()) {
						return "1025";
					}
				} else if (nonTrdOrdTyp.equals("R1") || nonTrdOrdTyp.equals("R2") || nonTrdOrdTyp.equals("R3") || nonTrdOrdTyp.equals("R4")) {
					if (!owflag.equals(OWFLAG_INT_ORDER)) {
						return "412";
					}
				} else if (nonTrdOrdTyp.equals("OD")) {
					// The quantity is parsed as a whole int, and anything above 100 gives 1026.
					if (Integer.parseInt(orderReq.getQty()) > 100) {
						return "1026";
					}
				}
				// Non-withdrawal orders on non-trading instruments must carry a raw flag of ORD,
				// LPT or LXY.
				if (owflag.equals(OWFLAG_INT_ORDER) && !patternORDLPTLXY.matcher(orderReq.getOWFlag()).matches()) {
					return "1028";
				} 
			}
			// Every class reaches this point unless it already returned, including "I" with keys
			// such as "I.ORD"; a key with no rule list passes.
			val = getAdvancedValidation(stockType + "." + owflag, orderReq);
			if (val == null) {
				// 通用资金类校验
				if (orderReq.getAcc().startsWith("E")) {		// 委托给营业部的Acc字段以E来标识
					// E accounts reject ORD and the xPT flags (275); other accounts reject any
					// flag matched by patternRZRQ (274).
					if (patternORDPT.matcher(orderReq.getOWFlag()).matches()) {
						return "275";
					}
				} else {
					if (patternRZRQ.matcher(orderReq.getOWFlag()).matches()) {
						return "274";
					}
				}
			}
		}
		// This runs only when every earlier check passed, so a branch-id error never hides an
		// earlier code.
		if (val == null) {
			// 特殊处理的校验
			// 营业部编号校验，范围为0-65535，空串时忽略该域
			String branchId = orderReq.getBranchId();
			if (!branchId.equals("")) {
				Matcher m = patternBRANCHID.matcher(branchId);
				if (!m.matches()) {
					return "1102";
				}
				int bid = Integer.parseInt(branchId);
				// A value can pass the five-digit pattern and still be too large: "70000" is
				// rejected here with 1102.
				if (bid > MAX_BRANCHID) {
					return "1102";
				}
			}
		}
		return val;
	}

    /**
     * Calling equals on the constant means a null flag is also treated as ORD.
     */
    private String getOriOwflag(String owflag) {
        if (!OWFLAG_DEL_ORDER.equals(owflag)) {
            return OWFLAG_INT_ORDER;
        }

        return OWFLAG_DEL_ORDER;
    }

	/**
	 * Applies every basic rule in table order and skips a rule when the request returns null for
	 * its field. The first mismatch is logged and its error code returned. A null table means
	 * nothing is checked.
	 */
	private String getBasicValidation(OrderReq orderReq) {
		if (basicValidationTable == null) {
			return null;
		}
		List<BasicValidationElement> list = basicValidationTable.getFieldList();
		int size = list.size();
		for (int i=0; i<size; ++i) {
			BasicValidationElement bve = list.get(i);
			String name = bve.getField();
			Pattern valPattern = bve.getValidationPattern();
			String value = orderReq.getField(name);
			if (value != null) {
				if (!valPattern.matcher(value).matches()) {
					log.error("Invalid Field " + name + ":[" + value + "]");
					return bve.getErrorCode();
				}
			}
		}
		return null;
	}
	
	/**
	 * Works like getBasicValidation but uses only the rules stored under the key; a null table or
	 * an unknown key lets the order pass.
	 */
	private String getAdvancedValidation(String key, OrderReq orderReq) {
		if (advancedValidationTable == null) {
			return null;
		}
		List<AdvancedValidationElement> list = advancedValidationTable.getFieldList(key);
		if (list == null) {
			return null;
		}
		int size = list.size();
		for (int i=0; i<size; ++i) {
			AdvancedValidationElement ave = list.get(i);
			String name = ave.getField();
			Pattern valPattern = ave.getValidationPattern();
			String value = orderReq.getField(name);
			if (value != null) {
				if (!valPattern.matcher(value).matches()) {
					log.error("Invalid Field " + name + ":[" + value + "]");
					return ave.getErrorCode();
				}
			}
		}
		return null;
	}
	
	// 定义债券报单代码分类规则
	private String getStockType(String stock, String buyCode) {
		// Nine fixed codes are returned as their own class to select their branches in
		// getValidation. Any other code becomes "N" when a non-trading instrument is found for the
		// stock and buy/sell code, and "I" otherwise.
		NonTrdInstrument nonTrdInstru;
		String type = "";
		if (stock.equals("799999")) {
			type = stock;
		} else if (stock.equals("799998")) {
			type = stock;
		} else if (stock.equals("799988")) {
			type = stock;
		} else if (stock.equals("939988")) {
			type = stock;
		} else if (stock.equals("799996")) {
			type = stock;
		} else if (stock.equals("799981")) {	// 信息类BCP
			type = stock;
		} else if (stock.equals("799982")) {	// 信息类BCP
			type = stock;
		} else if (stock.equals("799984")) {
			type = stock;
		} else if (stock.equals("799983")) {    //信息类BCP
            type = stock;
		} else {
			nonTrdInstru = inqCommonRef.searchNonTrdInstruByInstId(stock, buyCode);
			if (nonTrdInstru != null) {
				type = "N";
			} else {
				type = "I";
			}
		}
		return type;
	}
}
