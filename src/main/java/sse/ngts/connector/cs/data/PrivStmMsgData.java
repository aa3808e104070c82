package sse.ngts.connector.cs.data;

import org.apache.mina.common.ByteBuffer;

import sse.ngts.connector.cs.ud.BeNetData;
import sse.ngts.val2legacy.configuration.Configuration;

/**
 * One private stream message: a 16-byte header, then either a typed trade-confirmation body or an
 * opaque CommonData body of appDataLen bytes.
 */
public class PrivStmMsgData implements BeNetData {

    public static final byte BCAST_RCV_TRD_CNF = 'A';
    public static final byte BCAST_RCV_ODR_CNF = 'B';
    public static final byte BCAST_RCV_PRIV_NEWS = 'C';
    public static final byte BCAST_RCV_QUO_CNF = 'D';
    public static final byte BCAST_RCV_QUO_REQ = 'E';
    public static final byte BCAST_RCV_OTC_INF = 'F';
    public static final byte BCAST_RCV_NT_ODR = 'G';
    public static final byte BCAST_PUBLIC = 'X';

    private PrivStreamMsgHdr hdr;
    private PrivStmMsgTcShtData data = null;

    private CommonData cd =null;

    protected PrivStmMsgData() {
        hdr = new PrivStreamMsgHdr();
        data = null;
    }

    public byte getBcastType() {
        return hdr.bcastType;
    }

    public int getAppStreamSeqNo() {
        return hdr.appStreamSeqNo;
    }

    public byte[] getMemberId() {
        return hdr.memberId;
    }

    public byte[] getMrktId() {
        return hdr.mrktId;
    }

    /**
     * EN: returns the number parsed from the market id
     * RU: возвращает число, полученное разбором id рынка
     *
     * @return  the parsed number
     */
    public short getSetId() {
        // mrktId must be decimal digits with no padding, e.g. "0012" gives 12. Otherwise
        // parseShort throws NumberFormatException.
        return Short.parseShort(new String(hdr.mrktId));
    }

    public PrivStmMsgTcShtData getData() {
        return data;
    }

    public int length() {
        // Header plus the bodies that are set: the typed body, CommonData, or the typed body and
        // the CommonData of the bytes declared beyond it. It is 16 when no body was parsed.
        return hdr.length() + (data == null ? 0 : data.length()) + (cd == null ? 0 : cd.length());
    }

    public void fillBuffer(ByteBuffer buffer) {
        hdr.fillBuffer(buffer);
        if (data != null) {
            data.fillBuffer(buffer);
        }
        if (cd != null) {
            cd.fillBuffer(buffer);
        }
    }

    public static PrivStmMsgData parseMsg(ByteBuffer in) {
        PrivStmMsgData msg = new PrivStmMsgData();
        msg.parse(in);
        return msg;
    }

    public void parse(ByteBuffer in) {

        if (in.remaining() <= 0) {
            return;
        }

        hdr.parse(in);

        // Only trade confirmations, and only while the configured trade type is 'S', get the typed
        // 72-byte body.
        if (hdr.bcastType == PrivStmMsgData.BCAST_RCV_TRD_CNF &&
                Configuration.getInstance().getTrdTyp() == 'S') {
            data = new PrivStmMsgTcShtData();

            // Both the declared length and the buffer must hold 72 bytes. If not, data stays null,
            // and a body that is present in the buffer is kept as CommonData.
            if (hdr.appDataLen < data.length() || in.remaining() < data.length())
                {
                data = null;
                if (hdr.appDataLen >= 0 && hdr.appDataLen <= in.remaining()) {
                    cd = new CommonData(hdr.appDataLen);
                    cd.parse(in);
                }
                return;
            }

            data.parse(in);
            int extra = hdr.appDataLen - data.length();
            if (extra > 0 && extra <= in.remaining()) {
                cd = new CommonData(extra);
                cd.parse(in);
            }
        } else {
            // appDataLen is a signed short. A negative value, or one larger than the remaining
            // bytes, skips the body without consuming it.
            if (hdr.appDataLen < 0 || hdr.appDataLen > in.remaining()) {
                return;
            }
            cd = new CommonData(hdr.appDataLen);
            cd.parse(in);
        }
    }

    public int getTradeNumber() {
        // Without a typed body the getters return the sentinels -1, 'X' and -1.
        if (data==null) return -1;
        return  data.getShtTrdNo();
    }

    public char getBsCod() {
        if (data==null) return 'X';
        return  data.getBuyCod();
    }

    public short getIsix() {
        if (data==null) return -1;
        return data.getIsix();
    }

    protected String getName() {
        return "PrivStmMsgData";
    }

    public boolean isTradeForSafeguard() {
        if (data==null) return false;

        char trdTyp = data.getTrdTyp();

        // Trade types E, F, B and D are excluded. The result is also false when there is no typed
        // body.
        return trdTyp != 'E' && trdTyp!='F' && trdTyp !='B' && trdTyp != 'D';
    }


    @Override
    public String toString() {
        return getName() +
                "[hdr:" + hdr +
                ";data:" + (data==null? ((cd==null)? "" : cd) : data) +
                "]";
     }

}
