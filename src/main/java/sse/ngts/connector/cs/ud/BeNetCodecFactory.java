/*
 * Frames the connection's byte stream as frames prefixed by a 2-byte unsigned length that counts
 * the whole frame, length field included. One object serves as factory, encoder and decoder,
 * registering itself in its constructor. decodable checks the first frame's header, then decode
 * pulls off every complete frame. The byte after the length field picks the kind: negative for a
 * BeNetPackage, otherwise a single BeNetMsg. Frames that fail to parse are wrapped as raw data,
 * and checkPosition realigns the buffer to the next frame boundary.
 */
package sse.ngts.connector.cs.ud;

import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecException;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.apache.mina.filter.codec.demux.DemuxingProtocolCodecFactory;
import org.apache.mina.filter.codec.demux.MessageDecoder;
import org.apache.mina.filter.codec.demux.MessageDecoderResult;
import org.apache.mina.filter.codec.demux.MessageEncoder;

import sse.ngts.connector.cs.data.CommonData;
import sse.ngts.connector.cs.data.CommonPkgMsg;

/**
 * 数据包 Codec 工厂，完成对数据的编码和解码
 */
public class BeNetCodecFactory extends DemuxingProtocolCodecFactory implements
        MessageEncoder, MessageDecoder {

    /**
     * Upper bound for a frame's length header; also sizes BeNetCBHandler's response buffer.
     */
    public static final int MAX_MESSAGE_LENGTH = 4096;
    private static Logger log = Logger.getLogger("BeNetCodecFactory");

    /**
     * 消息长度字段的长度
     */
    private static final int FIELD_MSG_LEN_LENGTH = 2;

    /**
     * Shared static set of the classes the encoder accepts.
     */
    private static final Set<Class<?>> msgTypes = new HashSet<Class<?>>();
    static {
        msgTypes.add(BeNetMsg.class);
        msgTypes.add(BeNetPackage.class);
    }

    /**
     * Codec Factory Constructor
     */
    public BeNetCodecFactory() {
        // The casts select the encoder and decoder overloads of register for the same object.
        super.register((MessageEncoder) this);
        super.register((MessageDecoder) this);
    }

    /**
     * @see org.apache.mina.filter.codec.demux.MessageEncoder#getMessageTypes()
     */
    @Override
    public Set<Class<?>> getMessageTypes() {
        return BeNetCodecFactory.msgTypes;
    }

    /**
     * @see org.apache.mina.filter.codec.demux.MessageEncoder#encode(org.apache.mina.common.IoSession,
     *      java.lang.Object, org.apache.mina.filter.codec.ProtocolEncoderOutput)
     */
    public void encode(IoSession session, Object message,
            ProtocolEncoderOutput out) throws Exception {
        // 写入数据, 需根据Msg对象的类型而略有区别
        ByteBuffer buffer;
        int length;
        if (message instanceof BeNetMsg) {
            BeNetMsg bnm = (BeNetMsg) message;

            buffer = bnm.getByteBuffer();
            length = bnm.length();
        } else if (message instanceof BeNetPackage) {
            BeNetPackage bnp = (BeNetPackage) message;

            buffer = bnp.getByteBuffer();
            length = bnp.length();
        } else {
            // Only the two registered message types can be encoded; anything else is rejected with
            // an exception.
            throw new ProtocolCodecException("Invalid BeNetMsg message object "
                    + "type: " + message.getClass());
        }

        // 长度不符时不写出
        if (buffer.remaining() == length) {
            out.write(buffer);
        } else {
            // Nothing is written and no exception is thrown, so the sender is not told the message
            // was dropped.
            log.error("Invalid length for message " + message + ", there are "
                            + buffer.remaining() + " bytes available!");
        }
    }

    /**
     * @see org.apache.mina.filter.codec.demux.MessageDecoder#decodable(org.apache.mina.common.IoSession,
     *      org.apache.mina.common.ByteBuffer)
     */
    public MessageDecoderResult decodable(IoSession session, ByteBuffer in) {
         // Fewer than two bytes cannot hold the length header, so MINA is asked to wait for more.
         if (in.remaining() < FIELD_MSG_LEN_LENGTH) {
            // 长度不够，要求 Mina 对数据进行缓冲处理
            return MessageDecoderResult.NEED_DATA;
        }

        // 判断是否为合法的数据包
        int msgLength = in.getUnsignedShort(in.position());

        // 错误的数据信息
        if (msgLength == 0 || msgLength > MAX_MESSAGE_LENGTH) {
            // A length of 0 or above 4096, for example 4097, closes the session. join waits for
            // the close to finish before NOT_OK is returned.
            log.error("Invalid message received, close the session");
            session.close().join();
            this.log.info("Auto close UD connection as undecodable msg arrived");
            return MessageDecoderResult.NOT_OK;
        }
        
        // For example, a header of 100 with only 60 bytes buffered means the frame is incomplete.
        if (msgLength > in.remaining()) {
            return MessageDecoderResult.NEED_DATA;
        }

        // 数据正常
        return MessageDecoderResult.OK;
    }

    /**
     * @see org.apache.mina.filter.codec.demux.MessageDecoder#decode(org.apache.mina.common.IoSession,
     *      org.apache.mina.common.ByteBuffer,
     *      org.apache.mina.filter.codec.ProtocolDecoderOutput)
     */
    public MessageDecoderResult decode(IoSession session, ByteBuffer in,
            ProtocolDecoderOutput out) throws Exception {
        // parse as many complete messages as available
        int messageCount = 0;
        // Frames are consumed until one is incomplete. For example, 250 bytes holding frames of
        // 100 and 100 plus 50 bytes of a 120-byte frame give two writes and count 2, leaving 50
        // bytes for the next call.
        while (parseMessage(in, out)) {
            messageCount++;
        }

        if (messageCount > 0) {
            return MessageDecoderResult.OK;
        }

        // Returned only when not even one complete frame was available.
        return MessageDecoderResult.NEED_DATA;

    }

    /**
     *
     * @see org.apache.mina.filter.codec.demux.MessageDecoder#finishDecode(org.apache.mina.common.IoSession,
     *      org.apache.mina.filter.codec.ProtocolDecoderOutput)
     */
    public void finishDecode(IoSession session, ProtocolDecoderOutput out)
            throws Exception {
        // The decoder keeps no state of its own, so there is nothing to flush.
        return;
    }

    /**
     * Try parse one message from buffer
     *
     */
    private boolean parseMessage(final ByteBuffer in,
            final ProtocolDecoderOutput out) throws ProtocolCodecException {
        // parse message and output when parsing done
        try {
            // The loop body runs at most once, because messageFound becomes true after one frame.
            boolean messageFound = false;

            // check remaining length and message length field
            if (in.remaining() < FIELD_MSG_LEN_LENGTH) {
                return messageFound;
            }

            // parsing message
            while (in.hasRemaining() && !messageFound) {
                // Get NData length
                int msgLength = in.getUnsignedShort(in.position());
                // Unlike decodable, an invalid length here throws instead of closing the session.
                if (msgLength == 0 || msgLength > MAX_MESSAGE_LENGTH) {
                    throw new ProtocolCodecException("Invalid message length: "
                            + msgLength);
                }
                // An incomplete frame leaves the position untouched, so its bytes stay buffered
                // and false is returned.
                if (in.remaining() < msgLength) {
                    break;
                }

                // Parsing with current position
                int pos = in.position();

                // a negative byte after the length field marks a package
                if (in.get(pos + FIELD_MSG_LEN_LENGTH) < 0) {
                    // a package
                    BeNetPackage bnp = getPackage(in, msgLength);

                    // write message to output after parsing
                    out.write(bnp);

                    // Runs after the object is written, so realignment only affects where the next
                    // frame starts.
                    checkPosition(in, msgLength, pos, bnp);
                } else {
                    // it's a message
                    BeNetMsg message = getMessage(in, msgLength);
                    out.write(message);

                    checkPosition(in, msgLength, pos, message);
                }

                // stop after one message
                messageFound = true;
            }

            return messageFound;

        } catch (Throwable t) {
            // Every failure reaches MINA as a ProtocolCodecException, wrapping non-codec
            // throwables.
            if (t instanceof ProtocolCodecException) {
                throw (ProtocolCodecException) t;
            } else {
                throw new ProtocolCodecException(t);
            }
        }
    }

    /**
     * Realigns the buffer to the end of the frame. For example, with msgLength 120 and 100 bytes
     * consumed, 20 bytes are skipped. A parser that read past the frame gives a negative skip,
     * which moves the position back to the frame end.
     */
    private void checkPosition(final ByteBuffer in, final int msgLength,
            final int origPos, final Object obj) {
        // check actual parsing length
        int diff = in.position() - origPos;
        if (diff != msgLength) {
            // skip the bytes not consumed by parsing
            int skip = msgLength - diff;
            in.skip(skip);
            log.warn("Skipped " + skip + " bytes to avoid confusion: " + obj);
        }
    }

    private BeNetMsg getMessage(final ByteBuffer in, final int length) {
        // parse message body
        try {
            // The mark lets a failed parse rewind to the frame start, so the raw bytes can be
            // wrapped instead.
            in.mark();
            return BeNetMsg.parseMsg(in);
        } catch (Throwable t) {
            // 需返回一个 Message 对象，并将原始数据放入 NData 中
            CommonData ud = new CommonData(length);
            // Rewinds to the mark; CommonData then reads length bytes from the frame start, and
            // the result is emitted as a "2ERROR" message so the data is not lost.
            in.reset();
            ud.parse(in);
            BeNetMsg bnm = new BeNetMsg("2ERROR", false, ud, false);

            // log error
            log.warn("Invalid message received " + bnm + ": ", t);

            return bnm;
        }
    }

    private BeNetPackage getPackage(final ByteBuffer in, final int length) {
        // parse package body
        try {
            // Same recovery as getMessage: on failure the frame is re-read from the mark into a
            // CommonPkgMsg inside an otherwise empty package.
            in.mark();
            return BeNetPackage.parse(in);
        } catch (Throwable t) {
            // 需要封装为一个 Package 对象，将原始数据放到 NData中，以保存原信息
            CommonPkgMsg ud = new CommonPkgMsg(length);
            in.reset();
            ud.parse(in);
            BeNetPackage bnp = new BeNetPackage();
            bnp.addMessage(ud);

            // log error
            log.warn("Invalid package received " + bnp + ": ", t);

            return bnp;
        }
    }
}
