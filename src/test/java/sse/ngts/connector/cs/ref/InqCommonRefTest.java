/*
 * Checks that reference data sent as zipped pieces in any order is put back together and loaded
 * into the InqCommonRef singleton. A zip of three records is cut into three pieces, and each piece
 * is framed as a PDATRF message. All three are decoded from one buffer by BeNetCodecFactory, and
 * each decoded piece is handed to the singleton. processRefData must report the data incomplete
 * until the last piece arrives, then finished, and the records must then be found by the lookups.
 */
package sse.ngts.connector.cs.ref;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.junit.Test;

import sse.ngts.connector.cs.ud.BeNetCodecFactory;
import sse.ngts.connector.cs.ud.BeNetMsg;
import sse.ngts.connector.cs.ud.BeNetZippedRefPiece;

public class InqCommonRefTest {

    private static byte[] zippedRefData() throws Exception {
        // The asserts below tie these fields to the lookups: 600000 to ASHR and set 0001, ISIX 900
        // to 900901, and 510001 with B to EC.
        String records = "\u0033" + "00600" + "600000" + "ASHR" + "0001"
                       + "\u0033" + "00900" + "900901" + "BSHR" + "0002"
                       + "\u0032" + "600000" + "EC" + "510001" + "B";
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ZipOutputStream zos = new ZipOutputStream(bos);
        zos.putNextEntry(new ZipEntry("ref.dat"));
        zos.write(records.getBytes("US-ASCII"));
        zos.closeEntry();
        zos.close();
        return bos.toByteArray();
    }

    @Test
    public void piecesArrivingOutOfOrderAreJoinedIntoTheInstrumentTables() throws Exception {
        byte[] zip = zippedRefData();
        // Integer division picks the cut points; for a 301-byte zip they are 0, 100, 200 and 301.
        // Piece seq covers cuts[seq] to cuts[seq+1], so the last piece takes any remainder.
        int[] cuts = { 0, zip.length / 3, 2 * zip.length / 3, zip.length };
        // The last piece is sent first, so rejoining must follow the index carried by each piece,
        // not the order of arrival.
        int[] order = { 2, 0, 1 };

        // the exchange sends one PDATRF per piece; all arrive in one read
        ByteBuffer wire = ByteBuffer.allocate(4096);
        for (int seq : order) {
            byte[] piece = Arrays.copyOfRange(zip, cuts[seq], cuts[seq + 1]);
            BeNetMsg msg = new BeNetMsg("PDATRF", true, new BeNetZippedRefPiece(seq, 3, piece), false);
            wire.put(msg.getByteBuffer());
        }
        // Flip sets the limit to what was written and the position back to 0, so decode reads the
        // three messages from the start.
        wire.flip();

        InqCommonRef ref = InqCommonRef.getInstance();
        // The singleton lives for the whole JVM; each nanoTime value gives this run a trade date
        // it has not had before.
        ref.setTradeDate("test-" + System.nanoTime());
        // An array, because the anonymous class can't assign to a captured local int.
        final int[] received = { 0 };
        new BeNetCodecFactory().decode(null, wire, new ProtocolDecoderOutput() {
            public void write(Object message) {
                InqCommonRef.getInstance().insertZippedRefPiece(
                        (BeNetZippedRefPiece) ((BeNetMsg) message).getData());
                // After the first and second pieces the data must still be incomplete; the third
                // piece is left for the check after decode.
                if (++received[0] < 3) {
                    assertEquals(InqCommonRef.FETCH_STATUS_REF_NOT_INTEGER,
                                 InqCommonRef.getInstance().processRefData());
                }
            }
            public void flush() { }
        });

        // All three messages came out of the single decode call.
        assertEquals(3, received[0]);
        assertEquals(InqCommonRef.FETCH_STATUS_FINISHED, ref.processRefData());
        assertEquals(InqCommonRef.STATUS_READY, ref.getStatus());
        assertEquals("ASHR", ref.searchInstrumentByInstId("600000").getMktId());
        assertEquals("900901", ref.searchInstrumentByIsix("900").getInstId());
        assertEquals("EC", ref.searchNonTrdInstruByInstId("510001", "B").getBizTyp());
        assertTrue(ref.isETF("600"));
        assertEquals(Arrays.asList("0001"), ref.getSetIdList("ASHR"));
        // 510001 appears only in the non-trading record, so the instrument lookup finds nothing.
        assertNull(ref.searchInstrumentByInstId("510001"));
    }
}
