package sse.ngts.val2legacy.data.mapping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;

import sse.ngts.connector.cs.data.PrivStmMsgTcShtData;
import sse.ngts.connector.cs.ref.InqCommonRef;
import sse.ngts.connector.cs.ud.BeNetZippedRefPiece;
import sse.ngts.val2legacy.data.bean.FieldInfo;
import sse.ngts.val2legacy.data.bean.OrderReq;
import sse.ngts.val2legacy.dataaccess.jsql.ConnectionFactory;
import sse.ngts.val2legacy.session.BroadcastMessage;

/**
 * The conversions of the forward, cancel and trade jobs with MainMap.xml, ToValuesMap.xml,
 * ToLegacyMap.xml and the legacy/ and values/ layouts: send-table row to request bytes, response
 * bytes to confirm row, trade message to trade row.
 */
public class FieldMappingTest {
	private static final String DATE = "20240105";
	private static final String SESSION = "OPER1A0001";

	private final MainMapping mm = MainMapping.getInstance();
	private final FieldMapping fm = FieldMapping.getInstance();

	/** Reference data as the exchange sends it: stock 600000 with isix 1 in set 1 of ASHR. */
	@Before
	public void loadReferenceData() throws Exception {
		InqCommonRef ref = InqCommonRef.getInstance();
		ref.setTradeDate(DATE);
		if (ref.searchInstrumentByIsix("1") == null) {
			ByteArrayOutputStream zip = new ByteArrayOutputStream();
			ZipOutputStream zos = new ZipOutputStream(zip);
			zos.putNextEntry(new ZipEntry("ref"));
			zos.write(51);
			zos.write("00001600000ASHR0001".getBytes());
			zos.close();
			ref.insertZippedRefPiece(new BeNetZippedRefPiece(0, 1, zip.toByteArray()));
			assertEquals(InqCommonRef.FETCH_STATUS_FINISHED, ref.processRefData());
		}
	}

	/** A send-table row, read into an OrderReq the way SessionReader does. */
	private static OrderReq row(String recNum, String owflag, String ordrec) {
		OrderReq req = new OrderReq(SESSION, 0);
		req.setRecNum(recNum);
		req.setDate(DATE);
		req.setTime("09:30:00");
		req.setReff("0000000007");
		req.setAcc("A123456789");
		req.setStock("600000");
		req.setBS("B");
		req.setPrice("10.5");
		req.setQty("1000");
		req.setStatus("");
		req.setOWFlag(owflag);
		req.setOrdRec(ordrec);
		req.setFirmId("");
		req.setCheckOrd("");
		req.setBranchId("");
		return req;
	}

	private static String names(List<FieldInfo> list) {
		StringBuilder sb = new StringBuilder();
		for (FieldInfo fi : list) {
			sb.append(sb.length() == 0 ? "" : ", ").append(fi.getFieldName());
		}
		return sb.toString();
	}

	private static Map<String, String> values(List<FieldInfo> list) {
		Map<String, String> map = new HashMap<String, String>();
		for (FieldInfo fi : list) {
			map.put(fi.getFieldName(), fi.getFieldValue());
		}
		return map;
	}

	/** The confirm-table columns in the order the insert binds them (branchid and bcan present). */
	private static String confirmColumns() {
		String s = new ConnectionFactory().getRspInsertHelpStr(new boolean[] {true, true});
		return s.substring(s.indexOf('(') + 1, s.indexOf(')'));
	}

	/** A new order row becomes the fixed-width request of RID 106. */
	@Test
	public void orderRowBecomesRequest() {
		OrderReq req = row("7", "ORD", "");
		MainMapElement mme = mm.searchMainMapElementByFuncKey("I.ORD");
		assertEquals("106", mme.getRID());
		byte[] b = fm.toValuesBytes(mme, req, req.getSessionid().substring(5));
		assertEquals("0000000007A123456789600000BORD00000105000000001000", new String(b));
		// a short-format order differs only in its RID
		assertEquals("338", mm.searchMainMapElementByFuncKey("SI.ORD").getRID());
	}

	/** A cancel row names the rec_num of the order it cancels. */
	@Test
	public void cancelRowBecomesRequest() {
		MainMapElement mme = mm.searchMainMapElementByFuncKey("I.WTH");
		assertEquals("108", mme.getRID());
		assertEquals("0000000007A123456789600000B0000000003",
				new String(fm.toValuesBytes(mme, row("8", "WTH", "3"), "A0001")));
	}

	/** The schedule inquiry carries the local send time, which its reply echoes. */
	@Test
	public void scheduleInquiryCarriesSendTime() {
		long before = System.currentTimeMillis();
		byte[] b = fm.toValuesBytes(mm.searchMainMapElementByFuncKey("341"), new OrderReq(SESSION, 0), "A0001");
		assertEquals(8, b.length);
		long sent = ByteBuffer.wrap(b).getLong();
		assertTrue(sent >= before && sent <= System.currentTimeMillis());
	}

	/** The exchange's answer becomes a confirm row bound column by column. */
	@Test
	public void responseBecomesConfirmRow() {
		byte[] resp = ("0000000000012345" + "0000000000" + "0000001000" + "+0000000000" + "0000010500").getBytes();
		List<FieldInfo> list = fm.toLegacyList(mm.searchMainMapElementByFuncKey("I.ORD"), resp, row("7", "ORD", ""));
		assertEquals(confirmColumns(), names(list));
		Map<String, String> v = values(list);
		assertEquals("7", v.get("rec_num"));
		assertEquals("0000000007", v.get("reff"));
		assertEquals("O", v.get("status"));
		assertEquals("00012345", v.get("teordernum"));
		assertEquals("0", v.get("qty2"));
	}

	/** Cancels and market orders report the cancelled quantity in qty2. */
	@Test
	public void cancelledQuantity() {
		byte[] resp = ("0000000000012345" + "0000000000" + "0000000000" + "+0000000300" + "0000010500").getBytes();
		Map<String, String> v = values(fm.toLegacyList(mm.searchMainMapElementByFuncKey("I.WTH"), resp, row("8", "WTH", "3")));
		assertEquals("W", v.get("status"));
		assertEquals("300", v.get("qty2"));

		v = values(fm.toLegacyList(mm.searchMainMapElementByFuncKey("MARKET.ORD"), resp, row("9", "MPT", "")));
		assertEquals("O", v.get("status"));
		assertEquals("300", v.get("qty2"));
	}

	/** Resubmitted cancel (complCod 11270): the original answer is read from R.ORD's layout. */
	@Test
	public void resubmittedCancel() {
		byte[] resp = ("01   " + "0000000000012345" + "0000000000" + "0000000000" + "+0000000300" + "0000010500").getBytes();
		Map<String, String> piece = fm.parseValuesResp(mm.searchMainMapElementByFuncKey("R.ORD"), resp);
		assertEquals("01", piece.get("orgComplCod").trim());
		Map<String, String> v = values(fm.toLegacyList(mm.searchMainMapElementByFuncKey("RC.ORD"), piece, row("8", "WTH", "3")));
		assertEquals("W", v.get("status"));
		assertEquals("300", v.get("qty2"));
		assertEquals("00012345", v.get("teordernum"));
	}

	/** A trade confirmation of the private stream, as BroadcastQueue receives it. */
	private static Map<String, String> trade() {
		org.apache.mina.common.ByteBuffer buf = org.apache.mina.common.ByteBuffer.allocate(72);
		buf.putInt(12345).putInt(9301500).putInt(300).putInt(777).putInt(9300000).putInt(7);
		buf.putLong(10500L).putLong(3150000L);
		buf.putShort((short) 0).put((byte) 'B').put((byte) '0').putShort((short) 1);
		buf.put((byte) ' ').put((byte) 'A').putInt(123456789);
		buf.put("12345".getBytes()).put("PART1".getBytes()).put("0000000007".getBytes());
		buf.flip();
		PrivStmMsgTcShtData data = new PrivStmMsgTcShtData();
		data.parse(buf);
		return new BroadcastMessage("0A", data, SESSION, (short) 1, 42, false).getShtData();
	}

	/** A trade confirmation becomes the 15 columns of the trade table. */
	@Test
	public void tradeBecomesTradeRow() {
		List<FieldInfo> list = fm.toLegacyList(mm.searchMainMapElementByFuncKey("0A"), trade(), null);
		assertEquals(new ConnectionFactory().getTrdColList(), names(list));
		List<String> got = new ArrayList<String>();
		for (FieldInfo fi : list) {
			got.add(fi.getFieldValue());
		}
		assertEquals(Arrays.asList("A123456789", "1", DATE, "12345", "12345", "300", "0000000420", "600000",
				"093000", "093015", "10.500", "3150.00", "0000000007", "B", "PART1"), got);
	}

	/** Records derived from one trade (ETF, bond legs) get their own trade number and sequence. */
	@Test
	public void derivedTradeRecordsShiftNumbers() {
		Map<String, String> vMap = trade();
		vMap.put("jjDelta", "3");
		vMap.put("jjSeqDelta", "2");
		Map<String, String> v = values(fm.toLegacyList(mm.searchMainMapElementByFuncKey("0A.D.FM"), vMap, null));
		assertEquals("12348", v.get("cjbh"));
		assertEquals("0000000422", v.get("bcye"));
	}

	/** Numbers are sent as fixed-width digits with implied decimals, rounded half up. */
	@Test
	public void numericFieldFormat() {
		assertEquals("00001235", new ValuesNumericField("p", 8, 2, false).getFieldString("12.345"));
		assertEquals("-00015", new ValuesNumericField("p", 6, 1, true).getFieldString("-1.5"));
		assertEquals("+00000", new ValuesNumericField("p", 6, 1, true).getFieldString(null));
		// too wide, or negative without a sign: zero
		assertEquals("000", new ValuesNumericField("p", 3, 0, false).getFieldString("1000"));
		assertEquals("000", new ValuesNumericField("p", 3, 0, false).getFieldString("-1"));
		assertEquals("AB  ", new ValuesStringField("s", 4).getFieldString("AB"));
		assertEquals("ABCD", new ValuesStringField("s", 4).getFieldString("ABCDEF"));
	}
}
