/*
 * Builds and parses the login record sent when connecting: three 16-bit fields, a 2-byte device
 * type, an 8-byte password, two 128-byte signature blocks and a one-byte key length. getLoginData
 * is the only place ids, status and password are set. parse and fillBuffer follow the same order.
 */
package sse.ngts.connector.cs.data;

import org.apache.mina.common.ByteBuffer;

import sse.ngts.connector.cs.CsConstants;
import sse.ngts.connector.cs.HexUtils;
import sse.ngts.connector.cs.ud.BeNetData;

public class LoginData implements BeNetData {

    public static final int CONNECTING = 1;
    public static final int RECONNECTING = 2;

    private int server_lognam;
    private int client_lognam;
    private int client_status;
    private byte[] client_devtyp = new byte[2];
    private byte[] client_passwd = new byte[8];
    // For signature
    private byte[] signature = new byte[CsConstants.SIGN_LEN];
    // asymmetric buffer length for missmatch server get the asymmetric key for verify signature
    private int asymKeyMissBufLen;
    // asymmetric signature for verify the publick key package encrypte by miss server
    private byte[] encSignMissAsymKey = new byte[CsConstants.SIGN_LEN];

    /**
     * Device type comes from the first two bytes of MISS_TYP. The ticket supplies the password
     * only if it has at least 8 bytes, and a longer one is cut to its first 8. A shorter or null
     * ticket leaves client_passwd as allocated.
     */
    public static LoginData getLoginData(int csId, int missId, byte[] ticket) {
        LoginData ld = new LoginData();
        ld.server_lognam = csId;
        ld.client_lognam = missId;
        System.arraycopy(CsConstants.MISS_TYP.getBytes(), 0, ld.client_devtyp, 0, 2);
        if (ticket != null && ticket.length >= ld.client_passwd.length)
            System.arraycopy(ticket, 0, ld.client_passwd, 0, 8);
        // connect for the first time by default
        ld.client_status = CONNECTING;
        return ld;
    }

    public void fillBuffer(ByteBuffer buffer) {
        // Ids and status are cut to 16 bits and read back unsigned, so an id of 70000 would come
        // back as 4464.
        buffer.putShort((short)server_lognam);
        buffer.putShort((short)client_lognam);
        buffer.putShort((short)client_status);
        buffer.put(client_devtyp);
        buffer.put(client_passwd);
        buffer.put(signature);
        // Only the low 8 bits of asymKeyMissBufLen are written, so values above 255 do not survive
        // a round trip.
        buffer.put((byte)asymKeyMissBufLen);
        buffer.put(encSignMissAsymKey);
    }

    public void parse(ByteBuffer in) {
        if (in.remaining() <= 0)
            return;
        this.server_lognam = in.getUnsignedShort();
        this.client_lognam = in.getUnsignedShort();
        this.client_status = in.getUnsignedShort();
        in.get(client_devtyp);
        in.get(client_passwd);
        in.get(signature);
        this.asymKeyMissBufLen = in.getUnsigned();
        in.get(encSignMissAsymKey);
    }

    public int length() {
        // 6 bytes of shorts and 2 of device type, then 8 of password, then 128 + 1 + 128, giving
        // 273 bytes.
        return 8 + 8 + CsConstants.SIGN_LEN + 1 + CsConstants.SIGN_LEN;
    }

    @Override
    public String toString() {
        // The password is masked, and the signature and key fields are left out of the text.
        return "LoginData[server_lognam=" + server_lognam +
                ",client_lognam=" + client_lognam +
                ",client_status=" + client_status +
                ",client_devtyp=" + HexUtils.byteArrayToHex(client_devtyp) +
                ",client_passwd=********" +
                "]";
    }
}
