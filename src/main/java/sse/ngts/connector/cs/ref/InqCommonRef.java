/*
 * Assembles reference data that arrives as numbered zipped pieces, unzips it and parses it into
 * fixed-width instrument and non-trading instrument records, then serves lookups over the
 * resulting indexes. Callers feed pieces through insertZippedRefPiece and then call
 * processRefData. That call joins the pieces, parses the first file in the zip, links each
 * non-trading record to its base instrument and groups set ids by market before marking the status
 * ready. One shared instance from getInstance holds all this state, and setTradeDate with a new
 * date wipes it through init so the next day's pieces start from empty.
 */
package sse.ngts.connector.cs.ref;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.log4j.Logger;

import sse.ngts.connector.cs.ud.BeNetZippedRefPiece;
import sse.ngts.val2legacy.data.bean.OrderReq;

public class InqCommonRef implements Serializable{

	
	private static final long serialVersionUID = -6207907992205081487L;
	
	private static Logger log = Logger.getLogger("InqCommonRef");
	
	public static final int EVENT_SLEEPING_SHORT_TIME = 50; 
	
	public static final int STATUS_NOT_READY = 1;
	public static final int STATUS_READY = 3;
	
	/**
	 * Result codes of processRefData: FINISHED on success, REF_NOT_INTEGER while any piece is
	 * still missing, REF_PARSE_FAIL when the unzipped data cannot be parsed.
	 */
	public static final int FETCH_STATUS_NOT_START = -1;
	public static final int FETCH_STATUS_FINISHED = 0;
	public static final int FETCH_STATUS_REF_NOT_INTEGER = 1;
	public static final int FETCH_STATUS_REF_PARSE_FAIL = 2;
	
	/**
	 * Leading byte of each record in the unzipped data; it picks the record type and is not
	 * counted in the field lengths below.
	 */
	private static final byte TABIDCOD_INSTRUMENT = 51;
	private static final byte TABIDCOD_NONTRDINSTRUMENT = 50;
	
	/**
	 * Record body lengths, equal to the summed field widths read by Instrument.parseData (5+6+4+4)
	 * and NonTrdInstrument.parseData (6+2+6+1).
	 */
	private static final int FIELDS_LENGTH_INSTRUMENT = 19;
	private static final int FIELDS_LENGTH_NONTRDINSTRUMENT = 15;

	private static final int LENGTH_BUFFER = 1024;
	/**
	 * Holds a record split across two reads, so it must be at least as long as the longest record
	 * body.
	 */
	private static final int LENGTH_TABLE_RECORD = 64;
	
	/**
	 * Strips leading zeros but keeps one digit, e.g. "00123" becomes "123" and "00000" becomes
	 * "0".
	 */
	private static Pattern PATTERN_LEADING_ZERO = Pattern.compile("0*(0|[1-9][0-9]*)");
	
	/**
	 * Three indexes over the same Instrument objects, keyed by derived ISIN, raw instrument id and
	 * isix without leading zeros.
	 */
	private HashMap<String,Instrument> instrumentByIsin = null;
	private HashMap<String,Instrument> instrumentByInstId = null;
	private HashMap<String,Instrument> instrumentByIsix = null;
	private int instrumentCount = 0;
		
	/**
	 * Keys are concatenations: ISIN plus business type, old instrument id plus buy code, and
	 * stripped base isix plus business type; lookups must build keys the same way.
	 */
	private HashMap<String,NonTrdInstrument> nonInstruByIsin = null;
	private HashMap<String,NonTrdInstrument> nonInstruByInstId = null;
	private HashMap<String,NonTrdInstrument> nonInstruByIsix = null;
	private int nonTrdInstrumentCount = 0;
	
	/**
	 * Stripped isix of base instruments that have a non-trading record of business type "EC" or
	 * "ER".
	 */
	private HashSet<String> etfIsixSet = null;
	
	/**
	 * Markets in first-seen order, each market's distinct set ids, and the total of distinct set
	 * ids across all markets.
	 */
	private ArrayList<String> marketList = null;
	private HashMap<String,List<String>> mktToSetMap = null;
	private int setCount = 0;
	
	private Instrument ntroutInstr = null;
	
	private static InqCommonRef inqCommonRef = null;
	
	/**
	 * Pieces indexed by sequence number; the array length comes from the first piece accepted.
	 */
	private BeNetZippedRefPiece[] pieceArray = null; 
	
	private int mStatus = STATUS_NOT_READY;
	
	private String mTradeDate = "";
	

	/**
	 * Private constructor
	 * 
	 */
	private InqCommonRef() {
		this.init();
	}//end of constructor
	
	/**
	 * Replaces every index with a new empty one, clears the counters and pieces and drops the
	 * status to not ready; mTradeDate is left as it is.
	 */
	private void init() {
		
		instrumentCount = 0;
		nonTrdInstrumentCount = 0;
		setCount = 0;
		ntroutInstr = null;
		
		pieceArray = null;
		mStatus = STATUS_NOT_READY;

		//Init HashMaps and set
		instrumentByIsin = new HashMap<String,Instrument>();
		instrumentByInstId = new HashMap<String,Instrument>();
		instrumentByIsix = new HashMap<String,Instrument>();
		
		nonInstruByIsin = new HashMap<String,NonTrdInstrument>(); 
		nonInstruByInstId = new HashMap<String,NonTrdInstrument>();
		nonInstruByIsix = new HashMap<String,NonTrdInstrument>();
		
		etfIsixSet = new HashSet<String>();
		
		marketList = new ArrayList<String>();
		mktToSetMap = new HashMap<String,List<String>>();
	}
	
	
	public static synchronized InqCommonRef getInstance(){
		if (null == inqCommonRef) {
			inqCommonRef = new InqCommonRef();
		}
		return inqCommonRef;
	}//end of getInstance()

	/**
	 * Returns REF_NOT_INTEGER without touching the status while pieces are missing, so the caller
	 * can retry after more pieces arrive.
	 */
	public synchronized int processRefData(){

		// Retrieve the zipped ref data
		byte[] rawData = this.constructZippedRefPiece();
		if (null == rawData) {
			return FETCH_STATUS_REF_NOT_INTEGER;
		}
	
		if (processZippedRefData(rawData)) {
			postProcessRefData();
			log.info("Instrument: " + instrumentCount);
			log.info("NonTrdInstrument: " + nonTrdInstrumentCount);
			log.info("Market: " + marketList);
			
			this.setStatus(STATUS_READY);
			return FETCH_STATUS_FINISHED;
		} else {
			this.setStatus(STATUS_NOT_READY);
			return FETCH_STATUS_REF_PARSE_FAIL;
		}
	}//end of processRefData
	
	/**
	 * Insert zipped ref piece
	 * 
	 * @param piece
	 */
	public synchronized void insertZippedRefPiece(BeNetZippedRefPiece piece){
		// A piece count of zero or less is rejected before the array exists, so a later valid
		// piece can still size it; piece counts after the first are ignored.
		int pieceSeqNo = piece.getPieceSeq();
		if (null == pieceArray) {
			int pieceCount = piece.getPieceCount();
			if (pieceCount <= 0) {
				log.warn("Invalid ref piece count: " + pieceCount);
				return;
			}
			pieceArray = new BeNetZippedRefPiece[pieceCount];
		}
		if (pieceSeqNo < 0 || pieceSeqNo >= pieceArray.length) {
			log.warn("Invalid ref piece sequence: " + pieceSeqNo);
			return;
		}
		// A repeated sequence number keeps the first piece received.
		if (null == pieceArray[pieceSeqNo] ) {
			pieceArray[pieceSeqNo] = piece;
		}
	}//end of insertZippedRefPiece()
	
	/**
	 * Construct the zipped ref data from the received ref pieces
	 * 
	 * @return 
	 *     The constructed data, null if no complete data received
	 */
	private byte[] constructZippedRefPiece(){

		// Returns null if no piece has arrived or any slot is still empty; otherwise it joins the
		// pieces in sequence order.
		if (null != pieceArray && 0 != pieceArray.length) {
			// Check if ref piece is complete and calculate the length of zipped ref data
			int len = 0;
			int size = pieceArray.length;
			for (int i = 0; i < size; i++) {
				if (null == pieceArray[i]) {
					return null;
				}//end of if
				len += pieceArray[i].getZippedRefPieceLength();
			}//end of for
			// Construct zipped ref data
			byte[] rawData = new byte[len];
			int offset = 0;
			for (int i = 0; i < size; i++) {
				int pieceLen = pieceArray[i].getZippedRefPieceLength();
				System.arraycopy(pieceArray[i].getZippedRefPiece(), 0, rawData, 
						offset, pieceLen);
				offset += pieceLen;
			}
			return rawData;
		} else{
			return null;
		}
	}//end of constructZippedRefPiece()
	
	/**
	 * Unzip the zipped ref data and parse its first file entry
	 * 
	 * @param rawData
	 * @return true if the ref data was parsed successfully
	 */
	private boolean processZippedRefData(byte[] rawData) {

		// Unzip the zipped ref data and hand the data for further processing
		ZipInputStream zis = null;
		boolean flag = false;
		try {
			 // Only the first non-directory entry is parsed; a zip with no such entry, or any
			 // IOException, yields false.
			 zis = new ZipInputStream(new ByteArrayInputStream(rawData));
			 // Get the first entry
			 ZipEntry ze = zis.getNextEntry();
		     // Skip directories
			 while (ze != null) {
				 // Process the only entry
				 if (!ze.isDirectory()) {
					 flag = parseRefData(zis);
					 break;
				 }//end of if
				 ze = zis.getNextEntry();
		     }//end of while
		     zis.close();
		     return flag;
		} catch (IOException ioe) {
			flag = false;
			log.error("Fail to handle ref data: ", ioe);
		} finally {
			// Free resource
			try {
				if (null != zis) {
					zis.close();
				}
			} catch (IOException ioe) {
				
			}
		}//end of try
		return flag;
	}//end of processZippedRefData()
	
	/**
	 * Walks the stream as back-to-back records, each one a type byte followed by a fixed-length
	 * body, and carries a body that spans two reads in temp. It returns false on the first unknown
	 * type byte and true once the stream ends.
	 */
	private boolean parseRefData(InputStream is) throws IOException {

		// Parse the un-zipped data
		byte[] buffer = new byte[LENGTH_BUFFER];
		byte[] temp = new byte[LENGTH_TABLE_RECORD];
		int len = 0; 
		// Flag indicates whether the temp buf is full
		boolean isLastTabFull = true;
		byte tabIdCod = TABIDCOD_INSTRUMENT;
		// Data length required to construct a full record
		int tabNeededLen = 0;
		// Offset in temp buf 
		int tabOffset = 0;

		// Read data from the input stream
		while ((len = is.read(buffer)) > 0) {
			for (int index = 0; index < len; ) {
				if (isLastTabFull) {
					tabIdCod = buffer[index];
					index++;
					switch (tabIdCod) {
						case TABIDCOD_NONTRDINSTRUMENT:
							tabNeededLen = FIELDS_LENGTH_NONTRDINSTRUMENT;
							break;
						case TABIDCOD_INSTRUMENT:
							tabNeededLen = FIELDS_LENGTH_INSTRUMENT;
							break;
						default:
							tabNeededLen = 0;
							log.warn("Unknown tabIdCod found in ref data");
							return false;
					}
					// The whole body is inside the current buffer, so it is parsed in place
					// without copying.
					if (index + tabNeededLen <= len) {
						parseRecord(tabIdCod, buffer, index);
						index += tabNeededLen;
						tabNeededLen = 0;
						isLastTabFull = true;
					} else {
						// The body spills past this read: e.g. a type byte at 1020 of 1024 leaves
						// 3 body bytes here, with tabNeededLen going from 19 to 16 for the next
						// read.
						tabOffset = 0;
						System.arraycopy(buffer, index, temp, tabOffset, len - index);
						tabOffset += (len - index);
						tabNeededLen -= (len - index);
						index = len;
						isLastTabFull = false;
					}
				} else {
					// Completes a carried body from the start of the new buffer, or keeps
					// collecting if this read is also too short.
					if (index + tabNeededLen <= len) {
						System.arraycopy(buffer, index, temp, tabOffset, 
								tabNeededLen);
						parseRecord(tabIdCod, temp, 0);
						tabOffset = 0;
						index += tabNeededLen;
						tabNeededLen = 0;
						isLastTabFull = true;
					} else {
						System.arraycopy(buffer, index, temp, tabOffset, len - index);
						tabOffset += (len - index);
						tabNeededLen -= (len - index);
						index = len;
						isLastTabFull = false;
					}
				}//end of else
			}//end of for
		}//end of while
		
		return true;
	}//end of parseRefData()
	
	/**
	 * Indexes one parsed record; a later record with the same key replaces the earlier entry,
	 * while the counters still count every record.
	 */
	private void parseRecord(byte tabIdCod, byte[] record, int offset) {
		
		switch(tabIdCod) {
			case TABIDCOD_INSTRUMENT:
				Instrument tempInstr = Instrument.parseData(record, offset);
				instrumentByIsin.put(tempInstr.getIsinCod(), tempInstr);
				instrumentByInstId.put(tempInstr.getInstId(), tempInstr);
				instrumentByIsix.put(removeLeadingZero(tempInstr.getIsixAscii()), tempInstr);
				instrumentCount++;
				break;
			
			case TABIDCOD_NONTRDINSTRUMENT:
				NonTrdInstrument tmpNt = NonTrdInstrument.parseData(record, offset);
				// The by-isix index for non-trading records is not filled here, because it needs
				// the base instrument that postProcessRefData links.
				nonInstruByIsin.put(tmpNt.getNonTrdIsinCod() + tmpNt.getBizTyp(), tmpNt);
				nonInstruByInstId.put(tmpNt.getOldInstId() + tmpNt.getBuyCod(), tmpNt);
				nonTrdInstrumentCount++;
				break;
				
			default:
					 
				break;
		}
	}//end of parseRecord()
	
	
	/**
	 * Must run after all records are parsed, since each non-trading record's new instrument id is
	 * resolved against the complete instrument index.
	 */
	private void postProcessRefData() {
		
		Iterator<NonTrdInstrument> it = nonInstruByIsin.values().iterator();
		
		while (it.hasNext()) {
			// Link the base instrument to non-trading instrument
			NonTrdInstrument nonTrdInstrument = it.next();
			// Records whose base instrument is missing stay unlinked and are left out of the
			// by-isix index and the ETF set.
			Instrument instr = instrumentByInstId.get(nonTrdInstrument.getNewInstId());
			if (null == instr) {
				log.warn("No base instrument found for non-trading instrument " 
							+ nonTrdInstrument.getOldInstId()); 
				continue;
			}//end of if
			nonTrdInstrument.setBaseInstrument(instr);
			// Build the index by non-trading Isix
			nonInstruByIsix.put(removeLeadingZero(instr.getIsixAscii()) + nonTrdInstrument.getBizTyp(), 
					nonTrdInstrument);
			
			if ("EC".equals(nonTrdInstrument.getBizTyp()) ||
					"ER".equals(nonTrdInstrument.getBizTyp())) {
				etfIsixSet.add(removeLeadingZero(instr.getIsixAscii()));
			}
		}//end of while
		
		
		// Market and set order follows HashMap iteration over the by-ISIN index, so marketList
		// order is not the record order.
		Iterator<Instrument> it1 = instrumentByIsin.values().iterator();
		while (it1.hasNext()) {
			Instrument instr = it1.next();
			String mkt = instr.getMktId();
			List<String> setList = mktToSetMap.get(mkt);
			if (null == setList) {
				marketList.add(mkt);
				setList = new ArrayList<String>();
				setList.add(instr.getSetId());
				setCount++;
				mktToSetMap.put(mkt, setList);
			} else {
				if (!setList.contains(instr.getSetId())) {
					setList.add(instr.getSetId());
					setCount++;
				}//end of if
			}//end of else
		}//end of while
		
		
		ntroutInstr = instrumentByInstId.get("NTROUT");
		if (null == ntroutInstr) {
			log.warn("Instrument NTROUT not found");
		}//end of if
	}//end of postProcessRefData()
	
	public Instrument searchInstrumentByIsin(String isin) { 
		return instrumentByIsin.get(isin);
	}

	public Instrument searchInstrumentByInstId(String instId) {
		return instrumentByInstId.get(instId);
	}
	
	public Instrument searchInstrumentByIsix(String isix) {
		return instrumentByIsix.get(isix);
	}

	/**
	 * Arguments are concatenated exactly as the keys were built in parseRecord and
	 * postProcessRefData.
	 */
	public NonTrdInstrument searchNonTrdInstruByIsin(String isin, String bizTyp){ 
		return nonInstruByIsin.get(isin + bizTyp);
	}
	
	public NonTrdInstrument searchNonTrdInstruByInstId(String instId, String buyCode){ 
		return nonInstruByInstId.get(instId + buyCode);
	}

	public NonTrdInstrument searchNonTrdInstruByIsix(String isix, String bizTyp){ 
		return nonInstruByIsix.get(isix + bizTyp);
	}

	/**
	 * Only a change of date resets the data; repeating the current date keeps what has been
	 * loaded.
	 */
	public synchronized void setTradeDate(String tradeDate) {
		
		if (!mTradeDate.equals(tradeDate)) {
			mTradeDate = tradeDate;
			init();
		}	
	}
	
	public String getTradeDate() {
		return mTradeDate;
	}
	
	/**
	 * An 8-character value such as "12345678" becomes "1234-56-78"; shorter values are returned
	 * unchanged.
	 */
	public String getFormattedTradeDate() {
		if (null == mTradeDate || mTradeDate.length() < 8) {
			return mTradeDate;
		} else {
			return mTradeDate.substring(0, 4) + "-" + mTradeDate.substring(4, 6) + 
					"-" + mTradeDate.substring(6);
		}
	}
	

	/**
	 * Looks up by the order's stock code plus its buy/sell value, the same layout as old id plus
	 * buy code, and returns an empty string when nothing matches.
	 */
	public String getNonTrdType(OrderReq orderReq) {
		
		NonTrdInstrument nonTrdInstru = 
			this.searchNonTrdInstruByInstId(orderReq.getStock(), orderReq.getBS());
		
		String nonTrdType = "";
		if (null != nonTrdInstru) {
			nonTrdType = nonTrdInstru.getBizTyp();
		}//end of if
		
		return nonTrdType;
	}//end of getNonTrdType()
	
	public List<String> getMarketList()
	{
		return marketList;	
	}

	
	public List<String> getSetIdList(String mktId)
	{
		return mktToSetMap.get(mktId);
	}
	
	public int getSetCountForAllMarkets()
	{
		return setCount;	
	}

	public Instrument getNTRoutInstrument() 
	{
		return ntroutInstr;
	}
	
	/**
	 * Expects an isix already stripped of leading zeros, as stored in etfIsixSet.
	 */
	public boolean isETF(String isix) {
		return etfIsixSet.contains(isix);
	}
	
	public int getStatus() {
		return mStatus;
	}
	
	public void setStatus(int status) {
		this.mStatus = status;
	}
	
	private String removeLeadingZero(String str) {
		return PATTERN_LEADING_ZERO.matcher(str).replaceAll("$1");
	}
} //end of class
