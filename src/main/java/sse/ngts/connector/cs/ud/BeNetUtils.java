package sse.ngts.connector.cs.ud;

import org.apache.mina.common.ByteBuffer;

import sse.ngts.connector.cs.data.BcastReXmitRespData;
import sse.ngts.connector.cs.data.BcastSyncRespData;
import sse.ngts.connector.cs.data.CommonData;
import sse.ngts.connector.cs.data.LoginData;
import sse.ngts.connector.cs.data.LoginSuccessData;
import sse.ngts.connector.cs.data.PrivStmMsgLstData;

/**
 * Helpers for transaction codes, payload selection and fixed-width fields.
 */
public class BeNetUtils {
    private static final int TXN_COD_LEN = BeNetMsg.TXN_COD_LEN;

    private BeNetUtils() {
    }

    /**
     * Compares the six transaction code bytes with the code given as text.
     */
    public static boolean cmpTxnCod(String txnCod, byte[] cod) {
        return cmpTxnCod(txnCod, cod, 0);
    }

    /**
     * Compares the business part of the code, i.e. everything after the leading type byte.
     */
    public static boolean cmpBizTxnCod(String txnCod, byte[] cod) {
        return cmpTxnCod(txnCod, cod, 1);
    }

    private static boolean cmpTxnCod(String txnCod, byte[] cod, int from) {
        if (txnCod == null || cod == null) {
            return false;
        }
        byte[] ba = txnCod.getBytes();
        if (ba.length < TXN_COD_LEN || cod.length < TXN_COD_LEN) {
            return false;
        }
        for (int i = from; i < TXN_COD_LEN; i++) {
            if (ba[i] != cod[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Picks the payload object of a message by its transaction code. Never null: unknown codes get
     * a CommonData of dataLen bytes.
     */
    public static BeNetData getDataByTxnCod(byte[] txnCod, int dataLen) {
        if (cmpTxnCod("PSUCCE", txnCod)) {
            return new LoginSuccessData();
        } else if (cmpTxnCod("PDATRF", txnCod) || cmpTxnCod("PRESRF", txnCod)) {
            return new BeNetZippedRefPiece(dataLen);
        } else if (cmpTxnCod("3ROBSY", txnCod)) {
            return new BcastSyncRespData();
        } else if (cmpTxnCod("3ROBX1", txnCod)) {
            return new BcastReXmitRespData();
        } else if (cmpTxnCod("PLOGIN", txnCod)) {
            return new LoginData();
        } else if (txnCod != null && txnCod.length > 0 && txnCod[0] == '7') {
            return new PrivStmMsgLstData(dataLen);
        }
        return new CommonData(dataLen < 0 ? 0 : dataLen);
    }

    /**
     * Payload of a packaged message. Its layout is given by the values mapping of the request id,
     * so the bytes are kept as they are. Never null; a negative length gives an empty payload.
     */
    public static BeNetData getDataByReqId(short reqId, int dataLen, int complCod, byte direction) {
        return new CommonData(dataLen < 0 ? 0 : dataLen);
    }

    /**
     * The bytes that data writes on the wire; null for null.
     */
    public static byte[] getBytesFromData(BeNetData data) {
        if (data == null) {
            return null;
        }
        ByteBuffer buffer = ByteBuffer.allocate(data.length());
        data.fillBuffer(buffer);
        byte[] ba = new byte[data.length()];
        buffer.flip();
        buffer.get(ba, 0, buffer.remaining());
        return ba;
    }

    /**
     * Splits an 11-character user, e.g. "12345" + "#01" + "001", over the PBU, sub group and id
     * fields, in the lengths of the arrays given.
     */
    public static void copyStrToUser(String user, byte[] pbuId, byte[] subGrp, byte[] id) {
        if (user == null) {
            return;
        }
        int pos = 0;
        byte[][] fields = { pbuId, subGrp, id };
        for (int i = 0; i < fields.length; i++) {
            int end = Math.min(user.length(), pos + fields[i].length);
            copyStrToBytes(pos < end ? user.substring(pos, end) : "", fields[i], fields[i].length);
            pos += fields[i].length;
        }
    }

    /**
     * Copies at most len bytes of str into dst and fills the rest of those len bytes with spaces.
     */
    public static void copyStrToBytes(String str, byte[] dst, int len) {
        byte[] ba = (str == null) ? new byte[0] : str.getBytes();
        int n = Math.min(Math.min(ba.length, len), dst.length);
        System.arraycopy(ba, 0, dst, 0, n);
        for (int i = n; i < len && i < dst.length; i++) {
            dst[i] = ' ';
        }
    }
}
