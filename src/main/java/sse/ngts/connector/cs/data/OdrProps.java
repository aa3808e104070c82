/*
 * Constants for packing order attributes into one short as bit fields, each group with its own
 * mask, plus one-character and two-character codes for the same attributes. The masks do not
 * overlap: side uses bits 0-1, short sell bits 2-3, trading restriction bits 4-6, execution
 * restriction bits 7-9, type bits 10-12 and instrument bit 13. A field is read by ANDing the
 * packed value with its group's mask and comparing the result with that group's constants.
 */
package sse.ngts.connector.cs.data;

public interface OdrProps {

    short ORDR_SIDE_BUY = 0x0;
    /**
     * For example, 0x0401 & ORDR_SIDE_MSK gives 1, which is ORDR_SIDE_SELL.
     */
    short ORDR_SIDE_MSK = 0x3; // bit mask
    short ORDR_SIDE_SELL = 0x1;

    short ORDR_EXERESTR_FOK = 0x0;
    short ORDR_EXERESTR_IOC = 0x80;
    /**
     * For example, 0x0281 & 0x380 gives 0x280, which is ORDR_EXERESTR_BP.
     */
    short ORDR_EXERESTR_MSK = 0x380; // bit mask
    short ORDR_EXERESTR_NON = 0x200;
    short ORDR_EXERESTR_STP = 0x100;
    short ORDR_EXERESTR_TRG = 0x180;

    short ORDR_TRDRESTR_AU = 0x10;
    short ORDR_TRDRESTR_FP = 0x30;
    short ORDR_TRDRESTR_MSK = 0x70; // bit mask
    /**
     * BP and CBP are execution restriction values inside ORDR_EXERESTR_MSK, even though they sit
     * among the trading restriction constants.
     */
    short ORDR_EXERESTR_BP = 0x280;
    short ORDR_EXERESTR_CBP = 0x300;
    short ORDR_TRDRESTR_NO = 0x40;
    short ORDR_TRDRESTR_OA = 0x0;
    short ORDR_TRDRESTR_SU = 0x20;

    short ORDR_TYPE_ICEBG = 0xC00;
    short ORDR_TYPE_LIMIT = 0x0;
    short ORDR_TYPE_MARKT = 0x400;
    short ORDR_TYPE_MKTOL = 0x800;
    /**
     * For example, 0x0401 & 0x1C00 gives 0x400, which is ORDR_TYPE_MARKT.
     */
    short ORDR_TYPE_MSK = 0x1C00; // bit mask
    short ORDR_TYPE_QUOTE = 0x1000;

    short ORDR_SHTSELL_MSK = 0xC;
    short ORDR_SHTSELL_N = 0x4;
    short ORDR_SHTSELL_Y = 0x0;

    short ORDR_INSTR_NORMAL = 0x0;
    short ORDR_INSTR_DERI = 0x2000;
    /**
     * The mask equals ORDR_INSTR_DERI, so a set bit means DERI and a clear bit means NORMAL.
     */
    short ORDR_INSTR_MSK = 0x2000;

    short INV_ACC_TYP_A = 0;
    short INV_ACC_TYP_B = 4;
    short INV_ACC_TYP_C = 8;
    short INV_ACC_TYP_D = 12;
    short INV_ACC_TYP_E = 16;
    short INV_ACC_TYP_F = 20;
    short INV_ACC_TYP_M = 24;
    short INV_ACC_TYP_Z = 284;

    short ACCT_TYP_AGENT = 0;
    short ACCT_TYP_PROPRIETARY = 64;
    short ACCT_TYP_BETREUER = 128;

    // code-version

    char ORDR_BUY_COD_BUY = 'B';
    char ORDR_BUY_COD_SELL = 'S';

    char ORDR_EXEC_REST_COD_FOK = 'F';
    char ORDR_EXEC_REST_COD_IOC = 'I';
    /**
     * NONE is a blank space rather than a letter.
     */
    char ORDR_EXEC_REST_COD_NONE = ' ';
    char ORDR_EXEC_REST_COD_STOP = 'S';
    char ORDR_EXEC_REST_COD_TRG = 'T';

    String TRD_RES_TYP_COD_ACPT_SRP = "SU";
    String TRD_RES_TYP_COD_AUCT_ONLY = "AU";
    String TRD_RES_TYP_COD_FP_AUCT = "FP";
    /**
     * NONE is two blanks, so it keeps the two-character width of the other codes.
     */
    String TRD_RES_TYP_COD_NONE = "  ";
    String TRD_RES_TYP_COD_OP_AUCT_ONLY = "OA";

    char ORDR_TYP_COD_ICEBERG = 'I';
    char ORDR_TYP_COD_LIMIT = 'L';
    char ORDR_TYP_COD_MARKET = 'M';
    char ORDR_TYP_COD_MTL = 'T';
    char ORDR_TYP_COD_QUOTE = 'Q';

    char SHT_SELL_CHK_FLG_NO = 'N';
    char SHT_SELL_CHK_FLG_YES = 'Y';

    char INV_ACCT_TYP_COD_A = 'A';
    char INV_ACCT_TYP_COD_B = 'B';
    char INV_ACCT_TYP_COD_C = 'C';
    char INV_ACCT_TYP_COD_D = 'D';
    char INV_ACCT_TYP_COD_E = 'E';
    char INV_ACCT_TYP_COD_F = 'F';
    char INV_ACCT_TYP_COD_M = 'M';
    char INV_ACCT_TYP_COD_Z = 'Z';

    char ACCT_TYP_COD_AGENT = 'A';
    char ACCT_TYP_COD_BETREUER = 'M';
    char ACCT_TYP_COD_PROPRIETARY = 'P';

    short getOrdrMask();

    byte getOrdrCod();
}
