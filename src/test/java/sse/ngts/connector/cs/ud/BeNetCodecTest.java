/*
 * Encodes one BeNetPackage holding a compact VS message and an MS message, then reads the bytes
 * back field by field as the exchange would. The same bytes, with completion codes patched in, are
 * decoded back into both message types. A third test checks which user and record number pairs fit
 * the compact form.
 */
package sse.ngts.connector.cs.ud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.WriteFuture;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.junit.Test;

import sse.ngts.connector.cs.data.CommonData;

public class BeNetCodecTest {
    private static final String VS_USER = "12345000007";
    private static final String MS_USER = "12345#01001";
    private static final byte[] VS_BODY = { 1, 2, 3 };
    private static final byte[] MS_BODY = { 4, 5, 6, 7 };

    /** Builds the package as CsConnection does: the user and record number pick VS or MS. */
    private static BeNetPkgData request(String user, long recNum, short reqId, byte[] body) {
        // The compact form is chosen only when isValid accepts the pair; any other pair gets the
        // MS form.
        if (BeNetVSMsgReqRsp.isValid(user, recNum)) {
            BeNetVSMsgReqRsp vs = new BeNetVSMsgReqRsp((byte) 0, new CommonData(body));
            vs.init((short) 7, reqId, (short) 1, (short) 600, (short) 3, (short) 9);
            vs.init(user, recNum);
            return vs;
        }
        BeNetMSMsgReqRsp ms = new BeNetMSMsgReqRsp((byte) 0, new CommonData(body));
        ms.init((short) 8, reqId, (short) 2, (short) 601, (short) 3, (short) 9, user, recNum);
        return ms;
    }

    private static ByteBuffer encodeRequests() throws Exception {
        // The message ids below come out as 3_9_41: this 3, the 9 given to init, then the sequence
        // number.
        BeNetPackage pkg = new BeNetPackage(3, (byte) 5);
        BeNetPkgData vs = request(VS_USER, 0x0102030405L, (short) 106, VS_BODY);
        vs.setMsgSeqNo(41);
        pkg.addMessage(vs);
        BeNetPkgData ms = request(MS_USER, 77L, (short) 338, MS_BODY);
        ms.setMsgSeqNo(42);
        pkg.addMessage(ms);
        final List<ByteBuffer> written = new ArrayList<ByteBuffer>();
        new BeNetCodecFactory().encode(null, pkg, new ProtocolEncoderOutput() {
            public void write(ByteBuffer buf) { written.add(buf); }
            public void mergeAll() { }
            public WriteFuture flush() { return null; }
        });
        // The encoder writes the whole package as exactly one buffer.
        assertEquals(1, written.size());
        return written.get(0);
    }

    @Test
    public void requestPackageCarriesVsAndMsMessagesWithTheirRecordNumbers() throws Exception {
        ByteBuffer in = encodeRequests();
        // remaining() is evaluated before the read, so the length counts the whole buffer, its own
        // two bytes included.
        assertEquals(in.remaining(), in.getUnsignedShort());
        // 5 with bit 7 set is 0x85, read back as byte -123.
        assertEquals((byte) (5 ^ 0x80), in.get());
        assertEquals(3, in.getUnsignedShort());

        // the exchange's view: bit 15 of the length marks the compact header
        short len = in.getShort();
        assertTrue(len < 0);
        BeNetVSMsgReqRsp vs = new BeNetVSMsgReqRsp((byte) 0);
        // Masking off bit 15 leaves the VS message's length.
        vs.parse(in, (short) (len & 0x7FFF));
        assertEquals(106, vs.getReqID());
        // 0x0102030405 is 4328719365, above 32 bits, so the compact header carries the full record
        // number.
        assertEquals("" + 0x0102030405L, vs.getRecNum());
        assertEquals("3_9_41", vs.getMsgId());

        len = in.getShort();
        // The MS length has bit 15 clear, so it is positive and used as read.
        assertTrue(len > 0);
        BeNetMSMsgReqRsp ms = new BeNetMSMsgReqRsp((byte) 0);
        ms.parse(in, len);
        assertEquals(338, ms.getReqID());
        assertEquals("77", ms.getRecNum());
        // The two messages use up the buffer exactly.
        assertFalse(in.hasRemaining());
    }

    @Test
    public void responsePackageDecodesToBothForms() throws Exception {
        // The exchange echoes each message, with complCod 1 where the request had its record
        // number: both header forms are as long in either direction.
        ByteBuffer in = encodeRequests();
        // Offset 5 follows the 2-byte length, the flag byte and the 2-byte count, so it is where
        // the VS length sits.
        int vsLen = in.getShort(5) & 0x7FFF;
        in.putShort(5 + 20 + 3, (short) 1);
        // Same patch in the MS message, which starts vsLen bytes after the VS one.
        in.putShort(5 + vsLen + 20 + 11, (short) 1);

        final List<Object> out = new ArrayList<Object>();
        new BeNetCodecFactory().decode(null, in, new ProtocolDecoderOutput() {
            public void write(Object message) { out.add(message); }
            public void flush() { }
        });
        assertEquals(1, out.size());
        List<BeNetPkgData> msgs = ((BeNetPackage) out.get(0)).getMessageList();
        assertEquals(2, msgs.size());

        BeNetPkgData vs = msgs.get(0);
        assertTrue(vs instanceof BeNetVSMsgReqRsp);
        assertEquals(106, vs.getReqID());
        assertEquals("3_9_41", vs.getMsgId());
        // The test expects the patched complCod 1 to read as success.
        assertTrue(vs.isSuccessful());
        // The body comes back byte for byte.
        assertArrayEquals(VS_BODY, BeNetUtils.getBytesFromData(vs.getData()));

        BeNetPkgData ms = msgs.get(1);
        assertTrue(ms instanceof BeNetMSMsgReqRsp);
        assertEquals(338, ms.getReqID());
        assertEquals("3_9_42", ms.getMsgId());
        assertTrue(ms.isSuccessful());
        assertArrayEquals(MS_BODY, BeNetUtils.getBytesFromData(ms.getData()));
    }

    @Test
    public void compactFormOnlyWhenUserAndRecordNumberFit() {
        // Upper bounds: the first five digits of the user up to 32767, the last three up to 255,
        // and a record number up to 2^40 − 1.
        assertTrue(BeNetVSMsgReqRsp.isValid("32767000255", 0xFFFFFFFFFFL));
        // Just over each bound, a user with '#', and a negative record number all fall back to MS.
        assertFalse(BeNetVSMsgReqRsp.isValid("32768000001", 1));
        assertFalse(BeNetVSMsgReqRsp.isValid("12345000256", 1));
        assertFalse(BeNetVSMsgReqRsp.isValid(MS_USER, 1));
        assertFalse(BeNetVSMsgReqRsp.isValid(VS_USER, 0x10000000000L));
        assertFalse(BeNetVSMsgReqRsp.isValid(VS_USER, -1));
    }
}
