/*
 * Holds the fixed 104-byte command block that ends every MD telegram. When a request is built, it
 * is filled from login credentials and a cookie; when a reply is parsed, it is overwritten field
 * by field. fillBuffer and parse walk the same field order, so the byte layout is defined by those
 * two methods together with length(), and all three must change together. Telegram owns one
 * instance and calls these methods from its own serialization.
 */
package sse.ngts.connector.cs.md;

import java.util.Arrays;

import org.apache.mina.common.ByteBuffer;

import sse.ngts.connector.cs.HexUtils;
import sse.ngts.connector.cs.ud.BeNetUtils;

/**
 * 描述：Command Miss Data。为MD发送/接收的CMD数据
 */
public class CmdMissData {
    public static final int COOKIE_LEN = 8;
    public static final int PASSWORD_LEN = 8;
    public static final int APPL_ID_LEN = 16;
    public static final int DATE_LEN = 8;
    public static final int IP_ADDR_LEN = 24;
    public static final int TICKET_LEN = 8;
    public static final int INVLD_FE_VERSION = 13446;

    private byte[] ticket = new byte[TICKET_LEN];
    private short csId;
    private short missId;

    private byte[] pbuId = new byte[5];
    private byte[] subGrp = new byte[3];
    private byte[] id = new byte[3];
    private byte filler;

    private byte[] csIpAddr = new byte[IP_ADDR_LEN];
    private byte[] cookie = new byte[COOKIE_LEN];
    private byte[] pwdCod = new byte[PASSWORD_LEN];
    private byte[] applId = new byte[APPL_ID_LEN];
    private byte[] busDate = new byte[DATE_LEN];
    private int throttle;
    private int qSize;
    private int complCod;
    private byte[] filler_4 = new byte[4];

    public CmdMissData(String username, String password, String applId,
            byte[] cookie) {
        // Credentials are copied only when all three are non-null. Otherwise pbuId, subGrp, id,
        // pwdCod and applId keep their zero-filled defaults, which is the state the no-argument
        // Telegram constructor produces before parse overwrites them.
        if (username != null && password != null && applId != null) {
            BeNetUtils.copyStrToUser(username, pbuId, subGrp, id);
            BeNetUtils.copyStrToBytes(password, pwdCod, PASSWORD_LEN);
            BeNetUtils.copyStrToBytes(applId, this.applId, APPL_ID_LEN);
        }

        // A missing cookie is sent as eight spaces. A cookie shorter than COOKIE_LEN is ignored
        // and the field stays zeros, while a longer one contributes only its first eight bytes.
        if (cookie == null) {
            cookie = new byte[COOKIE_LEN];
            Arrays.fill(cookie, (byte) ' ');
        }
        if (cookie != null && cookie.length >= COOKIE_LEN) {
            System.arraycopy(cookie, 0, this.cookie, 0, COOKIE_LEN);
        }
    }

    /**
     * Sum of the fields written by fillBuffer: 24 bytes of ids up to filler, 24 address, 8 cookie,
     * 8 password, 16 application id, 8 date, three 4-byte ints and 4 filler bytes, giving 104.
     */
    public int length() {
        return 104;
    }

    /**
     * Writes every field in declaration order with no padding between them. Shorts and ints use
     * the buffer's byte order, and the buffer must have at least length() bytes of room left.
     */
    protected void fillBuffer(ByteBuffer buffer) {
        buffer.put(ticket);
        buffer.putShort(csId);
        buffer.putShort(missId);
        buffer.put(pbuId);
        buffer.put(subGrp);
        buffer.put(id);
        buffer.put(filler);
        buffer.put(csIpAddr);
        buffer.put(cookie);
        buffer.put(pwdCod);
        buffer.put(applId);
        buffer.put(busDate);
        buffer.putInt(throttle);
        buffer.putInt(qSize);
        buffer.putInt(complCod);
        buffer.put(filler_4);
    }

    /**
     * Reads back the same 104 bytes in the same order as fillBuffer, replacing every field,
     * including any credentials set by the constructor.
     */
    protected void parse(ByteBuffer in) {
        in.get(ticket);
        csId = in.getShort();
        missId = in.getShort();
        in.get(pbuId);
        in.get(subGrp);
        in.get(id);
        filler = in.get();
        in.get(csIpAddr);
        in.get(cookie);
        in.get(pwdCod);
        in.get(applId);
        in.get(busDate);
        throttle = in.getInt();
        qSize = in.getInt();
        complCod = in.getInt();
        in.get(filler_4);
    }

    public String toString() {
        return "CmdMissData{" + "ticket = " + HexUtils.byteArrayToHex(ticket)
                + ", csId = " + csId + ", missId = " + missId + ", pbuId = "
                + HexUtils.byteArrayToHex(pbuId) + ", subGrp = "
                + HexUtils.byteArrayToHex(subGrp) + ", id = "
                + HexUtils.byteArrayToHex(id) + ", filler = " + filler
                + ", csIpAddr = " + HexUtils.byteArrayToHex(csIpAddr)
                + ", cookie = " + HexUtils.byteArrayToHex(cookie) + ", pwdCod = "
                + HexUtils.byteArrayToHex(pwdCod) + ", applId = "
                + new String(applId) + ", busDate = "
                + HexUtils.byteArrayToHex(busDate) + ", throttle = " + throttle
                + ", qSize = " + qSize + ", complCod = " + complCod
                + ", filler_4 = " + HexUtils.byteArrayToHex(filler_4) + "}";
    }

    public int getComplCod() {
        return complCod;
    }

    public short getCsId() {
        return csId;
    }

    /**
     * The array getters return the internal arrays themselves, so changes made through them show
     * up in the next fillBuffer call.
     */
    public byte[] getCsIpAddr() {
        return csIpAddr;
    }

    public int getQSize() {
        return qSize;
    }

    public int getThrottle() {
        return throttle;
    }

    public byte[] getTicket() {
        return ticket;
    }

    public byte[] getCookie() {
        return cookie;
    }

    /**
     * Copies only the first eight bytes. A null or shorter ticket leaves the current ticket
     * untouched, which is all zeros for a fresh instance.
     */
    public void setTicket(byte[] ticket) {
        if (ticket != null && ticket.length >= this.ticket.length) {
            System.arraycopy(ticket, 0, this.ticket, 0, this.ticket.length);
        }
    }

    public short getMissId() {
        return missId;
    }

    public byte[] getBusDate() {
        return busDate;
    }

    public byte[] getApplId() {
        return applId;
    }
}
