/*
 * Models one MD request or reply frame: an 8-byte header with length and transaction code, a
 * direct and an indirect caller block, and the CmdMissData command block, 184 bytes in all. The
 * static getRequestForMD builders fill in a request, and getByteBuffer serializes it for
 * MiddlemanCodecFactory.encode. parse rebuilds a reply from the decoder's buffer in the same field
 * order. SecurityType and Address are the fixed-size nested layouts used for both caller blocks.
 */
package sse.ngts.connector.cs.md;

import org.apache.log4j.Logger;
import org.apache.mina.common.ByteBuffer;

import sse.ngts.connector.cs.HexUtils;

/**
 * 描述：MD长连接请求/响应电报实体。
 */
public class Telegram {

    private static Logger log = Logger.getLogger("Telegram");

    private static String ls = System.getProperty("line.separator");

    public static final int UD_ASKS_FOR_CS = 12;

    public static final int UD_ASKS_FOR_OTHER_CS = 19;

    public static final int UD_CONFIRMS_CONNECTION = 13;

    public static final int PBU_ASKS_FOR_CS = 30;

    public static final int CM_OK = 1;

    public static final int CM_INVALID_CALLER = 2;

    public static final int CM_INVALID_NODE = 4;

    public static final int CM_ALREADY_CONNECTED = 6;

    public static final int CM_NOT_CONNECTED = 8;

    public static final int CM_CONNECTION_MISMATCH = 10;

    public static final int CM_ERROR = 12;

    public static final int CM_INVALID_REQUEST = 14;

    public static final int CM_NO_CONMAN_AVAILABLE = 16;

    public static final int CM_ERROR_TERMINATOR = 17;

    public static final int CM_COOKIE_DISCON_PARTNER = 18;

    public static final int CM_INVALID_COOKIE = 19;

    public static final int CM_NEED_COOKIE = 20;

    /**
     * 协议UD已经建立了一个基础连接
     */
    public static final int CM_UD_ALREADY_CONNECTED = 250266;

    /**
     * Frame length as sent or received. Only the builders, getByteBuffer and parse set it, so a
     * Telegram made with new starts at 0.
     */
    private int length;

    /**
     * Builds a credential request: the command block carries username, password, application id
     * and cookie, and the indirect caller's device type is set to the two bytes of "UD". The
     * direct caller stays all zeros.
     */
    public static Telegram getRequestForMD(int txnCod, String username,
            String password, String applId, byte[] cookie) {
        CmdMissData cmd = new CmdMissData(username, password, applId, cookie);
        Telegram tg = new Telegram(cmd);
        tg.txnCod = txnCod;
        System.arraycopy("UD".getBytes(), 0, tg.indirCaller.device_type, 0, 2);
        tg.length = tg.length();
        return tg;
    }

    /**
     * Builds a request identified by missId, which is stored as the indirect caller's logical
     * name, plus the ticket, which is copied only if it is at least eight bytes long.
     */
    public static Telegram getRequestForMD(int txnCod, short missId,
            byte[] ticket) {
        Telegram tg = new Telegram();
        tg.txnCod = txnCod;
        tg.indirCaller.logical_name = missId;
        System.arraycopy("UD".getBytes(), 0, tg.indirCaller.device_type, 0, 2);
        tg.missData.setTicket(ticket);
        tg.length = tg.length();
        return tg;
    }

    private byte[] filler_1 = new byte[2];

    private int txnCod;

    private SecurityType dirCaller = new SecurityType();

    private SecurityType indirCaller = new SecurityType();

    private CmdMissData missData;

    public Telegram(CmdMissData missData) {
        this.missData = missData;
    }

    public Telegram() {
        this(new CmdMissData(null, null, null, null));
    }

    public int getTxnCod() {
        return txnCod;
    }

    public void setTxnCod(int cod) {
        txnCod = cod;
    }

    public CmdMissData getCmdMissData() {
        return this.missData;
    }

    /**
     * 8 header bytes plus two 36-byte caller blocks plus 104 command bytes, giving 184; the result
     * never depends on the length field.
     */
    public int length() {
        return 8 + 2 * dirCaller.length() + missData.length();
    }

    /**
     * Writes the length prefix first, as a short, then each section in order into an exactly sized
     * buffer, so every section must write exactly what its length() reports. flip then leaves
     * position 0 and limit 184 for the encoder.
     */
    public ByteBuffer getByteBuffer() {
        length = length();
        ByteBuffer buffer = ByteBuffer.allocate(length);
        buffer.putShort((short) length);
        buffer.put(filler_1);
        buffer.putInt(txnCod);
        dirCaller.fillBuffer(buffer);
        indirCaller.fillBuffer(buffer);
        missData.fillBuffer(buffer);
        buffer.flip();
        buffer.position(0);
        return buffer;
    }

    /**
     * A length smaller than 184 only triggers a warning; parsing continues and reads the fixed
     * layout whatever value was received.
     */
    public static Telegram parse(ByteBuffer in) {
        Telegram tg = new Telegram();
        tg.length = in.getUnsignedShort();
        if (tg.length < tg.length()) {
            log.warn("Invalid message length: " + tg.length + "/"
                    + tg.length());
        }
        in.get(tg.filler_1);
        tg.txnCod = in.getInt();
        tg.dirCaller.parse(in);
        tg.indirCaller.parse(in);
        tg.missData.parse(in);
        return tg;
    }

    public String toString() {
        return "Telegram[ " + ls + "\t length      = " + length + ls
                + "\t filler_1    = " + HexUtils.byteArrayToHex(filler_1)
                + ls + "\t txnCod      = " + txnCod + ls + "\t dirCaller   : "
                + dirCaller + ls + "\t indirCaller : " + indirCaller + ls
                + "\t missData    : " + missData + ls + "]";
    }

    /**
     * One 36-byte caller block: a two-byte logical name, a two-byte device type, an eight-byte
     * node password and a 24-byte Address.
     */
    class SecurityType {

        private int logical_name;

        private byte[] device_type = new byte[2];

        private byte[] node_password = new byte[8];

        private Address address;

        protected SecurityType() {
            address = new Address();
        }

        public int length() {
            return address.length() + 12;
        }

        protected void fillBuffer(ByteBuffer buffer) {
            // logical_name is written as its low 16 bits and read back unsigned, so it returns in
            // the range 0 to 65535; a missId of -1 is read back as 65535.
            buffer.putShort((short) logical_name);
            buffer.put(device_type);
            buffer.put(node_password);
            address.fillBuffer(buffer);
        }

        protected void parse(ByteBuffer in) {
            logical_name = in.getUnsignedShort();
            in.get(device_type);
            in.get(node_password);
            address.parse(in);
        }

        public String toString() {
            return "SecurityType{" + "logical_name = " + logical_name
                    + ",device_type = " + HexUtils.byteArrayToHex(device_type)
                    + ",node_password = "
                    + HexUtils.byteArrayToHex(node_password) + ",address : "
                    + address + "}";
        }
    }

    /**
     * Fixed 24-byte address: a protocol byte, a one-byte count of used address bytes, 21 address
     * bytes and a one-byte driver.
     */
    class Address {
        private static final int MAX_ADDRESS_LENGTH = 21;

        private byte protocol;

        private int length;

        private byte[] address = new byte[MAX_ADDRESS_LENGTH];

        private int driver;

        public int length() {
            return 24;
        }

        protected void fillBuffer(ByteBuffer buffer) {
            buffer.put(protocol);
            // length and driver are written as single bytes and read back unsigned, so only values
            // 0 to 255 survive the round trip.
            buffer.put((byte) length);
            buffer.put(address);
            buffer.put((byte) driver);
        }

        protected void parse(ByteBuffer in) {
            protocol = in.get();
            length = in.getUnsigned();
            in.get(address);
            driver = in.getUnsigned();
        }

        public String getAddress() {
            if (length < 1) {
                return "";
            }
            StringBuffer buffer = new StringBuffer(String.valueOf(address[0]));
            for(int i = 1; i < length; i++) {
                buffer.append(".").append(address[i]);
            }
            return buffer.toString();
        }

        public String toString() {
            return "Address[" + "protocol = " + protocol + ",length = "
                    + length + ",address = " + getAddress() + ",driver = "
                    + driver + "]";
        }
    }
}
