/*
 * A 35-byte login request made of fixed-width byte fields. The constructor fills them from a user
 * string, a password and an application id using BeNetUtils. The user string is split across the
 * first three fields, the password goes into 8 bytes and the application id into 16 bytes.
 * fillBuffer and parse write and read the fields in the same order. toString hides the password.
 */
package sse.ngts.connector.cs.data;

import org.apache.mina.common.ByteBuffer;

import sse.ngts.connector.cs.ud.BeNetData;
import sse.ngts.connector.cs.ud.BeNetUtils;

public class UserLoginData implements BeNetData {

    private static final int PBU_ID_COD_LEN = 5;
    private static final int PART_USR_SUB_GRP_COD_LEN = 3;
    private static final int PART_USR_NO_TXT_LEN = 3;
    private static final int OLD_PW_LEN = 8;
    private static final int APPL_ID_LEN = 16;


    private byte[] pbuIdCod = new byte[PBU_ID_COD_LEN];
    private byte[] partUsrSubGrpCod = new byte[PART_USR_SUB_GRP_COD_LEN];
    private byte[] partUsrNoTxt = new byte[PART_USR_NO_TXT_LEN];
    private byte[] oldPw = new byte[OLD_PW_LEN];
    private byte[] applId = new byte[APPL_ID_LEN];

    public UserLoginData(String user, String password, String applId) {
        super();
        // All three inputs must be non-null, because each one is copied into the byte fields.
        if (user == null || password == null || applId == null)
           throw new RuntimeException("Invalid parameters");

        // One user string fills three separate fields: a 5-byte id, a 3-byte subgroup and a 3-byte
        // number.
        BeNetUtils.copyStrToUser(user, this.pbuIdCod,this.partUsrSubGrpCod,this.partUsrNoTxt);
        BeNetUtils.copyStrToBytes(password, this.oldPw,OLD_PW_LEN);
        BeNetUtils.copyStrToBytes(applId,this.applId,APPL_ID_LEN);
     }

    public int length() {
        // The 5+3+3+8+16 bytes come to 35, which matches the sum of the length constants and the
        // bytes fillBuffer writes.
        return 5+3+3+8+16;
    }

    public void fillBuffer(ByteBuffer buffer) {
        buffer.put(this.pbuIdCod);
        buffer.put(this.partUsrSubGrpCod);
        buffer.put(this.partUsrNoTxt);
        buffer.put(this.oldPw);
        buffer.put(this.applId);
    }

    public void parse(ByteBuffer in) {
        // Each get fills its array completely. With no check for an empty buffer, fewer than 35
        // remaining bytes makes a read fail.
        in.get(this.pbuIdCod);
        in.get(this.partUsrSubGrpCod);
        in.get(this.partUsrNoTxt);
        in.get(this.oldPw);
        in.get(this.applId);
    }

    @Override
    public String toString() {
        // the password is masked so it does not end up in logs
        return "UserLoginData{" +
                "pbuIdCod=" + new String(pbuIdCod) +
                ",partUsrSubGrpCod=" + new String(partUsrSubGrpCod) +
                ",partUsrNoTxt=" + new String(partUsrNoTxt) +
                ",oldPw=********" +
                ",applId=" + new String(applId) +
                "}";
    }

}
