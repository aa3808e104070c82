/*
 * Frames the MD byte stream into Telegram objects and serializes outgoing Telegram objects, acting
 * as its own single encoder and decoder inside MINA's demultiplexing factory. Each frame starts
 * with a two-byte unsigned length. decodable checks that prefix, decode hands each complete frame
 * it finds to Telegram.parse, and encode writes out the buffer that Telegram builds.
 */
package sse.ngts.connector.cs.md;

import java.util.HashSet;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecException;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.apache.mina.filter.codec.demux.DemuxingProtocolCodecFactory;
import org.apache.mina.filter.codec.demux.MessageDecoder;
import org.apache.mina.filter.codec.demux.MessageDecoderResult;
import org.apache.mina.filter.codec.demux.MessageEncoder;

/**
 * 描述：Middleman连接解析、编码器工厂类
 */
public class MiddlemanCodecFactory extends DemuxingProtocolCodecFactory
    implements MessageEncoder, MessageDecoder {

    private static final int FIELD_MSG_LEN_LENGTH = 2;
    /**
     * MD的长连接报文最大长度。
     */
    private static final int MAX_MESSAGE_LENGTH = 4096;

    /**
     * Telegram is the one message type registered for encoding.
     */
    private static final Set<Class<?>> TYPES;

    static {
        Set<Class<?>> t = new HashSet<Class<?>>();
        t.add(Telegram.class);
        TYPES = t;
    }

    /**
     * The same instance is registered for both directions; its only fields are static constants,
     * so it holds no per-session state.
     */
    public MiddlemanCodecFactory() {
        super.register((MessageEncoder) this);
        super.register((MessageDecoder) this);
    }

    public Set<Class<?>> getMessageTypes() {
        return TYPES;
    }

    public void encode(IoSession session, Object message,
            ProtocolEncoderOutput out) throws Exception {
        if (message instanceof Telegram) {
            Telegram tg = (Telegram) message;
            ByteBuffer buffer = tg.getByteBuffer();
            out.write(buffer);
        } else {
            throw new ProtocolCodecException(
                    "Invalid Telegram message object type: " + message.getClass());
        }
    }

    /**
     * Peeks at the length prefix without consuming it, using mark and reset. A prefix of 0 or
     * above 4096 is reported as NEED_DATA rather than NOT_OK, and so is a buffer holding fewer
     * than two bytes.
     */
    public MessageDecoderResult decodable(IoSession session, ByteBuffer in) {
        if (in.remaining() < FIELD_MSG_LEN_LENGTH) {
            return MessageDecoderResult.NEED_DATA;
        }

        in.mark();
        int msgLength = in.getUnsignedShort();
        in.reset();

        return msgLength > 0 && msgLength <= MAX_MESSAGE_LENGTH ? MessageDecoderResult.OK : MessageDecoderResult.NEED_DATA;
    }

    /**
     * Returns OK once at least one frame has been emitted, leaving any trailing partial frame in
     * the buffer for the next read. With no complete frame it asks for more data.
     */
    public MessageDecoderResult decode(IoSession session, ByteBuffer in,
            ProtocolDecoderOutput out) throws Exception {
        int messageCount = 0;

        while (parseMessage(in, out)) {
            messageCount++;
        }

        if (messageCount > 0) {
            return MessageDecoderResult.OK;
        } else {
            return MessageDecoderResult.NEED_DATA;
        }
    }

    private boolean parseMessage(ByteBuffer in, ProtocolDecoderOutput out)
            throws ProtocolCodecException {
        try {
            boolean messageFound = false;
            if (in.remaining() < FIELD_MSG_LEN_LENGTH) {
                return messageFound;
            }

            // The length is read at the current position without advancing it, so when fewer than
            // msgLength bytes remain the buffer is left where it was. After one telegram is
            // written, messageFound ends this loop, and decode's loop calls again for the next
            // frame.
            while (in.hasRemaining() && !messageFound) {
                int msgLength = in.getUnsignedShort(in.position());
                if (in.remaining() < msgLength) {
                    return messageFound;
                }

                Telegram message = getMessage(in, msgLength);
                messageFound = true;
                out.write(message);
            }

            return messageFound;
        } catch (Throwable t) {
            // Any failure during parsing, such as a buffer underflow, reaches MINA as a
            // ProtocolCodecException.
            if (t instanceof ProtocolCodecException) {
                throw (ProtocolCodecException) t;
            } else {
                throw new ProtocolCodecException(t);
            }
        }
    }

    private Telegram getMessage(ByteBuffer in, int length) {
        in.mark();
        return Telegram.parse(in);
    }

    public void finishDecode(IoSession session, ProtocolDecoderOutput out)
            throws Exception {
        // we do nothing
    }

}
