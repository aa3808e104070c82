/*
 * Holds one non-trading instrument record decoded from four fixed-width text fields and derives an
 * ISIN from its new instrument id. Once InqCommonRef links its base instrument, it exposes that
 * instrument's isix, set and market, with fallback values when no link was made.
 */
package sse.ngts.connector.cs.ref;

public class NonTrdInstrument {

	private String mNewInstId = null;
	private String mBizTyp = null;
	private String mOldInstId = null;
	private String mBuyCod = null;
	private String mNonTrdIsinCod = null;
	private Instrument mBaseInstrument = null;
	
	private static final int NEW_INST_ID_LEN = 6;
	private static final int BIZ_TYP_LEN = 2;
	private static final int OLD_INST_ID_LEN = 6;
	private static final int BUY_COD_LEN = 1;
	
	
	private NonTrdInstrument() {
		
	}
	
	/**
	 * Parse NonTrdInstrument data
	 * 
	 * @param data
	 * @param dataOffset
	 * @return An instance of NonTrdInstrument
	 */
	public static NonTrdInstrument parseData(byte[] data, int dataOffset) {
		// Reads new id (6 bytes), business type (2), old id (6) and buy code (1) from dataOffset,
		// 15 bytes matching FIELDS_LENGTH_NONTRDINSTRUMENT; the values keep any padding, which
		// matters because InqCommonRef builds its lookup keys by joining them.
		NonTrdInstrument nonTrdInstrument = new NonTrdInstrument();
		int offset = dataOffset;
		
		nonTrdInstrument.setNewInstId(new String(data, offset, NEW_INST_ID_LEN));
		offset += NEW_INST_ID_LEN;
		nonTrdInstrument.setBizTyp(new String(data, offset, BIZ_TYP_LEN));
		offset += BIZ_TYP_LEN;
		nonTrdInstrument.setOldInstId(new String(data, offset, OLD_INST_ID_LEN));
		offset += OLD_INST_ID_LEN;
		nonTrdInstrument.setBuyCod(new String(data, offset, BUY_COD_LEN));
		offset += BUY_COD_LEN;
		return nonTrdInstrument;
	}

	public String getNewInstId() {
		return mNewInstId;
	}
	
	public String getNonTrdIsinCod() {
		return mNonTrdIsinCod;
	}

	private void setNewInstId(String newInstId) {
		this.mNewInstId = newInstId;
		// The ISIN comes from the new id, not the old one, so InqCommonRef's by-ISIN index is
		// keyed on the new id.
		this.mNonTrdIsinCod = InstrId2IsinConversion.getIsin(newInstId);
	}
	
	public String getBizTyp() {
		return mBizTyp;
	}

	private void setBizTyp(String newBizTyp) {
		this.mBizTyp = newBizTyp;
	}
	
	public String getOldInstId() {
		return mOldInstId;
	}
	
	private void setOldInstId(String oldInstId) {
		this.mOldInstId = oldInstId;
	}
	
	public String getBuyCod() {
		return mBuyCod;
	}

	private void setBuyCod(String buyCod) {
		this.mBuyCod = buyCod;
	}
	
	public void setBaseInstrument(Instrument baseInstrument) {
		this.mBaseInstrument = baseInstrument;
	}
	
	/**
	 * Falls back to "0" here and in getBaseSetId, and to an empty market id, while no base
	 * instrument is linked.
	 */
	public String getBaseIsix() {
		if (null == mBaseInstrument) {
			return "0";
		}
		return mBaseInstrument.getIsixAscii();
	}
	
	public String getBaseSetId() {
		if (null == mBaseInstrument) {
			return "0";
		}
		return mBaseInstrument.getSetId();
	}
	
	public String getBaseMktId() {
		if (null == mBaseInstrument) {
			return "";
		}
		return mBaseInstrument.getMktId();
	}

	public boolean hasValidBaseInstrument() {
		if (null == mBaseInstrument) {
			return false;
		}
		
		return true;
	}//end of hasValidBaseInstrument()
	
}
