package sse.ngts.val2legacy.data.mapping;

/**
 * The element in the MainMapTable. It contains the RID, the legacy response
 * file name, the legacy rejected response file name, the values file names and
 * the funcKey.
 */

public class MainMapElement {

	/**
	 * Values are stored as given and returned unchanged by the getters, including null.
	 */
	public MainMapElement(String rid, String legacyResp, String legacyRejResp,
			String valuesReq, String valuesResp, String key) {
		mRid = rid;
		mLegacyResp = legacyResp;
		mLegacyRejResp = legacyRejResp;
		mValuesReq = valuesReq;
		mValuesResp = valuesResp;
		mKey = key;
	}

	/**
	 * These null defaults are always overwritten by the constructor.
	 */
	private String mRid = null;
	private String mLegacyResp = null;
	private String mLegacyRejResp = null;
	private String mValuesReq = null;
	private String mValuesResp = null;
	private String mKey = null;

	public String getRID() {
		return mRid;
	}

	public String getLegacyRespFileName() {
		return mLegacyResp;
	}

	public String getLegacyRejRespFileName() {
		return mLegacyRejResp;
	}

	public String getValuesReqFileName() {
		return mValuesReq;
	}

	public String getValuesRespFileName() {
		return mValuesResp;
	}

	public String getFuncKey() {
		return mKey;
	}
}
