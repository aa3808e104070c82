/*
 * Receives decoded responses and broadcasts from the connection and routes them. Responses either
 * feed reference data into InqCommonRef, or are copied through one shared byte buffer and handed
 * to the registered callback chosen by slot number. Trade-confirmation broadcasts go through a
 * per-SetID stream that checks their sequence before they are queued on BroadcastQueue.
 * initStreams must run before broadcasts can be matched: until then getStream returns null and
 * every trade confirmation is dropped. eosRcvd turns true once every stream has seen its
 * end-of-stream marker.
 */
package sse.ngts.connector.cs.ud;

import java.util.List;

import org.apache.log4j.Logger;
import org.apache.mina.common.ByteBuffer;

import sse.ngts.connector.cs.HexUtils;
import sse.ngts.connector.cs.data.PrivStmMsgData;
import sse.ngts.connector.cs.data.PrivStmMsgLstData;
import sse.ngts.connector.cs.data.PrivStmMsgTcShtData;
import sse.ngts.connector.cs.ref.InqCommonRef;
import sse.ngts.val2legacy.configuration.Configuration;
import sse.ngts.val2legacy.exception.QueueOverflowException;
import sse.ngts.val2legacy.log.VSLogger;
import sse.ngts.val2legacy.session.BroadcastMessage;
import sse.ngts.val2legacy.session.BroadcastQueue;

/**
 * Callback 消息处理对象
 * 
 * 处理回报与广播消息，并将其回传给已注册的回调对象或广播队列。
 */
public class BeNetCBHandler extends CommonCBHandler implements BeNetCallback {
    private Logger log = Logger.getLogger("BeNetCBHandler");
    /**
     * 成交回报的特定标示码(RID)
     */
    private static final String RID_TRADE_CONFIRMATION = "0A";

    /**
     * Staging area sized MAX_MESSAGE_LENGTH (4096) and overwritten by each response.
     * fillRespBuffer must fill it immediately before callbackFromValues copies out respDataLen
     * bytes. Any other order would hand a callback the previous response's bytes.
     */
    private byte[] respReturnBuffer = null;

    /**
     * One stream per SetID, in the order the reference data lists them; null until initStreams
     * finds at least one SetID.
     */
    private PrivBcstRtrsms[] streams = null;
    private String sessionId = null;
    /**
     * 是否收到全部EOS
     */
    private boolean eosRcvd = false;

    public BeNetCBHandler(String sessionId, int startSizeLookupTable) {
        super(startSizeLookupTable, false);
        this.sessionId = sessionId;

        // Allocated once per handler and reused for every response, never reallocated.
        this.respReturnBuffer = new byte[BeNetCodecFactory.MAX_MESSAGE_LENGTH];
    }

    /**
     * 初始化或重置streams
     * @return true表示初始化成功, false表示已重置或没有可用的SetID
     */
    public boolean initStreams() {
        // reset if already initialized
        if (this.streams != null) {
            // On a second call the existing streams are reset in place rather than rebuilt, so the
            // SetID list read on the first successful call stays fixed; false here does not mean
            // failure.
            for (PrivBcstRtrsms stream : this.streams) {
                stream.reset();
            }
            log.info("Streams had been reset for " + this.sessionId);
            return false;
        }

        // 从 InqCommonRef 中取出可用的 SetIDs
        String market = Configuration.getInstance().getShareType();
        // Each SetID string must be decimal text within short range, or Short.parseShort below
        // throws NumberFormatException; for example "101" becomes 101.
        List<String> sets = InqCommonRef.getInstance().getSetIdList(market);
        // With no SetIDs, streams stays null, so a later call repeats the lookup.
        if (sets == null || sets.isEmpty()) {
            return false;
        }

        this.streams = new PrivBcstRtrsms[sets.size()];
        int i = 0;
        for (String set : sets) {
            this.streams[i++] = new PrivBcstRtrsms(this.sessionId, Short
                    .parseShort(set));
        }

        return true;
    }

    /**
     * @return the streams
     */
    public PrivBcstRtrsms[] getStreams() {
        return this.streams;
    }

    /**
     * 重置数据结构和其它参数
     *
     */
    public void refresh() {
        // Only the base handler's state is reset; streams and eosRcvd are left as they are.
        super.init();
        log.info("Callback handler is refreshed");
    }

    /**
     * Callback data handling
     *
     * @param complCode
     *            完成码
     * @param rid
     *            请求标示码
     * @param respDataLen
     *            回传数据资料长度
     * @param callbackID
     *            回调对象的识别号
     */
    private void callbackFromValues(int complCode, short rid,
            int respDataLen, int callbackID) {
        // Check empty response data
        byte[] resp = respDataLen > 0 ? new byte[respDataLen] : null;
        // A zero or negative length yields a null array, so the callback receives null data rather
        // than an empty array.
        if (resp != null) {
            // copy response data to callback data buffer.
            System.arraycopy(this.respReturnBuffer, 0, resp, 0, respDataLen);
        }

        // Exceptions from the callback are caught and logged here and never reach the caller; that
        // callback ID is unregistered instead.
        try {
            super.handleResponse(callbackID, rid, resp, complCode);
        } catch (Exception e) {
            log.error("The message can not be processed, "
                            + "unregistered the callback object ("
                            + callbackID + ") ", e);
            unregisterCBObj(callbackID);
        }
    }

    /**
     * 注册交易回调
     *
     * @see sse.ngts.connector.cs.ud.CommonCBHandler#registerOdrCBObj(sse.ngts.connector.cs.ud.ICallback)
     */
    public short registerOdr(ICallback cbObj) throws RuntimeException,
            QueueOverflowException {
        // The int ID from the base class is cast to short, keeping only its low 16 bits.
        return (short) (super.registerOdrCBObj(cbObj));
    }

    /**
     * @see sse.ngts.connector.cs.ud.BeNetCallback#responseReceived(sse.ngts.connector.cs.ud.BeNetReqRspPairMsg)
     */
    public void responseReceived(BeNetReqRspPairMsg bnrrm) {
        // The request's slot number serves as the callback ID on both paths below.
        int callbackID = bnrrm.getRequest().getDwSltNo();

        // Packaged responses take their RID from the response package; unpackaged ones take it
        // from the original request.
        if (bnrrm.getResponse().isPackaged()) {
            BeNetPkgData pkgData = bnrrm.getResponse();
            processOrder(callbackID, pkgData.getReqID(), pkgData.getComplCod(),
                    pkgData.getData());
        } else {
            short rid = bnrrm.getRequest().getReqID();
            // if rid < 0, it's a response message for internal request,
            // only reference data responses are handled here
            if (rid < 0) {
                // Among internal requests, only PREQRF responses are processed; other negative
                // RIDs are ignored without logging.
                if (BeNetUtils.cmpTxnCod("PREQRF", bnrrm.getRequest()
                        .getTxnCod())) {
                    if (bnrrm.getResponse().isSuccessful()) {
                        processRefData(bnrrm.getResponse());
                    } else {
                        log.warn("Fail to fetch reference data "
                                + bnrrm.getResponse());
                    }
                }
            } else {
                processOrder(callbackID, rid, bnrrm.getResponse().getComplCod(),
                        bnrrm.getResponse().getData());
            }
        }
    }

    /**
     * The buffer must be filled before the callback, because callbackFromValues reads its data
     * from respReturnBuffer.
     */
    private void processOrder(int callbackID, short rid, int complCod,
            BeNetData data) {
        // copy response data to respReturnBuffer
        fillRespBuffer(data);
        // 回调
        callbackFromValues(complCod, rid, data.length(), callbackID);
    }

    private void fillRespBuffer(BeNetData respData) {
        // Copy data to the callback data buffer
        int length = respData.length();
        // For example a length of 5000 exceeds the 4096-byte buffer. The IllegalArgumentException
        // is thrown before the try in callbackFromValues, so it propagates out of
        // responseReceived.
        if (length < 0 || length > this.respReturnBuffer.length) {
            throw new IllegalArgumentException("Invalid response data length: "
                    + length);
        }
        // A temporary buffer of exactly length bytes. fillBuffer writes into it, and the position
        // is rewound so the same bytes can be read back into respReturnBuffer.
        ByteBuffer buffer = ByteBuffer.allocate(length);
        respData.fillBuffer(buffer);
        // fill it to respReturnBuffer
        buffer.position(0);
        buffer.get(this.respReturnBuffer, 0, length);
    }

    /**
     * 处理之前取到的reference数据
     *
     * @param data
     */
    private void processRefData(BeNetPkgData data) {
        // Only zipped reference pieces are accepted; any other payload is logged and discarded.
        if (data.getData() instanceof BeNetZippedRefPiece) {
            InqCommonRef.getInstance().insertZippedRefPiece(
                    (BeNetZippedRefPiece) data.getData());
        } else {
            log.warn("Unknown response for fetching ref data: " + data);
        }
    }

    /* (non-Javadoc)
     * @see sse.ngts.connector.cs.ud.BeNetCallback#broadcastReceived(sse.ngts.connector.cs.ud.BeNetMsg)
     */
    public void broadcastReceived(BeNetMsg bnm) {
        // Non-broadcast messages reaching this method are ignored.
        if (!bnm.isBroadcast()) {
            return;
        }

        // Only transaction type 55 is handled, and its payload is cast to a message list; any
        // other type is ignored.
        switch (bnm.getTxnTyp()) {
        case 55:
            // The recovered flag belongs to the whole broadcast and is applied to each message in
            // its list.
            boolean isRecovered = bnm.isBcastRecovered();
            PrivStmMsgLstData bcs = (PrivStmMsgLstData) bnm.getData();
            for (PrivStmMsgData bc : bcs.getMsgList()) {
                switch (bc.getBcastType()) {
                case PrivStmMsgData.BCAST_RCV_TRD_CNF:
                    // Trade confirmations without data are skipped; other broadcast types fall
                    // through to continue.
                    if (bc.getData() != null) {
                        processTrdCnf(bc, isRecovered);
                    }
                    continue;
                default:
                    // do nothing
                    continue;
                }
            }
            break;
        default:
            // do nothing
            break;
        }
    }

    /**
     * 进一步处理交易确认
     *
     * @param bc
     * @param isRecovered
     */
    private void processTrdCnf(PrivStmMsgData bc, boolean isRecovered) {
        // find out stream for SetID
        short setId = Short.parseShort(new String(bc.getMrktId()));
        // The market ID bytes are turned into text with the platform charset and parsed as a
        // short. Non-digit content throws NumberFormatException.
        PrivBcstRtrsms stream = getStream(setId);
        // A warning is logged only when isix is non-zero, so end-of-stream markers for unmatched
        // SetIDs pass quietly.
        if (stream == null) {
            // there is no stream for current setId(可能是所有市场都被设置为no listening)
            if (bc.getIsix() != 0) {
                log.warn("Received non-current-market trade: " + bc);
            }
            return;
        }

        // The RID printed is the literal 0, not a field of the message.
        if (this.log.isDebugEnabled()) {
            PrivStmMsgTcShtData data = bc.getData();
            this.log.debug(this.sessionId
                            + " received("
                            + "RID=" + 0 + ", shtOrdTime=" + data.getShtOrdTime()
                            + ", shtTrdTime=" + data.getShtTrdTime()
                            + ", recNoText=" + data.getRecNoText() + ", setId="
                            + setId + ", StreamSeqNo=" + bc.getAppStreamSeqNo()
                            + ", cjbh=" + data.getShtTrdNo() + ", isix="
                            + data.getIsix() + ", bs=" + data.getBuyCod()
                            + ", isRecover=" + isRecovered + "): ["
                            + HexUtils.byteArrayToHex(BeNetUtils
                                    .getBytesFromData(data)) + "]");
        }

        // check sequence no.
        if (stream.checkSequence(bc)) {
            // it matched expected
            insertTrdCnfQueue(stream, bc, isRecovered);
        } else {
            // it is not what we expected, get sequenced messages out
            List<PrivStmMsgData> list = stream.getSequencedMsgs();
            // In this branch the current message is not queued directly; only what
            // getSequencedMsgs returns is queued, and each entry is flagged as recovered whatever
            // its original flag.
            if (list != null && !list.isEmpty()) {
                // insert messages according to the sequence
                for (PrivStmMsgData msg : list) {
                    insertTrdCnfQueue(stream, msg, true);
                }
            }
        }
    }

    /**
     * 插入到BroadcastQueue中
     *
     * @param stream
     * @param bc
     * @param isRecovered
     */
    public void insertTrdCnfQueue(PrivBcstRtrsms stream,
            PrivStmMsgData bc, boolean isRecovered) {
        // Once a stream has seen its end-of-stream marker, every later message on it is dropped.
        if (stream.isEos()) {
            // 该stream已收到EOS
            if (bc.getIsix() != 0) {
                log.warn("Received trade confirmation after EOS: " + bc);
            }
            return;
        }

        // by isix
        switch (bc.getIsix()) {
            // isix 0 marks the end of the stream and is never queued.
            case 0:
                // 重连结束,最后一条消息不处理
                stream.setEos();
                // Null entries count as finished. Once set, eosRcvd stays true, since neither
                // refresh nor initStreams clears it.
                boolean allEos = true;
                for (PrivBcstRtrsms s : this.streams) {
                    if (s != null && !s.isEos()) {
                        allEos = false;
                    }
                }
                if (allEos) {
                    // 全部市场都收到EOS
                    this.eosRcvd = true;
                    String message = "成交信息接收完毕";
                    VSLogger.writeInfoLog(
                            VSLogger.VS_LOGGER_INFO,
                            message, null, this.sessionId);
                }
                return;
            // isix -1 marks a blank record and is logged and dropped.
            case -1:
                // 空格类型,该消息无意义
                this.log.info("Ignore empty trade confirmation: " + bc);
                return;
            default:
                // 成交确认信息,将信息转换为Value Broadcast Object
                BroadcastMessage msg = new BroadcastMessage(
                        RID_TRADE_CONFIRMATION,
                        bc.getData(),
                        this.sessionId,
                        bc.getSetId(),
                        bc.getAppStreamSeqNo(),
                        isRecovered);
                BroadcastQueue.getInstance().insert(msg);
                return;
        }
    }

    /**
     * 根据setId获取对应的stream
     * 
     * @param setId
     * @return 对应的stream, 没有时返回null
     */
    public PrivBcstRtrsms getStream(short setId) {
        // Before initStreams has succeeded, no SetID matches.
        if (this.streams == null) {
            return null;
        }
        // Linear search; if two streams share a SetID, the first one in the array wins.
        for (PrivBcstRtrsms stream : this.streams) {
            if (stream.getSetId() == setId) {
                return stream;
            }
        }
        return null;
    }

    /**
     * @return the eosRcvd
     */
    public boolean isEosRcvd() {
        return eosRcvd;
    }
}
