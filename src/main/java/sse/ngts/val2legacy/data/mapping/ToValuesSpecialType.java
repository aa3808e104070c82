/*
 * Turns a configured special-type name plus its parameter list into one string field, built from
 * an order request, a trader code, the shared reference data in InqCommonRef, or the clock. The
 * single instance fills typeMap once, and getPieceString looks the name up there and switches to
 * one handler per code. Most handlers treat paramList entries as field names read through
 * orderReq.getField, and return null when parameters or fields are missing. The CS handlers mostly
 * wrap a base handler and turn an empty result into null. getShiftRight and simpleValue rewrite
 * decimal strings as text.
 */
package sse.ngts.val2legacy.data.mapping;

import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import sse.ngts.connector.cs.ref.InqCommonRef;
import sse.ngts.connector.cs.ref.Instrument;
import sse.ngts.connector.cs.ref.NonTrdInstrument;
import sse.ngts.val2legacy.configuration.BusinessConstant;
import sse.ngts.val2legacy.configuration.Configuration;
import sse.ngts.val2legacy.data.bean.OrderReq;

public class ToValuesSpecialType implements BusinessConstant {
	/**
	 * Codes stored as typeMap values and switched on in getPieceString, so each must stay distinct
	 * and keep a matching case; 14 and 22 are not assigned.
	 */
	private static final int TYPE_INVACCTTYPCOD = 1;
	private static final int TYPE_INVACCTNO = 2;
	private static final int TYPE_ISINCOD = 3;
	private static final int TYPE_DEFAULT = 4;
	private static final int TYPE_PARTSUBGRPIDCOD = 5;
	private static final int TYPE_PARTNOTXT = 6;
	private static final int TYPE_ORDREXPDAT = 7;
	private static final int TYPE_NONORDTYP = 8;
	private static final int TYPE_QTY = 9;
	private static final int TYPE_PRICE = 10;
	private static final int TYPE_NONTRDORDAMT = 11;
	private static final int TYPE_DIVSELCT = 12;
	private static final int TYPE_HLDFROMTO = 13;
	private static final int TYPE_TOFUNDID = 15;
    private static final int TYPE_BSH = 16;
    private static final int TYPE_PBU = 17;
    private static final int TYPE_BRNID = 18;
    private static final int TYPE_ORDRTYPCOD = 19;
    private static final int TYPE_ORDRRESCOD = 20;
    private static final int TYPE_ORDREXEPRC = 21;
    private static final int TYPE_MAININTENTION = 23;
    private static final int TYPE_SUBINTENTION = 24;
    private static final int TYPE_CREDITTAG = 25;
    private static final int TYPE_ORDREXEPRCCS = 26;
    private static final int TYPE_QTYCS = 27;
    private static final int TYPE_INVACCTNOCS = 28;
    private static final int TYPE_RECNUMCS = 29;
    private static final int TYPE_BRNIDCS = 30;
    private static final int TYPE_ORDRMASKCS = 31;
    private static final int TYPE_ORDRCODCS = 32;
    private static final int TYPE_MEMBISTIDCODCS = 33;
    private static final int TYPE_MEMBBRNIDCODCS = 34;
    private static final int TYPE_USERORDNUMCS = 35;
    private static final int TYPE_ISIXCODP = 36;
    private static final int TYPE_TIMEFE = 37;
    private static final int TYPE_EXTRAMASK = 38;
    private static Logger log = Logger.getLogger("ToValuesSpecialType");

	/**
	 * Matches 100 with optional leading zeros and an optional dot followed by at least one zero,
	 * e.g. "100", "0100", "100.00"; "100." and "100.5" do not match. The next pattern does the
	 * same for 101.
	 */
	private static final Pattern patternDivSelctU = Pattern.compile("0*100(|([.]0+))");
	private static final Pattern patternDivSelctC = Pattern.compile("0*101(|([.]0+))");
	private static final Pattern PATTERN_OTHER_NON_TRADING_TYPE = Pattern.compile("Y[A-Z]");
	/**
	 * Groups: $1 sign, $2 leading zeros, $3 integer part, $6 fraction up to its last non-zero
	 * digit. Replacing with $1$3$6 trims both ends, e.g. "007.2500" -> "7.25", "12.000" -> "12",
	 * "-0.50" -> "-0.5". A group that did not match adds nothing.
	 */
	private static Pattern patternSimpleValue = Pattern.compile("(-|)(0*)(0|[1-9][0-9]*)((([.][0-9]*[1-9])0*|([.]0+))|)");
	/**
	 * Holds twenty zeros. getShiftRight appends a prefix of it, so shift steps must stay within
	 * 20.
	 */
	private static final char[] DEFAULT_ZERO_CHAR_ARRAY = new char[] { '0', '0', '0', '0', '0', '0', '0', '0', '0',
			'0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0' };
    /**
     * Values 0..4 written by handleExtraMask. Bit 8 below sits above all of them, so OR-ing it in
     * never changes the credit value.
     */
    private static final int NULL_CREDIT_TAG = 0; //非信用
    private static final int COLL_CREDIT_TAG = 1; //担保品买入
    private static final int MRGN_CREDIT_TAG = 2; //融资买入
    private static final int BRW_CREDIT_TAG = 3; //融券卖出
    private static final int CLOS_CREDIT_TAG = 4; //平仓
    private static final int ORDR_NEW_BRNID_TAG = 8; //新营业部编号

	/**
	 * Maps special-type names to the TYPE_ codes. Lookups are exact and case-sensitive, so a
	 * configured name such as "ordrTypCod" must match the key as written.
	 */
	private HashMap<String, Integer> typeMap = null;
	private static ToValuesSpecialType instance = null;

	private ToValuesSpecialType() {
		init();
	}

	/**
	 * Runs once from the private constructor. Each key added here needs a case in getPieceString,
	 * or it falls into the default branch.
	 */
	private void init() {
		typeMap = new HashMap<String, Integer>();
		typeMap.put("InvAcctTypCod", TYPE_INVACCTTYPCOD);
		typeMap.put("InvAcctNo", TYPE_INVACCTNO);
		typeMap.put("IsinCod", TYPE_ISINCOD);
		typeMap.put("Default", TYPE_DEFAULT);
		typeMap.put("PartSubGrpIdCod", TYPE_PARTSUBGRPIDCOD);
		typeMap.put("PartNoTxt", TYPE_PARTNOTXT);
		typeMap.put("OrdrExpDat", TYPE_ORDREXPDAT);
		typeMap.put("NonOrdTyp", TYPE_NONORDTYP);
		typeMap.put("Qty", TYPE_QTY);
		typeMap.put("Price", TYPE_PRICE);
		typeMap.put("NonTrdOrdAmt", TYPE_NONTRDORDAMT);
		typeMap.put("DivSelct", TYPE_DIVSELCT);
		typeMap.put("HldFromTo", TYPE_HLDFROMTO);

		typeMap.put("ToFundId", TYPE_TOFUNDID);
        typeMap.put("BSH", TYPE_BSH);
        typeMap.put("PBU", TYPE_PBU);
        typeMap.put("BrnId", TYPE_BRNID);
        
        typeMap.put("ordrTypCod", TYPE_ORDRTYPCOD);
        typeMap.put("ordrResCod", TYPE_ORDRRESCOD);
        typeMap.put("ordrExePrc", TYPE_ORDREXEPRC);
        
        typeMap.put("MainIntention", TYPE_MAININTENTION);
        typeMap.put("SubIntention", TYPE_SUBINTENTION);
        typeMap.put("CreditTag", TYPE_CREDITTAG);
        
        typeMap.put("OrdrExePrcCS", TYPE_ORDREXEPRCCS);
        typeMap.put("QtyCS", TYPE_QTYCS);
        typeMap.put("InvAcctNoCS", TYPE_INVACCTNOCS);
        typeMap.put("RecNumCS", TYPE_RECNUMCS);
        typeMap.put("BrnIdCS", TYPE_BRNIDCS);
        typeMap.put("OrdrMaskCS", TYPE_ORDRMASKCS);
        typeMap.put("OrdrCodCS", TYPE_ORDRCODCS);
        typeMap.put("MembIstIdCodCS", TYPE_MEMBISTIDCODCS);
        typeMap.put("MembBrnIdCodCS", TYPE_MEMBBRNIDCODCS);
        typeMap.put("UserOrdNumCS", TYPE_USERORDNUMCS);
        
        typeMap.put("IsixCodP", TYPE_ISIXCODP);
        typeMap.put("TimFe", TYPE_TIMEFE);
        
        typeMap.put("ExtraMask", TYPE_EXTRAMASK);
	}

	/**
	 * Creates the instance on first call and returns that same object on every later call.
	 */
	public static ToValuesSpecialType getInstance() {
		if (instance == null) {
			instance = new ToValuesSpecialType();
		}
		return instance;
	}

	/**
	 * Returns null and logs when the name is not in typeMap. Otherwise it returns the handler's
	 * result, which may also be null when parameters or order fields are missing. trader is only
	 * read by the PartSubGrpIdCod and PartNoTxt handlers.
	 */
	public String getPieceString(String specialType, List<String> paramList, OrderReq orderReq, String trader) {
		Integer type = typeMap.get(specialType);
		if (type == null) {
			log.error("Unknown special type: " + specialType);
			return null;
		}

		switch (type) {
		case TYPE_INVACCTTYPCOD:
			return handleInvAcctTypCod(paramList, orderReq);
		case TYPE_INVACCTNO:
			return handleInvAcctNo(paramList, orderReq);
		case TYPE_ISINCOD:
			return handleIsinCod(paramList, orderReq);
		case TYPE_DEFAULT:
			return handleDefault(paramList);
		case TYPE_PARTSUBGRPIDCOD:
			return handlePartSubGrpIdCod(trader);
		case TYPE_PARTNOTXT:
			return handlePartNoTxt(trader);
		case TYPE_ORDREXPDAT:
			return handleOrdrExpDat();
		case TYPE_NONORDTYP:
			return handleNonOrdTyp(paramList, orderReq);
		case TYPE_QTY:
			return handleQty(paramList, orderReq);
		case TYPE_PRICE:
			return handlePrice(paramList, orderReq);
		case TYPE_NONTRDORDAMT:
			return handleNonTrdOrdAmt(paramList, orderReq);
		case TYPE_DIVSELCT:
			return handleDivSelct(paramList, orderReq);
		case TYPE_HLDFROMTO:
			return handleHldFromTo(paramList, orderReq);
		case TYPE_TOFUNDID:
			return handleToFundId(paramList, orderReq);
            case TYPE_BSH:
                return handleBSH(paramList, orderReq);
            case TYPE_PBU:
                return handlePBU(paramList, orderReq);
            case TYPE_BRNID:
                return handleBrnId(paramList, orderReq);
            case TYPE_ORDRTYPCOD:
                return handleOrdrTypCod(paramList, orderReq);
            case TYPE_ORDRRESCOD:
                return handleOrdrResCod(paramList, orderReq);
            case TYPE_ORDREXEPRC:
                return handleOrdrExePrc(paramList, orderReq);
            case TYPE_MAININTENTION:
                return handleMainIntention(paramList, orderReq);
            case TYPE_SUBINTENTION:
                return handleSubIntention(paramList, orderReq);                
            case TYPE_CREDITTAG:
                return handleCreditTag(paramList, orderReq);                               
            case TYPE_ORDREXEPRCCS:
                return handleOrdrExePrcCS(paramList, orderReq);   
            case TYPE_QTYCS:
                return handleQtyCS(paramList, orderReq);   
            case TYPE_INVACCTNOCS:
                return handleInvAcctNoCS(paramList, orderReq);                    
            case TYPE_RECNUMCS:
                return handleRecNumCS(paramList, orderReq);        
            case TYPE_BRNIDCS:
                return handleBrnIdCS(paramList, orderReq);  
            case TYPE_ORDRMASKCS:
                return handleOrdrMaskCS(paramList, orderReq);  
            case TYPE_ORDRCODCS:
                return handleOrdrCodCS(paramList, orderReq);  
            case TYPE_MEMBISTIDCODCS:
                return handleMembIstIdCodCS(orderReq);  
            case TYPE_MEMBBRNIDCODCS:
                return handleMembBrnIdCodCS(orderReq);  
            case TYPE_USERORDNUMCS:
                return handleUserOrdNumCS(paramList, orderReq);  
            case TYPE_ISIXCODP:
                return handleIsixCodP(paramList, orderReq);  
            case TYPE_TIMEFE:
                return handleTimeFe(paramList, orderReq);
            case TYPE_EXTRAMASK:
                return handleExtraMask(paramList, orderReq);
		// Every code put into typeMap has a case above, so this branch is reached only when a map
		// entry is added without its case.
		default:
			log.error("No implementation for special type: " + specialType);
			return null;
		}
	}

    /**
     * Returns "" unless the account starts with "C9". In that case the firm id, or "" if null, is
     * left-padded with zeros to five characters: "123" -> "00123". Ids of five or more characters
     * are returned unchanged. paramList is not read.
     */
    private String handleBSH(List<String> paramList, OrderReq orderReq) {

        String clearingPartId = "";
        if (orderReq.getAcc() != null && orderReq.getAcc().startsWith("C9"))
        {
            clearingPartId = orderReq.getFirmId();
            if (clearingPartId == null)
            {
                clearingPartId = "";
            }

            // left-pad the clearing participant id with zeros to 5 characters
            int len = clearingPartId.length();
            StringBuffer sb = new StringBuffer();

            for (int i = len; i < 5; i++)
            {
                sb.append('0');
            }

            sb.append(clearingPartId);
            clearingPartId = sb.toString();
        }
        return clearingPartId;
    }

	/**
	 * Returns the first character of the account field, e.g. "A123456789" -> "A". handleInvAcctNo
	 * returns the rest of the same field.
	 */
	private String handleInvAcctTypCod(List<String> paramList, OrderReq orderReq) {
		if (paramList.size() < 1) {
			return null;
		}
        String temp = orderReq.getField(paramList.get(0));
        if (temp == null || temp.length() < 1) {
            return null;
        }
        return temp.substring(0, 1);
    }

    /**
     * Drops the first character, e.g. "A123456789" -> "123456789". A one-character field gives "",
     * which handleInvAcctNoCS turns into null.
     */
    private String handleInvAcctNo(List<String> paramList, OrderReq orderReq) {
		if (paramList.size() < 1) {
			return null;
		}
        String temp = orderReq.getField(paramList.get(0));
        if (temp == null || temp.length() < 1) {
            return null;
        }
        return temp.substring(1, temp.length());
    }

    /**
     * Looks up the non-trading instrument for stock and side first. Only when none is found does
     * it fall back to the trading instrument's ISIN. If neither exists, the result is null.
     */
    private String handleIsinCod(List<String> paramList, OrderReq orderReq) {
		if (paramList.size() < 2) {
			return null;
		}
		String stock = orderReq.getField(paramList.get(0));
		String bs = orderReq.getField(paramList.get(1));
		if (stock == null || bs == null) {
			return null;
		}
		String isin = null;
		NonTrdInstrument nti = InqCommonRef.getInstance().searchNonTrdInstruByInstId(stock, bs);
		if (nti != null) {
			isin = nti.getNonTrdIsinCod();
		} else {
			Instrument instru = InqCommonRef.getInstance().searchInstrumentByInstId(stock);
			if (instru != null) {
				isin = instru.getIsinCod();
			}
		}
		return isin;
	}

	/**
	 * Returns the first parameter itself as the value, not the order field it might name.
	 */
	private String handleDefault(List<String> paramList) {
		if (paramList.size() == 0) {
			return null;
		}
		return paramList.get(0);
	}

    /**
     * Takes the first three characters of a six-character trader code, e.g. "ABC123" -> "ABC".
     * handlePartNoTxt returns the last three ("123"). Any other length gives null.
     */
    private String handlePartSubGrpIdCod(String trader) {
        if (trader == null || trader.length() != 6) {
            return null;
        }
        return trader.substring(0, 3);
    }

    private String handlePartNoTxt(String trader) {
        if (trader == null || trader.length() != 6) {
            return null;
        }
        return trader.substring(3, trader.length());
    }

	/**
	 * Every order gets the current trade date from reference data; no parameters are used.
	 */
	private String handleOrdrExpDat() {
		return InqCommonRef.getInstance().getTradeDate();
	}

	/**
	 * Yields the business type of the non-trading instrument matched by stock and side, or null
	 * when there is no match.
	 */
	private String handleNonOrdTyp(List<String> paramList, OrderReq orderReq) {
		if (paramList.size() < 2) {
			return null;
		}
		String stock = orderReq.getField(paramList.get(0));
		String bs = orderReq.getField(paramList.get(1));
		if (stock == null || bs == null) {
			return null;
		}
		NonTrdInstrument nti = InqCommonRef.getInstance().searchNonTrdInstruByInstId(stock, bs);
		if (nti != null) {
			return nti.getBizTyp();
		}
		return null;
	}

	/**
	 * Needs two parameters: the stock field name and the quantity field name.
	 */
	private String handleQty(List<String> paramList, OrderReq orderReq) {
		if (paramList.size() < 2) {
			return null;
		}
		String stock = orderReq.getField(paramList.get(0));
		if (stock == null) {
			return null;
		}
		String qty = null;

		// An empty type marks an ordinary trade. Its quantity is passed through only when the
		// stock is a known trading instrument, and is null otherwise. Types "OC", "OS" and "OD"
		// force "0", and any other non-trading type passes the quantity field through.
		String nonTrdOrdTyp = InqCommonRef.getInstance().getNonTrdType(orderReq);
		if (nonTrdOrdTyp.equals("")) {
			Instrument instrument = InqCommonRef.getInstance().searchInstrumentByInstId(stock);
			if (instrument != null) {
				qty = orderReq.getField(paramList.get(1));
			}
		} else if (nonTrdOrdTyp.equals("OC") || nonTrdOrdTyp.equals("OS") || nonTrdOrdTyp.equals("OD")) {
			qty = "0";
		} else {
			qty = orderReq.getField(paramList.get(1));
		}

		return qty;
	}

	private String handlePrice(List<String> paramList, OrderReq orderReq) {
		if (paramList.size() < 1) {
			return null;
		}
		return orderReq.getField(paramList.get(0));
	}

	/**
	 * Copies the field only for non-trading types "OC" and "OS". Every other type, including
	 * ordinary trades with an empty type, yields "0".
	 */
	private String handleNonTrdOrdAmt(List<String> paramList, OrderReq orderReq) {
		if (paramList.size() < 1) {
			return null;
		}

		String nonTrdOrdAmt = null;
		String nonTrdOrdTyp = InqCommonRef.getInstance().getNonTrdType(orderReq);
		if (nonTrdOrdTyp.equals("OC") || nonTrdOrdTyp.equals("OS")) {
			nonTrdOrdAmt = orderReq.getField(paramList.get(0));
		} else {
			nonTrdOrdAmt = "0";
		}

		return nonTrdOrdAmt;
	}

	/**
	 * Only for type "OD": a price field equal to 100 gives "U" and 101 gives "C" (leading zeros
	 * and a zero fraction are allowed). Other prices, and every other type, give null.
	 */
	private String handleDivSelct(List<String> paramList, OrderReq orderReq) {
		if (paramList.size() < 1) {
			return null;
		}

		String divSelct = null;
		String nonTrdOrdTyp = InqCommonRef.getInstance().getNonTrdType(orderReq);
		if (nonTrdOrdTyp.equals("OD")) {
			String price = orderReq.getField(paramList.get(0));
			if (price == null || price.length() < 1) {
				return null;
			}
			if (patternDivSelctU.matcher(price).matches()) {
				divSelct = "U";
			} else if (patternDivSelctC.matcher(price).matches()) {
				divSelct = "C";
			}
		}

		return divSelct;
	}

	/**
	 * Only for types "OT" and "OF". The field is trimmed by simpleValue, parsed as an int and kept
	 * as its last three digits, zero-padded: "7" -> "007", "12.0" -> "012", "1234" -> "234". A
	 * value with a non-zero fraction, such as "1.5", makes parseInt throw NumberFormatException.
	 */
	private String handleHldFromTo(List<String> paramList, OrderReq orderReq) {
		if (paramList.size() < 1) {
			return null;
		}

		String hldFromTo = null;
		String nonTrdOrdTyp = InqCommonRef.getInstance().getNonTrdType(orderReq);
		if (nonTrdOrdTyp.equals("OT") || nonTrdOrdTyp.equals("OF")) {
			String price = orderReq.getField(paramList.get(0));
			if (price == null) {
				hldFromTo = null;
			} else {
				hldFromTo = String.valueOf(Integer.parseInt(simpleValue(price)));
				hldFromTo = "000" + hldFromTo;
				hldFromTo = hldFromTo.substring(hldFromTo.length() - 3);
			}
		}

		return hldFromTo;
	}

	/**
	 * Uses orderReq.getStock and getBS directly rather than paramList, and proceeds only when the
	 * instrument's business type is "OV". The field with its dots removed is then looked up as an
	 * instrument id, e.g. "519.888" -> "519888", and that instrument's ISIN is returned.
	 */
	private String handleToFundId(List<String> paramList, OrderReq orderReq) {
		if (paramList.size() < 1) {
			return null;
		}

		NonTrdInstrument nti = InqCommonRef.getInstance().searchNonTrdInstruByInstId(orderReq.getStock(),
				orderReq.getBS());
		if (nti == null || !"OV".equals(nti.getBizTyp())) {
			return null;
		}
		String price = orderReq.getField(paramList.get(0));
		if (price == null) {
			return null;
		}
		String stock = price.replace(".", "");

		Instrument instr = InqCommonRef.getInstance().searchInstrumentByInstId(stock);
		if (instr != null) {
			return instr.getIsinCod();
		}

		return null;
	}
    
    /**
     * Returns the first five characters of the session id, so the id must be at least five
     * characters long. paramList is not read.
     */
    private String handlePBU(List<String> paramList, OrderReq orderReq) {
        return orderReq.getSessionid().substring(0, 5);
    }
    
    /**
     * The field must be exactly three characters long. Its first character picks the result: 'M'
     * -> "M"; 'N', 'B' or 'C' -> "T"; anything else -> "L". For example, "N00" -> "T".
     */
    private String handleOrdrTypCod(List<String> paramList, OrderReq orderReq) { //上证e呼通无价格委托ordrTypCod = T，其它情况用价格类型映射
        if (paramList.size() == 0) {
            return null;
        }
        String temp = orderReq.getField(paramList.get(0));
        if (temp == null || temp.length() != 3) {
            return null;
        }
        char type = temp.charAt(0);
        String orderType = "L";
        if (type == 'M') {
            orderType = "M";
        } else if (type == 'N' || type == 'B' || type == 'C') {
            orderType = "T";
        }
        return orderType;
    }
    
    /**
     * Acts only as a check: returns "" when the field is exactly three characters long, and null
     * otherwise.
     */
    private String handleOrdrResCod(List<String> paramList, OrderReq orderReq) {
        if (paramList.size() == 0) {
            return null;
        }
        String temp = orderReq.getField(paramList.get(0));
        if (temp == null || temp.length() != 3) {
            return null;
        }
        return "";
    }
    
    /**
     * Reads the second parameter's field. The first parameter is not read, but it must be present
     * to pass the size check.
     */
    private String handleOrdrExePrc(List<String> paramList, OrderReq orderReq) {
        if (paramList.size() < 2) {
            return null;
        }
        return orderReq.getField(paramList.get(1));
    }
    
    /**
     * The second parameter names the branch field and the first names the reference. The branch
     * field must be non-null. If it is empty, the branch id is derived from the reference;
     * otherwise it is returned as is.
     */
    private String handleBrnId(List<String> paramList, OrderReq orderReq) {
        if (paramList.size() < 2) {
            return null;
        }
        String branchId = orderReq.getField(paramList.get(1));        
        if (branchId.equals("")) {
            return getMappedBrnId(orderReq.getField(paramList.get(0)));
        }
        return branchId;
    }
    
    // maps the first two base-62 characters (0-9, A-Z, a-z) of the reference to a branch id in 1000..4843
    private String getMappedBrnId(String reff) {
        if (reff == null || reff.trim().equals("")) {
            return null;    
        }
        
        // For ASCII input each byte equals its character. Any first or second character outside
        // 0-9, A-Z and a-z leaves m or n at -1, and the result is null.
        byte[] bytes = reff.getBytes();
        if (bytes.length < 2) {
            return null;
        }
        int p = bytes[0];
        int q = bytes[1];
        
        int m = -1;
        int n = -1;
        
        if (p >= '0' && p <= '9') {
            m = p - '0';
        } else if (p >= 'A' && p <= 'Z') {
            m = p - 'A' + 10;
        } else if (p >= 'a' && p <= 'z') {
            m = p - 'a' + 36;
        }
        if (q >= '0' && q <= '9') {
            n = q - '0';
        } else if (q >= 'A' && q <= 'Z') {
            n = q - 'A' + 10;
        } else if (q >= 'a' && q <= 'z') {
            n = q - 'a' + 36;
        }

        if (m < 0 || n < 0) {
            return null;
        }
        // For example, "A1" gives m=10, n=1 and 1000+620+1=1621. "00" gives 1000, and "zz" gives
        // 1000+61*62+61=4843, the top of the range.
        int brnId = 1000 + m * 62 + n;
        
        return (brnId >= 1000 && brnId <= 4843) ? (brnId + "") : null;
    }
    
    /**
     * Keeps the integer part before any dot, padded or cut to its last four characters: "12.5" ->
     * "0012", "12345" -> "2345". A null field gives "0000".
     */
    private String handleMainIntention(List<String> paramList, OrderReq orderReq) {
        if (paramList.size() == 0) {
            return null;
        }
        String price = orderReq.getField(paramList.get(0));
        price = price == null ? "" : price.trim();
        int flag = price.indexOf(".");
        if (flag > -1) {
            price = price.substring(0, flag);
        }
        price = "0000" + price;
        price = price.substring(price.length() - 4);
        return price;
    }
    
    /**
     * Keeps the fraction after the dot, right-padded with zeros and cut to four characters: "12.5"
     * -> "5000", "1.23456" -> "2345". No dot gives "0000".
     */
    private String handleSubIntention(List<String> paramList, OrderReq orderReq) {
        if (paramList.size() == 0) {
            return null;
        }
        String price = orderReq.getField(paramList.get(0));
        price = price == null ? "" : price.trim();
        int flag = price.indexOf(".");
        if (flag > -1) {
            price = price.substring(flag + 1);
        } else {
            price = "";
        }
        price = price + "0000";
        return price.substring(0, 4);
    }
   
    /**
     * Maps the field's last two characters to a letter: "XY" -> "C", "RZ" -> "M", "RQ" -> "S",
     * "PC" -> "P". Any other ending, or a null field, gives null. handleExtraMask checks the same
     * endings.
     */
    private String handleCreditTag(List<String> paramList, OrderReq orderReq) {
        if (paramList.size() == 0) {
            return null;
        }
        String owflag = orderReq.getField(paramList.get(0));
        String tag = null;
        
        if (owflag != null) {
            if (owflag.endsWith("XY")) {
                tag = "C";
            } else if (owflag.endsWith("RZ")) {
                tag = "M";
            } else if (owflag.endsWith("RQ")) {
                tag = "S";
            } else if (owflag.endsWith("PC")) {
                tag = "P";
            }
        }
        return tag;
    }    
               
    /**
     * Moves the decimal point five places right, then trims it. For "12.3", getShiftRight gives
     * "12"+"3"+"0000" = "1230000", and simpleValue keeps "1230000". A null or empty price gives
     * null.
     */
    private String handleOrdrExePrcCS(List<String> paramList, OrderReq orderReq) {
        String res = handleOrdrExePrc(paramList, orderReq);
        if (res == null || res.equals("")) {
            return null;
        }
        return simpleValue(getShiftRight(res, "5"));
    }
    
    /**
     * Same rules as handleQty, except that "" also becomes null.
     */
    private String handleQtyCS(List<String> paramList, OrderReq orderReq) {
        String res = handleQty(paramList, orderReq);
        if (res == null || res.equals("")) {
            return null;
        }
        return res;        
    }
    
    /**
     * Same as handleInvAcctNo, except that "" also becomes null, e.g. for a one-character account.
     */
    private String handleInvAcctNoCS(List<String> paramList, OrderReq orderReq) {
        String res = handleInvAcctNo(paramList, orderReq);
        if (res == null || res.equals("")) {
            return null;
        }
        return res;        
    }
    
    /**
     * Returns the field of the first parameter, with null or "" both reported as null.
     */
    private String handleRecNumCS(List<String> paramList, OrderReq orderReq) {
        if (paramList.size() == 0) {
            return null;
        }
        String rec_num = orderReq.getField(paramList.get(0));
        if (rec_num == null || rec_num.equals("")) {
            return null;
        }
        return rec_num;     
    }
    
    /**
     * Same as handleBrnId, except that "" also becomes null.
     */
    private String handleBrnIdCS(List<String> paramList, OrderReq orderReq) {
        String res = handleBrnId(paramList, orderReq);
        if (res == null || res.equals("")) {
            return null;
        }
        return res;        
    }
    
    /**
     * Builds a bit mask returned as a decimal string. Bit 0x1 is set for any side other than "B".
     * Bits 0x200, 0x40 and 0x4 are always set. A three-character flag adds bits by its first
     * character. For example, a buy with no flag gives 0x244 = "580", and a sell with 'M' gives
     * 0x645 = "1605". All bits stay below 0x8000, so the short never goes negative. The side field
     * must be non-null.
     */
    public String handleOrdrMaskCS(List<String> paramList, OrderReq orderReq) {
        if (paramList.size() < 2) {
            return null;
        }
        short usOrderMask = 0x0;
        
        String bs = orderReq.getField(paramList.get(0));        
        if (bs.equals("B")) {
            usOrderMask |= 0x0;
        } else {
            usOrderMask |= 0x1;            
        }
        
        usOrderMask |= 0x200; // 按报价单位申报
        
        usOrderMask |= 0x40; // 按上交所规则将零头转成集中申报
        
        String owflag = orderReq.getField(paramList.get(1));
        if (owflag != null && owflag.length() == 3) {
            char type = owflag.charAt(0);            
            if (type == 'M') {
                usOrderMask |= 0x400;    
            } else if (type == 'N') {
                usOrderMask |= 0x800;                
            } else if (type == 'B') {
                usOrderMask |= 0x800;
                usOrderMask |= 0x280;  
            } else if (type == 'C') {
                usOrderMask |= 0x800;     
                usOrderMask |= 0x300;  
            } else {
                usOrderMask |= 0x0; 
            }
        }
        
        usOrderMask |= 0x4; // 默认非约定行权区间 
        
        // 备注：是否状态恢复默认为否，待委托无合并功能，默认不合并。
        usOrderMask |= 0x0;

        return (usOrderMask + "");        
    }
    
    /**
     * There is no size check, so paramList must have at least one entry. The account's first
     * character minus 'A' becomes the value, e.g. 'A' -> "0", 'C' -> "2". A missing or empty
     * account gives "0", and a character below 'A' gives a negative number.
     */
    private String handleOrdrCodCS(List<String> paramList, OrderReq orderReq) {
        byte[] usOrdrCods = new byte[1];
        usOrdrCods[0] |= 0x0; // 是否BSTT功能新版标识，默认否
        
        String acc = orderReq.getField(paramList.get(0));
        if (acc != null && acc.length() > 0) {
            char invAcctTypCod = acc.charAt(0);
            byte gap = (byte)(invAcctTypCod - 'A') ;
            usOrdrCods[0] |= gap; // 用户类型
        }
        
        return usOrdrCods[0] + "";        
    }
    
    /**
     * Returns the first three characters of the session id. handleMembBrnIdCodCS returns
     * characters 3 and 4, so together they match the five that handlePBU returns.
     */
    private String handleMembIstIdCodCS(OrderReq orderReq) {
        return orderReq.getSessionid().substring(0, 3);        
    }
    
    private String handleMembBrnIdCodCS(OrderReq orderReq) {
        return orderReq.getSessionid().substring(3, 5);
    }
    
    /**
     * When the branch field (second parameter) is empty, the reference's first two characters, the
     * same two that getMappedBrnId reads, are dropped: "A1000123" -> "000123". The reference must
     * then be at least three characters long. A non-empty branch returns the whole reference. The
     * branch field must be non-null.
     */
    private String handleUserOrdNumCS(List<String> paramList, OrderReq orderReq) {
        if (paramList.size() < 2) {
            return null;
        }
        
        String branchId = orderReq.getField(paramList.get(1));
        String reff = orderReq.getField(paramList.get(0));
        if (branchId.equals("")) {
            if (reff == null || reff.length() < 3) {
                return null;
            }
            return reff.substring(2);
        }
        return reff;
    }
    
    /**
     * Returns the base ISIX of the non-trading instrument matched by stock and side, or null when
     * there is none.
     */
    private String handleIsixCodP(List<String> paramList, OrderReq orderReq) {
        if (paramList.size() < 2) {
            return null;
        }
        String stock = orderReq.getField(paramList.get(0));
        String bs = orderReq.getField(paramList.get(1));
        
        NonTrdInstrument nti = InqCommonRef.getInstance().searchNonTrdInstruByInstId(stock, bs);
        if (nti == null) {
            return null;
        }
        return nti.getBaseIsix();
    }
    
    /**
     * Returns the wall-clock time in milliseconds as a decimal string. As a side effect it stores
     * System.nanoTime in the shared Configuration, overwriting the value on each call.
     */
    private String handleTimeFe(List<String> paramList, OrderReq orderReq) {
        String crnt = System.currentTimeMillis() + "";
        Configuration.getInstance().setT1NanoTime(System.nanoTime());
        return crnt;
    }
        
    /**
     * Starts from the credit value (0 to 4) picked by the flag's ending, then ORs in 8 when the
     * branch field is non-empty. For example, an "RZ" flag with branch "1621" gives 2|8 = "10".
     * The branch field must be non-null.
     */
    private String handleExtraMask(List<String> paramList, OrderReq orderReq) {
        if (paramList.size() < 2) {
            return null;
        }
        String owflag = orderReq.getField(paramList.get(0));
        int tag = NULL_CREDIT_TAG;
        if (owflag != null) {
            if (owflag.endsWith("XY")) {
                tag = COLL_CREDIT_TAG;
            } else if (owflag.endsWith("RZ")) {
                tag = MRGN_CREDIT_TAG;
            } else if (owflag.endsWith("RQ")) {
                tag = BRW_CREDIT_TAG;
            } else if (owflag.endsWith("PC")) {
                tag = CLOS_CREDIT_TAG;
            }
        }
        String branchId = orderReq.getField(paramList.get(1));
        if (!branchId.equals("")) {
            tag |= ORDR_NEW_BRNID_TAG;
        }
        return tag + "";
    }
    
    /**
     * Multiplies a decimal string by 10^step as text. With no dot, step zeros are appended: "12",
     * 5 -> "1200000". With more fraction digits than step, the dot moves: "1.1234567" ->
     * "112345.67". Otherwise the digits are joined and zero-padded: "1123.1" -> "11231"+"0000".
     * Null input gives "".
     */
    private String getShiftRight(String val, String step) {
        if (val == null || step == null) {
            return "";
        }
        int rightStep = Integer.parseInt(step);
        StringBuffer sb = new StringBuffer();
        int dotIndex = val.indexOf(".");
        if (dotIndex == -1) {
            sb.append(val);
            sb.append(DEFAULT_ZERO_CHAR_ARRAY, 0, rightStep);
        } else {
            int len = val.length();
            if (len - dotIndex - 1 > rightStep) {
                sb.append(val.substring(0, dotIndex));
                sb.append(val.substring(dotIndex + 1, dotIndex + 1 + rightStep));
                sb.append('.');
                sb.append(val.substring(dotIndex + 1 + rightStep));
            } else { //1123.1
                sb.append(val.substring(0, dotIndex));
                sb.append(val.substring(dotIndex + 1));
                // The padding is step minus the number of fraction digits, here 5-(6-4-1) = 4.
                // Exactly five fraction digits gives zero padding, so "1.12345" -> "112345".
                sb.append(DEFAULT_ZERO_CHAR_ARRAY, 0, rightStep - len + dotIndex + 1);
            }
        }
        return sb.toString();
    }
    
    /**
     * Applies patternSimpleValue to every number in the string, dropping leading zeros and
     * trailing fraction zeros, e.g. "0012.3400" -> "12.34".
     */
    private String simpleValue(String value) {
        return patternSimpleValue.matcher(value).replaceAll("$1$3$6");
    }
}
