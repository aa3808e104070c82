/*
 * Buffers incoming broadcasts and writes them into the legacy session tables on one worker thread.
 * Producers call insert, which waits in timed steps while the queue is above the configured
 * ceiling. The worker takes each item and routes it by stream id and trade type to a main-map key.
 * FieldMapping converts the fields, and the session's SessionWriter writes them unless the trade
 * already exists. After each item the worker wakes waiting producers once the queue drops below
 * the floor size; the pending counter drives isIdle, and state is reported to the internal
 * monitor.
 */
package sse.ngts.val2legacy.session;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

import sse.ngts.common.dispose.Disposable;
import sse.ngts.connector.cs.ref.InqCommonRef;
import sse.ngts.val2legacy.LegacyEngine;
import sse.ngts.val2legacy.configuration.Configuration;
import sse.ngts.val2legacy.data.bean.FieldInfo;
import sse.ngts.val2legacy.data.mapping.FieldMapping;
import sse.ngts.val2legacy.data.mapping.MainMapElement;
import sse.ngts.val2legacy.data.mapping.MainMapping;
import sse.ngts.val2legacy.dataaccess.jsql.SessionWriter;
import sse.ngts.val2legacy.internalmonitor.DumpPiece;
import sse.ngts.val2legacy.internalmonitor.InternalMonitorListener;
import sse.ngts.val2legacy.internalmonitor.InternalMonitorManager;

public class BroadcastQueue implements Runnable, InternalMonitorListener, Disposable {

	/**
	 * Created on the first getInstance call; creating it also starts the worker thread and
	 * registers with the monitor.
	 */
	private static BroadcastQueue instance = null;
	private Logger log = Logger.getLogger("BroadcastQueue");

	/**
	 * Longest single wait in insert before the queue size is checked again.
	 */
	private static final int INSERT_TIMEOUT = 500;		// 500 millisecond
	private static final String RID_TRADE_CONFIRMATION = "0A";
	/**
	 * subFlg value for which processETF drops a non-ETF confirmation without writing.
	 */
	private static final String MUST_BE_SUBSTITUTED = "2";

	public static BroadcastQueue getInstance() {
		if (instance == null) {
			instance = new BroadcastQueue();
		}
		return instance;
	}
	private LinkedBlockingQueue<IBroadcastReceived> lbq;
	private boolean isRunning = false;

	/**
	 * Shared by insert, which waits on it, and run, which notifies it; locked records that a
	 * producer has waited, so run notifies only then.
	 */
	private Object lock = new Object();
	private boolean locked = false;

	/**
	 * The queue is created before start, because the worker calls take on lbq as soon as it runs.
	 */
	private BroadcastQueue() {
		lbq = new LinkedBlockingQueue<IBroadcastReceived>();
		start();
		InternalMonitorManager.addListener(this);
	}
	private boolean processing = false;
	/**
	 * Broadcasts inserted and not yet fully handled, so isIdle() also counts one that is still
	 * being handled.
	 */
	private final AtomicInteger pending = new AtomicInteger();

	/**
	 * Worker loop: each taken item is processed, and any Throwable is logged and swallowed so one
	 * bad broadcast does not end the thread. The finally block settles pending and then releases
	 * waiting producers.
	 */
	public void run() {
		isRunning = true;
		while (isRunning) {
			// processing is false while blocked in take and true while an item is handled.
			processing = false;
			try {
				IBroadcastReceived br = lbq.take();
				processing = true;
				if (br != null) {
					process(br);
				}
			} //try
			catch (Throwable e) {
				log.error("Fail to process broadcast: ", e);
			} finally {
				// If take itself threw, processing is still false, so pending is not decremented
				// for an item that was never taken.
				if (processing) pending.decrementAndGet();
				// Producers block above the ceiling but are notified only below the floor; they
				// also recheck every INSERT_TIMEOUT ms, so this notify only shortens their wait.
				if (lbq.size() < Configuration.getInstance().getBroadcastQueueFloorSize()) {
					synchronized (lock) {
						if (locked) {
							lock.notifyAll();
							log.info("Release it when the broadcast queue has vacancy");
						}
					}
				}

			}
		} //while
		processing = false;
		isRunning = false;

	}

	/**
	 * Does nothing once the worker loop has set isRunning.
	 */
	void start() {
		if (isRunning) {
			return;
		}
		new Thread(this, "BroadcastQueue").start();
	}

	/**
	 * Streams with no main map are logged and dropped, and only stream "0A" is written. trdTyp E
	 * or F goes to processETF, e or f to processETFSZZJ, B or D to processBond, and 1 to 4 to
	 * processRI. Any other value, including a missing trdTyp, is mapped with the base element and
	 * written as type 'T'.
	 */
	public void process(IBroadcastReceived br) throws Exception {
		String rid = br.getStreamId();

		String funcKey = rid;
		MainMapElement mme = MainMapping.getInstance().searchMainMapElementByFuncKey(funcKey);
		char dataType = ' ';
		List<FieldInfo> dataList = null;
		SessionWriter sesWriter = null;
		if (mme == null) {
			log.warn("No main map for key = " + funcKey + "," + br.getShtData());
			dataList = null;
			return;
		}
		if (RID_TRADE_CONFIRMATION.equals(rid)) {
			Map<String, String> vMap = br.getShtData();
			String trdTyp = vMap.get("trdTyp");

			if (trdTyp != null && ("E".equals(trdTyp) || "F".equals(trdTyp))) {
				processETF(vMap, br.getSessionId(), trdTyp);
			} else if (trdTyp != null && ("e".equals(trdTyp) || "f".equals(trdTyp))) {
				processETFSZZJ(vMap, br.getSessionId(), trdTyp);
			} else if (trdTyp != null && ("B".equals(trdTyp) || "D".equals(trdTyp))) {
				processBond(vMap, br.getSessionId());
			} else if (trdTyp != null && ("1".equals(trdTyp) || "2".equals(trdTyp) || "3".equals(trdTyp) || "4".equals(trdTyp))) {
				processRI(vMap, br.getSessionId());
			} else {
				dataList = FieldMapping.getInstance().toLegacyList(mme, vMap, null);
				dataType = 'T';
				if (dataList != null) {
					sesWriter = LegacyEngine.getInstance().getOperBySesId(br.getSessionId()).getSesWriter();
					checkAndUpdate(sesWriter, dataType, dataList);
				}
			}
		} //if RID_TRADE_CONFIRMATION.equals(rid))
		else {
			log.warn("Unexceptable broadcast received: stream=" + rid + ", key=" + funcKey + ", data=" + br.getShtData());
		}
	}

	@SuppressWarnings("unchecked")
	private void processETF(Map<String, String> vMap, String sessionId, String trdTyp) throws SQLException {
		char dataType = 'T';
		SessionWriter sesWriter = LegacyEngine.getInstance().getOperBySesId(sessionId).getSesWriter();
		String isix = vMap.get("isix");
		String buyCod = vMap.get("buyCod");
		boolean isETF = InqCommonRef.getInstance().isETF(isix);
		boolean isFM = false;
		List<FieldInfo> list = null;
		String suffixFK = null;
		if (isETF) {
			// Confirmation on ETF 
			log.info("EC/ER Trade confirmation received for ETF instrument");
			// For ETF instruments, E with S or F with B selects the ".FM" keys; the non-ETF branch
			// below uses the opposite pairing.
			if ((trdTyp.equals("E") && buyCod.equals("S")) || (trdTyp.equals("F") && buyCod.equals("B"))) {
				isFM = true;
			}
			suffixFK = isFM ? ".FM" : "";
			MainMapElement mmeJJGH = MainMapping.getInstance().searchMainMapElementByFuncKey(RID_TRADE_CONFIRMATION + ".A" + suffixFK);
			list = FieldMapping.getInstance().toLegacyList(mmeJJGH, vMap, null);
			checkAndUpdate(sesWriter, dataType, list);
			//////////////////////////// Zhongjiang deligation ///////////////////////////////
			String price = vMap.get("tradMtchPrc");
			// tradMtchPrc and etfCount must be numeric strings; a parse failure ends this
			// confirmation after the "0A.A" row has already been written.
			long prc = Long.parseLong(price);
			int etfCount = Integer.parseInt(vMap.get("etfCount"));
			int ezcount = 0;
			// if there is a Zhongjiang deligation, 
			if (prc >= 100000000L) { // two Zhongjiang delegations
				ezcount = 2;
				// Deltas count on from etfCount: with etfCount 5, ezDelta1 is 6 and ezDelta2 is 7.
				vMap.put("ezDelta1", String.valueOf(etfCount + 1));
				vMap.put("ezSeqDelta1", "1");
				vMap.put("ezDelta2", String.valueOf(etfCount + 2));
				vMap.put("ezSeqDelta2", "2");
				// Insert Fst Zhongjiang delegation
				MainMapElement mmeZJDM1 = MainMapping.getInstance().searchMainMapElementByFuncKey(RID_TRADE_CONFIRMATION + ".C1" + suffixFK);
				list = FieldMapping.getInstance().toLegacyList(mmeZJDM1, vMap, null);
				checkAndUpdate(sesWriter, dataType, list);

				// Insert Snd Zhongjiang delegation
				MainMapElement mmeZJDM2 = MainMapping.getInstance().searchMainMapElementByFuncKey(RID_TRADE_CONFIRMATION + ".C2" + suffixFK);
				list = FieldMapping.getInstance().toLegacyList(mmeZJDM2, vMap, null);
				checkAndUpdate(sesWriter, dataType, list);
			} else if (prc > 0L) { // if there is one Zhonjiang delegation
				ezcount = 1;
				vMap.put("ezDelta1", String.valueOf(etfCount + 1));
				vMap.put("ezSeqDelta1", "1");

				// Insert Zhongjiang delegation
				MainMapElement mmeZJDM1 = MainMapping.getInstance().searchMainMapElementByFuncKey(RID_TRADE_CONFIRMATION + ".C1" + suffixFK);
				list = FieldMapping.getInstance().toLegacyList(mmeZJDM1, vMap, null);
				checkAndUpdate(sesWriter, dataType, list);
			} else {
				ezcount = 0;
			}

			// The "0A.D" row follows the extra rows: etfCount 5 with ezcount 2 gives jjDelta 8 and
			// jjSeqDelta 3, and with no extra rows it gives 6 and 1.
			vMap.put("jjDelta", String.valueOf(etfCount + ezcount + 1));
			vMap.put("jjSeqDelta", String.valueOf(ezcount + 1));
			// insert customer delegation
			MainMapElement mmeJJSJ = MainMapping.getInstance().searchMainMapElementByFuncKey(RID_TRADE_CONFIRMATION + ".D" + suffixFK);
			list = FieldMapping.getInstance().toLegacyList(mmeJJSJ, vMap, null);
			checkAndUpdate(sesWriter, dataType, list);
		} //if(isETF)
		else {
			// Confirmation on Non-ETF instrument
			String subFlg = vMap.get("subFlg");
			// subFlg must be present here, since equals is called on it; a match returns before
			// any row is written.
			if (subFlg.equals(MUST_BE_SUBSTITUTED)) {
				// exclude the non-ETF substituted stocks
				return;
			}
			if ((trdTyp.equals("E") && buyCod.equals("B")) || (trdTyp.equals("F") && buyCod.equals("S"))) {
				isFM = true;
			}

			suffixFK = isFM ? ".FM" : "";
			MainMapElement mmeGPCJ = MainMapping.getInstance().searchMainMapElementByFuncKey(RID_TRADE_CONFIRMATION + ".B" + suffixFK);
			list = FieldMapping.getInstance().toLegacyList(mmeGPCJ, vMap, null);
			checkAndUpdate(sesWriter, dataType, list);
		}
	}

	@SuppressWarnings("unchecked")
	private void processETFSZZJ(Map<String, String> vMap, String sessionId, String trdTyp) throws SQLException {
		char dataType = 'T';
		SessionWriter sesWriter = LegacyEngine.getInstance().getOperBySesId(sessionId).getSesWriter();
		String buyCod = vMap.get("buyCod");
		boolean isFM = false;
		List<FieldInfo> list = null;
		String suffixFK = null;

		if ((trdTyp.equals("e") && buyCod.equals("S")) || (trdTyp.equals("f") && buyCod.equals("B"))) {
			isFM = true;
		}

		suffixFK = isFM ? ".FM" : "";
		MainMapElement mmeSZZJ = MainMapping.getInstance().searchMainMapElementByFuncKey(RID_TRADE_CONFIRMATION + ".E" + suffixFK);
		list = FieldMapping.getInstance().toLegacyList(mmeSZZJ, vMap, null);
		checkAndUpdate(sesWriter, dataType, list);
	}

	@SuppressWarnings("unchecked")
	private void processBond(Map<String, String> vMap, String sessionId) throws SQLException {
		char dataType = 'T';
		SessionWriter sesWriter = LegacyEngine.getInstance().getOperBySesId(sessionId).getSesWriter();

		if (isStandardBond(vMap)) {
			// for Standard Bond, use main map B3
			MainMapElement mmeA2BD = MainMapping.getInstance().searchMainMapElementByFuncKey(RID_TRADE_CONFIRMATION + ".B3");
			List<FieldInfo> list = FieldMapping.getInstance().toLegacyList(mmeA2BD, vMap, null);
			checkAndUpdate(sesWriter, dataType, list);
		} else {
			// for bond except standard bond, use main maps B1 and B2
			vMap.put("bondDelta", "-1");
			vMap.put("bondSeqDelta", "1");
			MainMapElement mmeA1BD = MainMapping.getInstance().searchMainMapElementByFuncKey(RID_TRADE_CONFIRMATION + ".B1");
			List<FieldInfo> list = FieldMapping.getInstance().toLegacyList(mmeA1BD, vMap, null);
			checkAndUpdate(sesWriter, dataType, list);

			MainMapElement mmeA3BD = MainMapping.getInstance().searchMainMapElementByFuncKey(RID_TRADE_CONFIRMATION + ".B2");
			list = FieldMapping.getInstance().toLegacyList(mmeA3BD, vMap, null);
			checkAndUpdate(sesWriter, dataType, list);
		}
	}

	/**
	 * Writes one "0A.R" row; if that key has no main map, the confirmation is dropped without a
	 * log entry.
	 */
	private void processRI(Map<String, String> vMap, String sessionId) throws SQLException {
		String funcKey = RID_TRADE_CONFIRMATION + ".R";
		MainMapElement mme = MainMapping.getInstance().searchMainMapElementByFuncKey(funcKey);
		if (mme != null) {
			char dataType = 'T';
			SessionWriter sesWriter = LegacyEngine.getInstance().getOperBySesId(sessionId).getSesWriter();
			List<FieldInfo> dataList = FieldMapping.getInstance().toLegacyList(mme, vMap, null);
			checkAndUpdate(sesWriter, dataType, dataList);
		}

	}

	/**
	 * Write step shared by every path. It logs and skips when the session has no writer, or when
	 * existsInCJHB reports that the trade already exists, so a broadcast seen twice is not
	 * inserted twice.
	 */
	private void checkAndUpdate(SessionWriter sesWriter, char dataType, List<FieldInfo> dataList) {
		if (sesWriter == null) {
			log.warn("Session writer is not available while insert trade: " + dataList);
			return;
		}

		if (sesWriter.existsInCJHB(dataList)) {
			log.warn("Trade exists while trying to insert: " + dataList);
		} else {
			sesWriter.updateData(dataType, dataList);
		}
	}

	/**
	 * Only clears the flag: the loop ends after its current take returns, and a worker blocked on
	 * an empty queue keeps waiting.
	 */
	void stop() {
		isRunning = false;
	}

	/** Only when the queue is not full, can it be inserted. 
	 */
	public void insert(IBroadcastReceived sr) {
		// wait releases lock so run can notify. Because the check is ">" and inserts are
		// serialized on lock, the queue can reach the ceiling plus one before producers start to
		// wait.
		synchronized (lock) {
			while (lbq.size() > Configuration.getInstance().getBroadcastQueueCeilingSize()) {
				try {
					log.info("Waiting for processing broadcasts");
					locked = true;
					// Interrupts are swallowed and the size is checked again.
					lock.wait(INSERT_TIMEOUT);
				} catch (InterruptedException ex) {
				}
			}
			locked = false;
			// Counted before offer, so isIdle cannot report idle between the enqueue and the
			// worker taking the item.
			pending.incrementAndGet();
			lbq.offer(sr);
		}
	}

	/**
	 * True only when the instrument found for the map's isix has the id "888880".
	 */
	static boolean isStandardBond(Map<String, String> vMap) {
		String isix = vMap.get("isix");
		String instrId = InqCommonRef.getInstance().searchInstrumentByIsix(isix).getInstId();
		if (instrId != null && instrId.equals("888880")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Zero only when every inserted broadcast has been taken and finished, failed ones included,
	 * since run decrements in finally.
	 */
	public boolean isIdle() {
		return pending.get() == 0;
	}

	/**
	 * Snapshot for the internal monitor; the fields are read without taking lock.
	 */
	public DumpPiece outputDumpPiece() {
		String prex = "BroadcastQueue-";
		DumpPiece dp = new DumpPiece();
		dp.putProperty(prex + "isRunning", isRunning);
		dp.putProperty(prex + "isIdle", isIdle());
		dp.putProperty(prex + "processing", processing);
		dp.putProperty(prex + "broadcastQueue.size", lbq.size());
		return dp;
	}

	/**
	 * Only unregisters from the monitor; the worker thread keeps running.
	 */
	public void dispose() {
		InternalMonitorManager.removeListener(this);
	}
}
