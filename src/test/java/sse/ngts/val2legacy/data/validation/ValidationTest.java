package sse.ngts.val2legacy.data.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

import sse.ngts.connector.cs.ref.InqCommonRef;
import sse.ngts.connector.cs.ud.BeNetZippedRefPiece;
import sse.ngts.val2legacy.data.bean.FieldInfo;
import sse.ngts.val2legacy.data.bean.OrderReq;
import sse.ngts.val2legacy.data.mapping.FieldMapping;
import sse.ngts.val2legacy.data.mapping.MainMapping;

/**
 * Order checks of the forward/cancel jobs: Validation with BasicValidation.xml and
 * AdvancedValidation.xml, and the reject rows written for refused orders.
 */
public class ValidationTest {

	/** A send-table row as SessionReader reads it: a limit buy of a traded stock. */
	private static OrderReq order(String stock, String owflag, String price, String qty) {
		OrderReq req = new OrderReq("OPER1A0001", 0);
		req.setRecNum("7");
		req.setDate("20240102");
		req.setTime("09:30:00");
		req.setReff("0000000007");
		req.setAcc("A123456789");
		req.setStock(stock);
		req.setBS("B");
		req.setPrice(price);
		req.setQty(qty);
		req.setStatus("");
		req.setOWFlag(owflag);
		req.setOrdRec("WTH".equals(owflag) ? "3" : "");
		req.setFirmId("12345");
		req.setCheckOrd("");
		req.setBranchId("");
		return req;
	}

	private static String check(OrderReq req) {
		return Validation.getInstance().getValidation(req);
	}

	private static HashMap<String, String> row(List<FieldInfo> list) {
		HashMap<String, String> map = new HashMap<String, String>();
		for (FieldInfo fi : list) {
			map.put(fi.getFieldName(), fi.getFieldValue());
		}
		return map;
	}

	/** A row breaking a rule is not sent; its reject row carries the rule's code. */
	@Test
	public void invalidRowGetsLocalRejectRow() {
		OrderReq req = order("600000", "ORD", "10.5X", "1000");
		String code = check(req);
		assertEquals("1025", code);

		HashMap<String, String> reject = row(FieldMapping.getInstance()
				.toLegacyInvalidList(FieldMapping.KEY_INVALID, req, code));
		assertEquals("1025", reject.get("remark"));
		assertEquals("E", reject.get("status"));
		assertEquals("7", reject.get("rec_num"));
		assertEquals("A123456789", reject.get("acc"));
	}

	/** A refused answer from the exchange becomes a host reject row with the mapped code. */
	@Test
	public void hostRejectCodeMapping() {
		MainMapping mm = MainMapping.getInstance();
		assertEquals("1014", mm.getLegacyErrCodByComplCode("16"));      // listed in ErrorCodeMap
		assertEquals("11234", mm.getLegacyErrCodByComplCode("11234"));   // passes through
		assertEquals("10000", mm.getLegacyErrCodByComplCode("507"));     // unlisted, out of range

		OrderReq req = order("600000", "ORD", "10.5", "1000");
		HashMap<String, String> reject = row(FieldMapping.getInstance().toLegacyInvalidListAsHost(
				"I.ORD", req, mm.getLegacyErrCodByComplCode("16")));
		assertEquals("1014", reject.get("remark"));
		assertEquals("F", reject.get("status"));
	}

	/** Every host error code the program logs has a technical solution. */
	@Test
	public void hostErrorsHaveTechSolution() {
		for (String code : new String[] {"1005", "1014", "1015", "2000", "4001", "4003"}) {
			assertNotNull(code, MainMapping.getInstance().getTechSolution(code));
		}
	}

	/** BasicValidation.xml: one format rule per field, checked in file order. */
	@Test
	public void basicRules() {
		assertNull(check(order("600000", "ORD", "10.50", "1000")));
		assertNull(check(order("600000", "MPT", "0", "100")));
		assertEquals("1022", check(order("60000", "ORD", "10.50", "1000")));
		OrderReq sell = order("600000", "ORD", "10.50", "1000");
		sell.setBS("X");
		assertEquals("208", check(sell));
		assertEquals("1028", check(order("600000", "OR", "10.50", "1000")));
		assertEquals("1025", check(order("600000", "ORD", "", "1000")));
		assertEquals("1026", check(order("600000", "ORD", "10.50", "1e3")));
		// the first failing rule decides: stock before price
		assertEquals("1022", check(order("6000A0", "ORD", "x", "1000")));
	}

	/** AdvancedValidation.xml: rules by stock type and ORD/WTH. */
	@Test
	public void advancedRulesByRequestKind() {
		assertEquals("1026", check(order("600000", "ORD", "10.50", "000")));
		// a cancel carries no quantity rule but needs a numeric original rec_num
		assertNull(check(order("600000", "WTH", "10.50", "0")));
		OrderReq wth = order("600000", "WTH", "10.50", "1000");
		wth.setOrdRec("A3");
		assertEquals("1030", check(wth));
		assertEquals("1026", check(order("799999", "ORD", "1", "0")));
	}

	/** Codes with fixed rules: conversion (799996), pledge (799999), information BCP (799981). */
	@Test
	public void specialStockCodes() {
		assertNull(check(order("799996", "ORD", "1.00", "1")));
		assertEquals("412", check(order("799996", "WTH", "1", "1")));
		assertEquals("1028", check(order("799996", "LRZ", "1", "1")));
		assertEquals("1025", check(order("799996", "ORD", "2", "1")));
		assertEquals("1026", check(order("799996", "ORD", "1", "2")));
		assertEquals("412", check(order("799999", "WTH", "1", "100")));
		assertEquals("1028", check(order("799981", "ORD", "1", "1")));
	}

	/** Accounts starting with E take only margin types; others take none. */
	@Test
	public void fundFlagByAccount() {
		OrderReq branchOrd = order("600000", "LPT", "10.50", "1000");
		branchOrd.setAcc("E123456789");
		assertEquals("275", check(branchOrd));
		OrderReq branchMargin = order("600000", "LRZ", "10.50", "1000");
		branchMargin.setAcc("E123456789");
		assertNull(check(branchMargin));
		assertEquals("274", check(order("600000", "CXY", "10.50", "1000")));
	}

	/** branchid: empty is ignored, else five digits up to 65535. */
	@Test
	public void branchId() {
		OrderReq req = order("600000", "ORD", "10.50", "1000");
		req.setBranchId("65535");
		assertNull(check(req));
		req.setBranchId("123");
		assertEquals("1102", check(req));
		req.setBranchId("65536");
		assertEquals("1102", check(req));
	}

	/** Non-trading codes (stock type N): rules by business type, then the N.ORD / N.WTH rules. */
	@Test
	public void nonTradingCodes() throws Exception {
		// reference data as the exchange sends it: tag 50, new id, business type, code, buy code
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		ZipOutputStream zos = new ZipOutputStream(zip);
		zos.putNextEntry(new ZipEntry("ref"));
		for (String rec : new String[] {"510001VT700001B", "510002OD700002B", "510003OC700003B"}) {
			zos.write(50);
			zos.write(rec.getBytes());
		}
		zos.close();
		InqCommonRef ref = InqCommonRef.getInstance();
		ref.setTradeDate("20991231");	// a new trade date starts from empty reference data
		ref.insertZippedRefPiece(new BeNetZippedRefPiece(0, 1, zip.toByteArray()));
		assertEquals(InqCommonRef.FETCH_STATUS_FINISHED, ref.processRefData());

		assertNull(check(order("700001", "ORD", "12.500", "10")));
		assertEquals("1025", check(order("700001", "ORD", "12.505", "10")));
		assertEquals("412", check(order("700001", "WTH", "12.5", "10")));
		assertEquals("1026", check(order("700002", "ORD", "1", "101")));
		assertEquals("1026", check(order("700003", "ORD", "1", "0")));
		OrderReq wth = order("700003", "WTH", "1", "10");
		wth.setOrdRec("");
		assertEquals("1030", check(wth));
	}
}
