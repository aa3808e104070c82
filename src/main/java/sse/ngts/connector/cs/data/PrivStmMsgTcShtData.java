/*
 * A fixed 72-byte trade confirmation body. parse reads the fields in a set order using the
 * buffer's current byte order, and fillBuffer writes them back in the same order. Byte-coded
 * fields are returned as chars by casting. The three byte arrays are allocated once, refilled on
 * each parse, and handed out directly by their getters.
 */
package sse.ngts.connector.cs.data;

import org.apache.mina.common.ByteBuffer;

import sse.ngts.connector.cs.ud.BeNetData;

public class PrivStmMsgTcShtData implements BeNetData {

    /**
     * pbuId and shtPartId both use this 5-byte length.
     */
    private static final int SHT_PART_ID_LEN = 5;
    private static final int SHT_USR_ORD_NO_LEN = 10;
    private int shtTrdNo;
    private int shtTrdTime;
    private int shtTrdQty;
    private int shtOrdNo;
    private int shtOrdTime;
    private int recNoText;
    private long tradMtchPrc;
    private long mktVal;

    private short etfCount;

    private byte buyCod;
    private byte subFlg;
    private short isix;
    private byte trdTyp;
    private byte invAcctTypCod;
    private int shtInvAcctNo;

    private byte[] pbuId = new byte[SHT_PART_ID_LEN];
    private byte[] shtPartId = new byte[SHT_PART_ID_LEN];
    private byte[] shtUsrOrdNo = new byte[SHT_USR_ORD_NO_LEN];

    public void fillBuffer(ByteBuffer buffer) {
        buffer.putInt(shtTrdNo);
        buffer.putInt(shtTrdTime);
        buffer.putInt(shtTrdQty);
        buffer.putInt(shtOrdNo);
        buffer.putInt(shtOrdTime);
        buffer.putInt(recNoText);
        buffer.putLong(tradMtchPrc);
        buffer.putLong(mktVal);
        buffer.putShort(etfCount);
        buffer.put(buyCod);
        buffer.put(subFlg);
        buffer.putShort(isix);
        buffer.put(trdTyp);
        buffer.put(invAcctTypCod);
        buffer.putInt(shtInvAcctNo);
        buffer.put(pbuId);
        buffer.put(shtPartId);
        buffer.put(shtUsrOrdNo);
    }

    public int length() {
        // Six ints (24) plus two longs (16) plus a short and two bytes (4) plus a short and two
        // bytes (4) plus an int (4) plus 5+5+10 bytes of arrays gives 72.
        return 72;
    }

    public void parse(ByteBuffer in) {

        // On an empty buffer the fields keep their earlier values. If fewer than 72 bytes remain,
        // the reads below fail partway through.
        if(in.remaining() <= 0) {
            return;
        }

        // This order must match fillBuffer exactly, because moving one read shifts every field
        // after it.
        shtTrdNo = in.getInt();
        shtTrdTime = in.getInt();
        shtTrdQty = in.getInt();
        shtOrdNo = in.getInt();
        shtOrdTime = in.getInt();
        recNoText = in.getInt();
        tradMtchPrc = in.getLong();
        mktVal = in.getLong();
        etfCount = in.getShort();
        buyCod = in.get();
        subFlg = in.get();
        isix = in.getShort();
        trdTyp = in.get();
        invAcctTypCod = in.get();
        shtInvAcctNo = in.getInt();

        // in.get(array) fills the whole array, taking 5, 5 and 10 bytes, and overwrites the arrays
        // already returned by the getters.
        in.get(pbuId);
        in.get(shtPartId);
        in.get(shtUsrOrdNo);
    }

    @Override
    public String toString() {
        // new String on the byte arrays uses the platform default charset.
        return "PrivStmMsgTcShtData{" +
                "shtTrdNo=" + shtTrdNo +
                ",shtTrdTime=" + shtTrdTime +
                ",shtTrdQty=" + shtTrdQty +
                ",shtOrdNo=" + shtOrdNo +
                ",shtOrdTime=" + shtOrdTime +
                ",recNoText=" + recNoText +
                ",tradMtchPrc=" + tradMtchPrc +
                ",mktVal=" + mktVal +
                ",etfCount=" + etfCount +
                ",buyCod=" + (char)buyCod +
                ",subFlg=" + (char)subFlg +
                ",isix=" + isix +
                ",trdTyp=" + (char)trdTyp +
                ",invAcctTypCod=" + invAcctTypCod +
                ",shtInvAcctNo=" + shtInvAcctNo +
                ",pbuId=" + new String(pbuId) +
                ",shtPartId=" + new String(shtPartId) +
                ",shtUsrOrdNo=" + new String(shtUsrOrdNo) +
                "}";
    }

    public char getInvAcctTypCod() {
        // Casting a byte to a char sign-extends it, so bytes from 0x80 to 0xFF become chars from
        // 0xFF80 to 0xFFFF.
        return (char) invAcctTypCod;
    }

    public short getIsix() {
        return isix;
    }

    public long getMktVal() {
        return mktVal;
    }

    public byte[] getPbuId() {
        // The internal array itself is returned, so a caller that changes it also changes what
        // fillBuffer writes.
        return pbuId;
    }

    public int getRecNoText() {
        return recNoText;
    }

    public int getShtInvAcctNo() {
        return shtInvAcctNo;
    }

    public int getShtOrdNo() {
        return shtOrdNo;
    }

    public int getShtOrdTime() {
        return shtOrdTime;
    }

    public byte[] getShtPartId() {
        return shtPartId;
    }

    public int getShtTrdNo() {
        return shtTrdNo;
    }

    public int getShtTrdQty() {
        return shtTrdQty;
    }

    public int getShtTrdTime() {
        return shtTrdTime;
    }

    public byte[] getShtUsrOrdNo() {
        return shtUsrOrdNo;
    }

    public long getTradMtchPrc() {
        return tradMtchPrc;
    }

    public char getTrdTyp() {
        // PrivStmMsgData.isTradeForSafeguard tests this value against 'E', 'F', 'B' and 'D'.
        return (char) trdTyp;
    }

    public char getSubFlg() {
        return (char) subFlg;
    }

    public short getEtfCount() {
        return etfCount;
    }

    public char getBuyCod() {
        return (char) buyCod;
    }
}
