/*
 * Carries one order request as string fields, and most setters also copy the value into a map
 * under a fixed key so the order can be read field by field through getField or printed through
 * toString. The session id and operator index come from the constructor. A send counter, two short
 * ids and several fields kept outside the map complete the record. Fields default to empty
 * strings, so an unset field reads as "" through both its getter and getField.
 */
package sse.ngts.val2legacy.data.bean;

import java.util.HashMap;

public class OrderReq 
{
	
	private String mRecNum="",mDate="",mTime="",mReff="",mAcc="",mStock="",mBS="",mPrice="",mQty="",mStatus="",
			         mOWFlag="",mOrdRec="",mFirmId="",mCheckOrd="",mSessionId="",mTeOrderNum="",mOrdrNo="",mOrdErrCode="",mNonTradingType="",
			         mBranchId="",mBcan="";
	

	private int    mSentCount=0;
	/**
	 * Mirrors the setters, keyed by names such as "qty" or "rec_num"; the session id, TE order
	 * number, non-trading type and error code are never put here.
	 */
	private HashMap<String,String> piecesMap=null;
		
	public OrderReq(String pSessionId, int pOperIndex)
	{
		mSessionId=pSessionId;
		operIndex = pOperIndex;
		piecesMap=new HashMap<String,String>();
	}
	
	public String getSessionid() {
		return mSessionId;
	}
	public void setSessionid(String sessionId) {
		this.mSessionId = sessionId;
	}

	public String getAcc() {
		return mAcc;
	}
	public void setAcc(String mAcc) {
		this.mAcc = mAcc;
		piecesMap.put("acc", mAcc);
	}
	public void setTime(String mTime) {
		this.mTime = mTime;
		piecesMap.put("time", mTime);
	}
	public void setStock(String mStock) {
		this.mStock = mStock;
		piecesMap.put("stock", mStock);
	}
	
	public void setStatus(String mStatus) {
		this.mStatus = mStatus;
		piecesMap.put("status", mStatus);
	}
	public void setReff(String mReff) {
		this.mReff = mReff;
		piecesMap.put("reff", mReff);
	}
	public void setRecNum(String mRecNum) {
		this.mRecNum = mRecNum;
		piecesMap.put("rec_num", mRecNum);
	}
	public void setQty(String mQty) {
		this.mQty = mQty;
		piecesMap.put("qty", mQty);
	}
	public void setPrice(String mPrice) {
		this.mPrice = mPrice;
		piecesMap.put("price", mPrice);
	}
	public void setOrdRec(String mOrdRec) {
		this.mOrdRec = mOrdRec;
		piecesMap.put("ordrec", mOrdRec);
	}
	public void setOWFlag(String mOWFlag) {
		this.mOWFlag = mOWFlag;
		piecesMap.put("owflag", mOWFlag);
	}
	public void setFirmId(String mFirmId) {
		this.mFirmId = mFirmId;
		piecesMap.put("firmid", mFirmId);
	}
	public void setDate(String mDate) {
		this.mDate = mDate;

		piecesMap.put("date", mDate);
	}
	public void setCheckOrd(String mCheckOrd) {
		this.mCheckOrd = mCheckOrd;
		piecesMap.put("checkord", mCheckOrd);
	}
	public void setBS(String mBS) {
		this.mBS = mBS;
		piecesMap.put("bs", mBS);

	}
	public void setOrdrNo(String ordrNo) {
		this.mOrdrNo = ordrNo;
		// The key is "ordrNo" in mixed case, so getField("ordrno") finds nothing and returns an
		// empty string.
		piecesMap.put("ordrNo", mOrdrNo);
	}
	
	public void setBranchId(String branchId) {
		this.mBranchId = branchId;
		piecesMap.put("branchid", branchId);
	}
	public String getBranchId() {
		return mBranchId;
	}
	public void setBcan(String bcan) {
		this.mBcan = bcan;
		piecesMap.put("bcan", bcan);
	}
	public String getBcan() {
		return mBcan;
	}
	
	public String getBS() {
		return mBS;
	}
	public String getCheckOrd() {
		return mCheckOrd;
	}
	public String getDate() {
		return mDate;
	}
	public String getFirmId() {
		return mFirmId;
	}
	public String getOWFlag() {
		return mOWFlag;
	}
	public String getOrdRec() {
		return mOrdRec;
	}
	public String getPrice() {
		return mPrice;
	}
	public String getQty() {
		return mQty;
	}
	public String getRecNum() {
		return mRecNum;
	}
	public String getReff() {
		return mReff;
	}
	public String getStatus() {
		return mStatus;
	}
	public String getStock() {
		return mStock;
	}
	public String getTime() {
		return mTime;
	}
	
	/**
	 * Looks up the mirrored value, and a missing key or a stored null both return "". For example,
	 * after setQty("100"), getField("qty") gives "100", while after setPrice(null), getPrice
	 * returns null but getField("price") returns "".
	 */
	public String getField(String fieldName)
	{
		if(piecesMap==null)
			return "";
		String value = piecesMap.get(fieldName);
		if (value ==null){
			return "";
		}
		else{
			return value;
		}
	}
	public String getOrdrNo() {
		return mOrdrNo;
	}
	
	public String getTeOrderNum() {
		return mTeOrderNum;
	}
	public void setTeOrderNum(String teOrderNum) {
		this.mTeOrderNum = teOrderNum;
	}
	/**
	 * A null argument is ignored and the earlier value is kept, initially an empty string;
	 * setOrdErrCode follows the same rule.
	 */
	public void setNonTradingType(String nonTradingType){
		if (nonTradingType!=null){
			mNonTradingType = nonTradingType;
		}
	}
	public String getNonTradingType() {
		return mNonTradingType;
	}
	
	public void setOrdErrCode(String err)
	{
		if(err==null)
			return;
		mOrdErrCode=err;
	}
	
	public String getOrdErrCode()
	{
		return mOrdErrCode;
	}

	
	public int getSentCount()
	{
		return mSentCount;
	}
	
	/**
	 * The counter is changed only by this increment and by clearSentCount, which resets it to 0.
	 */
	public void addOneSentCount()
	{
		mSentCount++;
	}
	
	
	public void clearSentCount()
	{
		mSentCount=0;
	}
	
	
	private short setId = 0;
	
	public void setSetId(short setId) {
		this.setId = setId;
	}
	
	public short getSetId() {
		return this.setId;
	}
	
	private short isix = 0;
	
	public void setIsix(short isix) {
		this.isix = isix;
	}
	
	public short getIsix() {
		return this.isix;
	}
	
	/**
	 * Prints only the mirrored map, so fields kept outside it, such as the session id, do not
	 * appear.
	 */
	@Override
	public String toString() {
		return piecesMap.toString();
	}
	
	/**
	 * This initializer runs before the constructor body, so the constructor's argument always
	 * replaces the -1, and no setter exists.
	 */
	private int operIndex = -1;
	public int getOperIndex() {
		return operIndex;
	}
	

	
	
}
