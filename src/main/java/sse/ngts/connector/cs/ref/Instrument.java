/*
 * Holds one instrument record decoded from four fixed-width text fields, and derives its ISIN from
 * the instrument id whenever the id is set.
 */
package sse.ngts.connector.cs.ref;

public class Instrument {

	private String mIsixAscii = null;
	private String mInstId = null;
	private String mMktId = null;
	private String mRoutSetId = null;
	private String mIsinCod = null;
	
	private static final int ISIX_ASCII_LEN = 5;
	private static final int INST_ID_LEN = 6;
	private static final int MKT_ID_LEN = 4;
	private static final int ROUT_SET_ID_LEN = 4;
	
	
	private Instrument() {
		
	}
	
	/**
	 * Parse Instrument data
	 * 
	 * @param data
	 * @param dataOffset
	 * @return An instance of Instrument
	 */
	public static Instrument parseData(byte[] data, int dataOffset) {
		// Reads isix (5 bytes), instrument id (6), market id (4) and set id (4) from dataOffset,
		// 19 bytes that must match FIELDS_LENGTH_INSTRUMENT in InqCommonRef; the bytes are decoded
		// with the platform default charset and are not trimmed.
		Instrument instrument = new Instrument();
		int offset = dataOffset;
		instrument.setIsixAscii(new String(data, offset, ISIX_ASCII_LEN));
		offset += ISIX_ASCII_LEN;
		instrument.setInstId(new String(data, offset, INST_ID_LEN));
		offset += INST_ID_LEN;
		instrument.setMktId(new String(data, offset, MKT_ID_LEN));
		offset += MKT_ID_LEN;
		instrument.setRoutSetId(new String(data, offset, ROUT_SET_ID_LEN));
		offset += ROUT_SET_ID_LEN;
		return instrument;
	}
	
	public String getIsixAscii() {
		return mIsixAscii;
	}
	
	private void setIsixAscii(String isixAscii) {
		this.mIsixAscii = isixAscii;
	}
	
	public String getInstId() {
		return mInstId;
	}
	
	private void setInstId(String instId) {
		this.mInstId = instId;
		// The derived ISIN is empty unless the id is exactly six characters long.
		this.mIsinCod = InstrId2IsinConversion.getIsin(instId);
	}
	
	public String getIsinCod() {
		return mIsinCod;
	}
	
	public String getMktId() {
		return mMktId;
	}

	public void setMktId(String mktId) {
		this.mMktId = mktId;
	}
	
	public String getSetId() {
		return mRoutSetId;
	}

	public void setRoutSetId(String routSetId) {
		this.mRoutSetId = routSetId;
	}

	
}
