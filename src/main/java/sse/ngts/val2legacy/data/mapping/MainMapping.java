package sse.ngts.val2legacy.data.mapping;

import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import sse.ngts.common.util.ValidityUtil;
import sse.ngts.connector.cs.ref.InqCommonRef;
import sse.ngts.connector.cs.ref.Instrument;
import sse.ngts.connector.cs.ref.NonTrdInstrument;
import sse.ngts.val2legacy.configuration.BusinessConstant;
import sse.ngts.val2legacy.configuration.SystemConfiguration;
import sse.ngts.val2legacy.data.bean.OrderReq;
import sse.ngts.val2legacy.exception.InvalidReqException;

public class MainMapping implements BusinessConstant {
	private static Logger log = Logger.getLogger("MainMapping");
	/** Reference_number is 2 alphanumeric characters + 8 digits */
	private static final Pattern PATTERN_REFF_SHORT_ORDER = Pattern
			.compile("[0-9A-Za-z]{2}[0-9]{8}");
	/** Reference_number is 10 digits when a branch ID is present */
	private static final Pattern PATTERN_REFF_SHORT_ORDER_WITH_BRANCHID = Pattern
			.compile("[0-9]{10}");
	/**
	 * Largest unsigned 32-bit value. A 10-digit reff such as 4294967296 passes the pattern but
	 * fails this bound.
	 */
	private static final long MAX_SHORT_REFF = 4294967295L;// 0xFFFFFFFF

	/**
	 * matches() tests the whole string, so this only rejects accounts that begin with C9.
	 */
	private static final Pattern PATTERN_CLGPRTPID_SHORT_ORDER = Pattern
	/* Account_number can't start with C9(ClrMbrID) */
			.compile("C9.*");

	private static final Pattern PATTERN_TYPE_SHORT_ORDER = Pattern
	/*
	 * Accepted values: ORD, LPT, LXY, LRZ, LRQ, LPC, MPT, MXY, MRZ, MRQ, MPC,
	 * NPT, NXY, NRZ, NRQ, NPC, BPT, BXY, BRZ, BRQ, BPC, CPT, CXY, CRZ, CRQ, CPC
	 */
			.compile("ORD|([LMNBC](PT|XY|RZ|RQ|PC))");
	private static final Pattern PATTERN_TYPE_WTH_ORDER = Pattern.compile("WTH");

	private static MainMapping instance = null;
	private Cache cache = null;

	private MainMapping() {
		cache = Cache.getInstance();
	}

	/**
	 * Lazy creation is not synchronized, so concurrent first calls can each create an instance.
	 */
	public static MainMapping getInstance() {
		if (instance == null) {
			instance = new MainMapping();
		}
		return instance;
	}

	/**
	 * Calculate and return funcKey from the incoming order request
	 * 
	 * @param orderReq
	 *            The incoming order request
	 * @return funcKey
	 */
	private String getFuncKey(OrderReq orderReq) {
		// Joins one segment per entry of cache.keyFieldList with '.', e.g. "I.ORD". A failed field
		// sets an error code on orderReq and leaves its segment empty, so callers must check the
		// code.
		StringBuffer sb = new StringBuffer();
		int keyCount = cache.keyFieldList.size();
		for (int i = 0; i < keyCount; i++) {
			String key = cache.keyFieldList.get(i);
			
			String value = orderReq.getField(key);
			String field = "";
			// Every key field value must be non-null here, or equals() throws.
			if (key.equals("stock")) {
				// These four stock values are kept as they are. Other values are looked up as a
				// non-trading instrument first, then as an instrument.
				if (value.equals("799999") || value.equals("799998") || value.equals("799988") || value.equals("939988")) {
					field = value;
				}
				else 
				{					
					NonTrdInstrument nonTrdInstru = InqCommonRef
							.getInstance().searchNonTrdInstruByInstId(value,orderReq.getBS());
					if (nonTrdInstru != null) {
						String bizType = nonTrdInstru.getBizTyp();
						// bizType is trimmed before comparison, and unlisted types map to "N".
						if (bizType.trim().equals("IN")
								|| bizType.trim().equals("IS")
								|| bizType.trim().equals("IE")
								|| bizType.trim().equals("IO")) {
							field = "IP";
						} else if (bizType.trim().equals("EC")
								|| bizType.trim().equals("ER")) {
							field = "E";
						} else if (bizType.trim().equals("BD")
								|| bizType.trim().equals("BW")) {
							field = "B";
						} else if (bizType.trim().equals("VT")) {
							field = "VT";
						} else {
							field = "N";
						}
					} else {
						Instrument instrument = InqCommonRef
								.getInstance().searchInstrumentByInstId(value);
						if (instrument != null) {
							// Short orders get "SI", all others "I".
							if (isShortEnterOrder(orderReq)) {
								field = "SI";
							} else {
								field = "I";
							}

							// Error 1104 is used only if three-tier
							// synchronization is ON
							if (SystemConfiguration.getInstance()
									.isSysTransferBcan()) {// If the
														// three-tier
														// synchronization
														// is ON
								if (!ValidityUtil.isValid(orderReq
										.getAcc())
										&& !ValidityUtil.isValid(orderReq
												.getBcan())) {// if
																// Account
																// and
																// Bcan are
																// both
																// invalid
									orderReq.setOrdErrCode("1104");
								}
							}
						} else {
							// The stock is unknown in both lookups. The loop continues, so later
							// segments are still built.
							orderReq.setOrdErrCode("1022");
						}
					}
				}
			} else if (key.equals("owflag")) {
				// "ORD" covers ORD and the L/M/N/B/C types. Only an exact "WTH" gives "WTH", and
				// anything else sets 1028.
				if (PATTERN_TYPE_SHORT_ORDER.matcher(value).matches())
					field = "ORD";
				else if (PATTERN_TYPE_WTH_ORDER.matcher(value).matches())
					field = "WTH";
				else {
					orderReq.setOrdErrCode("1028");
				}

			} else {// other key fields are used as they are
				field = value;
			}
			sb.append(field);
			// No separator follows the last segment, and an empty key list gives "".
			if (i < keyCount - 1) {
				sb.append('.');
			}
		}
		return sb.toString();
	}

	/**
	 * Check whether the incoming order request is a short order or not
	 * 
	 * @param orderReq
	 *            The incoming order request
	 * @return true if it is short order
	 */
	private static boolean isShortEnterOrder(OrderReq orderReq) {
		boolean flag = false;

		String branchId = orderReq.getBranchId();
		// branchId must be non-null. Without a branch ID the first two reff characters may be
		// letters.
		if (branchId.equals("")) {
			/*
			 * Without branch ID: the reference number must match the short
			 * order pattern and clgPrtpId(Account_number) can't start with C9
			 */
			if (PATTERN_REFF_SHORT_ORDER.matcher(orderReq.getReff()).matches()
					&& !PATTERN_CLGPRTPID_SHORT_ORDER.matcher(
							orderReq.getAcc()).matches())
				flag = true;
		} else {
			/*
			 * With branch ID: the reference number must be 10 digits, reff <=
			 * 0XFFFFFFFF and clgPrtpId(Account_number) can't start with C9
			 */
			if (PATTERN_REFF_SHORT_ORDER_WITH_BRANCHID.matcher(orderReq.getReff()).matches()
					&& !PATTERN_CLGPRTPID_SHORT_ORDER.matcher(orderReq.getAcc()).matches()) {
				// The pattern allows at most 10 digits, so parseLong cannot overflow here.
				long reff = Long.parseLong(orderReq.getReff());
				if (reff <= MAX_SHORT_REFF)
					flag = true;
			}
		}// end else
		return flag;
	}

	/**
	 * Search the mainMap
	 * 
	 * @param funcKey
	 *            The searching key
	 * @return MainMapElement or null if cannot find it
	 */
	public MainMapElement searchMainMapElementByFuncKey(String funcKey) {
		return cache.mainMap.get(funcKey);
	}

	/**
	 * Return the MainMapElement for the incoming order request
	 * 
	 * @return MainMapElement
	 * @throws InvalidReqException
	 *             when error occurs
	 */
	public MainMapElement getMainMapElement(OrderReq order)
			throws InvalidReqException {
		// Must run before the error check, since getFuncKey is what sets the order's error code.
		String funcKey = getFuncKey(order);

		// Any value other than "", including null, rejects the order with code 3 before any
		// lookup.
		if (!"".equals(order.getOrdErrCode())) {
			throw new InvalidReqException("REJECTED ORDER:"
					+ order.getRecNum(), InvalidReqException.ERR_TYP_WTH_COD);
		}

		if (funcKey == null) {
			throw new InvalidReqException("CANNOT FIND FUNCKEY FOR ORDER:"
					+ order.getRecNum(), InvalidReqException.ERR_TYP_NO_FUNC_KEY);
		}

		MainMapElement mme = searchMainMapElementByFuncKey(funcKey);
		if (mme == null) {
			throw new InvalidReqException("CANNOT PROCESS ORDER:" + order,
					InvalidReqException.ERR_TYP_NO_MME);
		}

		return mme;
	}

	/**
	 * 
	 * @param techErrorCode
	 *            Tech error code
	 * @return Tech solution
	 */
	public String getTechSolution(String techErrorCode) {
		// Null code or a null map gives null, while an unknown code gives whatever the map
		// returns.
		if (techErrorCode == null || cache.techSolutionMap == null)
			return null;

		return cache.techSolutionMap.get(techErrorCode);
	}

	/**
	 * 
	 * @param errorCode
	 *            Legacy error code
	 * @return Legacy error code comment
	 */
	public String getLegacyErrorText(String errorCode) {
		if (errorCode == null || cache.legacyErrorCodeMap == null)
			return null;
		String obj = cache.legacyErrorCodeMap.get(errorCode);
		// A missing code gives "", while a null argument or map gives null.
		return obj == null ? "" : obj;

	}

	/**
	 * 
	 * @param complCode
	 *            Exchange complianceID
	 * @return Legacy error code
	 */
	public String getLegacyErrCodByComplCode(String complCode) {
		// Unmapped codes strictly between 4000 and 40000 pass through, e.g. 4001 is kept and 4000
		// becomes 10000. A non-numeric unmapped code also becomes 10000.
		if (complCode == null || cache.errorCodeMap == null)
			return "10000";

		String result = cache.errorCodeMap.get(complCode);
		if (result == null) {
			int code;
			try {
				code = Integer.parseInt(complCode);
			} catch (NumberFormatException e) {
				code = 0;
			}
			if (code > 4000 && code < 40000) {
				result = complCode;
			} else {
				result = "10000";
				log.info("Exception:Parse Invalid complCode " + complCode
						+ " to " + 10000);
			}
		}
		return result;

	}

}
