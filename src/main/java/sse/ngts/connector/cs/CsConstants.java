package sse.ngts.connector.cs;

public interface CsConstants {
    String CS_TYP = "CS";
    /**
     * Its first two bytes fill LoginData.client_devtyp, so it needs at least two bytes.
     */
    String MISS_TYP = "UD";
    /**
     * SIGN_LEN must stay CERT_ASM_KEY_LEN / 8, so 1024 bits gives 128 bytes.
     */
    static final int CERT_ASM_KEY_LEN = 1024; // asymmetric key length in bits
    static final int SIGN_LEN = 128; // asymmetric signature length(1024/8=128bytes )
    static final short XWAN_FAKE_WSTN_ID = 10003; // XWAN workstaion id
    static final short DEFAULT_HROM_ROUT_SET = 992; // XWAN encapsulated Hrom routing(HROMRoutData)'s TGWSet the default value
    static final short DEFAULT_HROM_ROUT_ISIX = 0; // XWAN encapsulated Hrom routing(HROMRoutData)'s TGW_ISIX the default value
    /**
     * Fixed-width field lengths; arrays copied into these fields must hold at least this many
     * bytes.
     */
    static final int MEMBER_ID_LEN = 5; // MemberId length
    static final int MARKET_ID_LEN = 4; // MarketId length
    static final int PBU_ID_LEN = 5; // PBU id length
    static final int TRD_SUB_GRP_COD_LEN = 3; // 订单组编号长度
    static final int TRD_ID_LEN = 3; // 交易所、证券编号等信息
    static final short LOGIN_RID = 4;
    static final short LOGOUT_RID = 7;
    static final short ENT_ORDR_RID = 106;
    static final short ENT_ORDR_SHT_RID = 338;
    static final byte SHORT_TC_TYPE = 'S';
    static final byte LONG_TC_TYPE = 'L';
    static final short RID_TRD_CONFIRMATION = -1;
    static final short RID_LOGOUT = 114;
    static final short RID_TRD_CHG_PASSWD = 115;
    static final short RTN_COD_SUCCESS = 1;
    static final char BS_COD_BUY = 'B';
    static final char BS_COD_SELL = 'S';
    static final byte[] RCVRD_BCAST_FILLER = { '9', '9', '9' };
}
