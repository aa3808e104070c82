/*
 * Keeps one operator's MINA socket link to a server. It connects from a chosen local address,
 * gives outgoing messages a running sequence number and matches replies to requests by message id.
 * A message is either written straight away or batched into a BeNetPackage, which is written when
 * full or when sendPackage runs. Requests awaiting replies sit in reqMap, which shares lock with
 * sequenceNo and netPkg. sendAndRecv blocks on the request object until processMessage stores the
 * reply and notifies it. The inner IO handler passes received messages to processMessage and, when
 * the session closes, either asks the operator's requester to reconnect or logs the operator out;
 * init must run before any send, since it creates the session.
 */
package sse.ngts.connector.cs.ud;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.channels.UnresolvedAddressException;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;
import org.apache.mina.common.CloseFuture;
import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoFuture;
import org.apache.mina.common.IoFutureListener;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoServiceConfig;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.RuntimeIOException;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.codec.ProtocolCodecException;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.ProtocolDecoderException;
import org.apache.mina.transport.socket.nio.SocketConnector;

import sse.ngts.connector.cs.ConnectionChecking;
import sse.ngts.val2legacy.LegacyEngine;
import sse.ngts.val2legacy.ScheduleUtils;
import sse.ngts.val2legacy.configuration.Configuration;
import sse.ngts.val2legacy.configuration.TechConstant;
import sse.ngts.val2legacy.data.bean.OperatorInfo;
import sse.ngts.val2legacy.exception.ConnException;
import sse.ngts.val2legacy.exception.TimeOutException;
import sse.ngts.val2legacy.exception.UDException;
import sse.ngts.val2legacy.log.VSLogger;
import sse.ngts.val2legacy.session.Operator;
import sse.ngts.val2legacy.ui.UIUtil;

public class BeNetConnector {
    private static Logger log = Logger.getLogger("BeNetConnector");

    /**
     * Closes the session of a connect that completes after its caller stopped waiting. Shared
     * with MiddlemanConnector.
     */
    public static final IoFutureListener CLOSE_LATE_SESSION = new IoFutureListener() {
        // Runs once the connect future finishes; a connect that failed has no session, so only a
        // connect that succeeded late is closed.
        public void operationComplete(IoFuture f) {
            ConnectFuture cf = (ConnectFuture) f;
            if (cf.isConnected()) {
                cf.getSession().close();
            }
        }
    };

    private String host = null;
    /**
     * Only a default; init overwrites it with getPort().
     */
    private int port = TechConstant.DEFAULT_UD_NET_PORT;
    private ProtocolCodecFilter codecFilter;
    /**
     * Guards sequenceNo, netPkg and reqMap. Each request object is a separate monitor, used for
     * sendAndRecv waiters.
     */
    private Object lock = new Object();
    /**
     * Every put, remove and clear here happens under lock, since TreeMap has no synchronization of
     * its own.
     */
    private Map<String, BeNetReqRspPairMsg> reqMap; // pending requests keyed by message id

    private IoSession session = null;
    /**
     * Pre-incremented on each sequenced send, so the first message after construction gets 1.
     */
    private long sequenceNo = 0;
    private BeNetPackage netPkg = null;
    private BeNetCallback bnc = null;
    /**
     * Passed to every new BeNetPackage together with the configured environment number.
     */
    private int missId = -1;
    /**
     * Set to true by each connect; close and the kick-off management message clear it, so
     * sessionClosed logs out instead of reconnecting.
     */
    private boolean reconnect = true;
    /**
     * Set from outside through setConnecting; while true, sessionClosed does not start another
     * reconnect.
     */
    private boolean isConnecting = false;
    /**
     * Wait limit used by connect, close and the one-argument sendAndRecv.
     */
    private int timeout;
    /**
     * This counter and pubMsgCnt are only incremented by debugDueToTxnCod for the two codes kept
     * out of debug logging.
     */
    private long chkMsgCnt = 0;
    private long pubMsgCnt = 0;
    private Operator oper = null;
    /**
     * Handler of the latest connect; connect marks the earlier one deprecated before replacing it.
     */
    private BeNetIoHandler ioHandler = null;
    /**
     * Set by closeCS and reset by connect; when reconnect is off, it stops sessionClosed from
     * logging the operator out.
     */
    private boolean isOnlyCloseCS = false;

    /**
     * One codec filter is shared by every session this connector creates; sessionCreated puts it
     * at the head of each filter chain.
     */
    public BeNetConnector(Operator oper) {
        codecFilter = new ProtocolCodecFilter(new BeNetCodecFactory());
        reqMap = new TreeMap<String, BeNetReqRspPairMsg>();
        this.oper = oper;
    }

    /**
     * Stores the parameters, replaces any pending package with an empty one, then connects; a
     * connect that times out returns null and becomes a ConnException here.
     */
    public void init(String host, String local, int timeout, int missId, BeNetCallback bnc) throws ConnException {
        this.host = host;
        this.port = getPort();
        this.timeout = timeout;
        this.missId = missId;
        this.bnc = bnc;
        synchronized (lock) {
            // Under lock because sender threads may be using netPkg at the same time.
            this.netPkg = new BeNetPackage(missId, Configuration.getInstance().getEnvNo());
        }

        this.session = connect(local);
        if (session == null) {
            throw new ConnException(oper.getSessionId() + "无法连接指定服务器(" + local + "->" + host + ":" + port + ")");
        }
    }

    /**
     * Each environment gets its own block of 100 ports, e.g. environment 2 uses the default port
     * plus 200.
     */
    public static int getPort() {
        return TechConstant.DEFAULT_UD_NET_PORT + Configuration.getInstance().getEnvNo() * 100;
    }

    /**
     * Builds a fresh SocketConnector with one I/O processor on the shared UD executor.
     * ThreadModel.MANUAL adds no executor filter, so handler callbacks run on the I/O thread. The
     * local side binds localIp with port 0, letting the system choose the port.
     */
    private IoSession connect(String localIp) throws ConnException {
        SocketConnector sc = new SocketConnector(1, ConnectionChecking.getInstance().getUdExecutor());
        IoServiceConfig isc = sc.getDefaultConfig();
        isc.setThreadModel(ThreadModel.MANUAL);

        InetSocketAddress svraddr = new InetSocketAddress(host, port);
        InetSocketAddress cltaddr = new InetSocketAddress(localIp, 0);
        ConnectFuture future = null;
        if (ioHandler != null) {
            // Muting the old handler keeps late events from a previous session out of
            // processMessage and stops its close from triggering a reconnect.
            ioHandler.deprecated = true; //mark all previous io handler deprecated.
        }
        try {
            ioHandler = new BeNetIoHandler();
            future = sc.connect(svraddr, cltaddr, ioHandler);
        } catch (Throwable e) {
            // A wrapped SocketException and an unresolvable address become UDException with a
            // readable message; anything else is wrapped in ConnException.
            if (e.getCause() instanceof SocketException) {
                throw new UDException(e.getCause().getMessage());
            } else if (e instanceof UnresolvedAddressException) {
                throw new UDException("IP地址格式不正确，无法解析");
            }
            throw new ConnException(e);
        }

        // Blocks for at most timeout; a connect still pending afterwards is handled below.
        future.join(timeout);
        // A new connection starts with reconnect enabled and the CS-only close flag cleared,
        // whatever the previous session had set.
        this.reconnect = true;
        this.isOnlyCloseCS = false;
        if (!future.isReady()) {
            // A connection completing after the wait is muted and closed.
            ioHandler.deprecated = true;
            future.addListener(CLOSE_LATE_SESSION);
            return null;
        }
        try {
            // getSession throws RuntimeIOException when the connect attempt itself failed; that is
            // rethrown as ConnException.
            return future.getSession();
        } catch (RuntimeIOException ex) {
            throw new ConnException(ex);
        }
    }

    /**
     * Clears reconnect before closing so that sessionClosed does not reconnect. Returns true when
     * there is no session; otherwise it returns whether the close finished within timeout.
     */
    public boolean close() {
        this.reconnect = false;
        CloseFuture future = closeSession();
        if (future == null) return true;
        future.join(timeout);

        return future.isClosed();
    }
    
    /**
     * The flag must be set before logoutCS, because the resulting sessionClosed reads it to decide
     * whether to log the operator out.
     */
    public void closeCS() {
    	isOnlyCloseCS = true; //set this flag as close CS connection only without close OES connection 

    	Operator op = LegacyEngine.getInstance().getOperBySesId(oper.getSessionId());    	
        if (op == null) {
            log.warn("Session " + oper.getSessionId() +" not exist " +
                     "while trying to closeCS");
            return;
        }    	
    	op.logoutCS();
    }
    

    /**
     * Returns null when no session was ever created.
     */
    public CloseFuture closeSession() {
        if (session != null) {
            return session.close();
        }
        return null;
    }

    public BeNetPkgData sendAndRecv(BeNetPkgData bnm) throws TimeOutException, ConnException {
        return sendAndRecv(bnm, timeout);
    }

    /**
     * Only synchronized requests are accepted, because processResponse notifies waiters only for
     * those. The caller holds the request's monitor from before the send until it waits, so a
     * notifyAll cannot slip in unseen, and isReceived is rechecked in any case. Returns null if
     * the connection drops before a reply arrives.
     */
    public BeNetPkgData sendAndRecv(BeNetPkgData bnm, int pTimeout) throws TimeOutException, ConnException {
        BeNetPkgData msgRecvd = null;
        if (!bnm.isSynchronized()) {
            throw new ConnException(oper.getSessionId() + " REQUEST IS NOT SYNCHRONIZED");
        }

        BeNetReqRspPairMsg bnrrm = new BeNetReqRspPairMsg(bnm);
        synchronized (bnrrm.getRequest()) {
            send(bnrrm);
            // A packaged request is flushed at once so its reply is not held back by a partly
            // filled package.
            if(bnm.isPackaged()) {
                sendPackage();
            }

            long startTime = System.currentTimeMillis();

            // Wakes at least once a second to recheck the connection and the deadline, since a
            // dropped connection never notifies the waiter.
            while (isConnected() && !bnrrm.isReceived()) {
                if (ScheduleUtils.timeout(startTime, pTimeout)) {
                    synchronized (lock) {
                        // Dropping the entry makes a late reply log as unmatched instead of being
                        // delivered.
                        reqMap.remove(bnrrm.getMsgId());
                    }
                    throw new TimeOutException("BeNetConnector sendAndRecv timeout: " + pTimeout + " ms, " + oper.getSessionId() + ", " + bnm);
                }

                try {
                    // An interrupt is ignored and the loop simply continues.
                    bnrrm.getRequest().wait(1000);
                } catch (InterruptedException ex) {
                }
            }
            msgRecvd = bnrrm.getResponse();
            if(msgRecvd == null) { //channel has been disconnected
                synchronized (lock) {
                    reqMap.remove(bnrrm.getMsgId());
                }
            }
        }

        return msgRecvd;
    }

    /**
     * The sequence number is assigned under lock, so numbers follow the order of writes.
     * Request-response messages get a new pair registered in reqMap; with resend set, that pair is
     * also marked sent.
     */
    public void send(BeNetPkgData bnpd, boolean resend) throws ConnException {
        synchronized (lock) {
            bnpd.setMsgSeqNo(++sequenceNo);
            if (bnpd.isPackaged()) {
                addMsgToPkg(bnpd);
            } else {
                checkAndSend(bnpd);
            }
            if (bnpd.isRequestResponse()) {
                BeNetReqRspPairMsg bnrrm = new BeNetReqRspPairMsg(bnpd);
                reqMap.put(bnrrm.getMsgId(), bnrrm);
                if (resend) bnrrm.sent();
            }
        }
    }

    /**
     * Throws ConnException when disconnected; MINA's write only queues the message.
     */
    private void checkAndSend(BeNetPkgData bnpd) throws ConnException {
        checkConnection();
        session.write(bnpd);
    }

    /**
     * When addMessage refuses the message, the current package is written and the message starts a
     * new one. Callers already hold lock, which is reentrant.
     */
    private void addMsgToPkg(BeNetPkgData bnpd) throws ConnException {
        synchronized (lock) {
            checkConnection();
            if (netPkg == null) {
                netPkg = new BeNetPackage(missId, Configuration.getInstance().getEnvNo());
            }
            if (!netPkg.addMessage(bnpd)) {
                session.write(netPkg);
                netPkg = new BeNetPackage(missId, Configuration.getInstance().getEnvNo());
                netPkg.addMessage(bnpd);
            }
        }
    }

    /**
     * Empty or missing packages are not written; after a write a new empty package takes its
     * place.
     */
    public void sendPackage() throws ConnException {
        synchronized (lock) {
            checkConnection();
            if (netPkg != null && netPkg.getMsgSize() > 0) {
                log.debug("FPHC:SEND PACKAGE [BEGIN] " + oper.getSessionId());
                session.write(netPkg);
                netPkg = new BeNetPackage(missId, Configuration.getInstance().getEnvNo());
                log.debug("FPHC:SEND PACKAGE [END] " + oper.getSessionId());
            }
        }
    }

    private void checkConnection() throws ConnException {
        if (!isConnected()) {
            throw new ConnException(oper.getSessionId() + " SOCKET CONNECTION NOT AVAILABLE!");
        }
    }

    /**
     * Writes without a sequence number, without lock and without a connection check.
     */
    public void sendWithoutSequence(BeNetMsg bnm) {
        session.write(bnm);
    }

    /**
     * Unlike send(BeNetPkgData, boolean), this registers the caller's own pair, so the waiter in
     * sendAndRecv is the one notified.
     */
    public void send(BeNetReqRspPairMsg bnrrm) throws ConnException {
        synchronized (lock) {
            bnrrm.getRequest().setMsgSeqNo(++sequenceNo);
            if (bnrrm.getRequest().isPackaged()) {
                addMsgToPkg(bnrrm.getRequest());
            } else {
                checkAndSend(bnrrm.getRequest());
            }

            reqMap.put(bnrrm.getMsgId(), bnrrm);
        }
    }

    /**
     * 清除没有响应的记录
     */
    public void refresh() {
        // Waiters in sendAndRecv are not notified; they keep waiting until their deadline or a
        // disconnect.
        int size = 0;
        synchronized (lock) {
            size = reqMap.size();
            reqMap.clear();
        }
        log.info("ReqMap is refreshed, " + size + " requests removed for " + oper.getSessionId());
    }

    public void processMessage(Object message) throws Exception {
        if (message instanceof BeNetMsg) {
            BeNetMsg msg = (BeNetMsg) message;
            if (BeNetMsg.isManagement(msg.getTxnTyp())) {
            	// Clears reconnect first, so the session close that follows the logout does not
            	// reconnect.
            	if (BeNetUtils.cmpBizTxnCod("9C1_16", msg.getTxnCod())) {
            		this.reconnect = false;
                    Operator op = LegacyEngine.getInstance().getOperBySesId(oper.getSessionId());
                    if (op != null) {
                    	log.info("Kick off message arrived, logout automatically");
                        op.logout(Operator.LOGOUT_COD_KICKED_OUT);
                    }
            	}
            } else if (msg.isRequestResponse()) {
                // A single reply ends the request, multiple-data pieces leave it pending, and a
                // multiple-response ends it after delivery.
                int reqRespType = msg.checkRequestResponseType();
                switch (reqRespType) {
                    case BeNetMsg.TYPE_REQUEST_RESPONSE:
                        processResponse(msg.getMsgId(), msg);
                        break;
                    case BeNetMsg.TYPE_REQUEST_MULTIPLE_DATA:
                        processMultiData(msg.getMsgId(), msg);
                        break;
                    case BeNetMsg.TYPE_REQUEST_MULTIPLE_RESPONSE:
                        processMultiResponse(msg.getMsgId(), msg);
                        break;
                    default:
                        log.warn("Unknown Request Response Type: " + reqRespType);
                }
            } else if (msg.isBroadcast() && this.bnc!=null) {
                this.bnc.broadcastReceived(msg);
            }
        } else if (message instanceof BeNetPackage) {
            // Each entry in a received package is treated as a single reply.
            BeNetPackage msg = (BeNetPackage) message;
            for (BeNetPkgData data : msg.getMessageList()) {
                processResponse(data.getMsgId(), data);
            }
        }
    }

    /**
     * Removing the entry under lock means each reply is handled once. Synchronized requests wake
     * their waiter; the others go to the callback, if one is set.
     */
    private void processResponse(String msgId, BeNetPkgData data) {
        BeNetReqRspPairMsg bnrrm = null;
        synchronized (lock) {
            bnrrm = reqMap.remove(msgId);
        }
        if (bnrrm != null) {
            bnrrm.setBeNetRspMsg(data);
            if (bnrrm.getRequest().isSynchronized()) {
                synchronized (bnrrm.getRequest()) {
                    bnrrm.getRequest().notifyAll();
                }
            } else if (bnc != null) {
                bnc.responseReceived(bnrrm);
            }
        } else{
        	log.warn("CAN NOT FIND REQUEST MSG FOR " + data);
        }
    }

    /**
     * Final reply of a multi-part request: it goes to the callback and also wakes a synchronized
     * waiter.
     */
    private void processMultiResponse(String msgId, BeNetPkgData data) {
        BeNetReqRspPairMsg bnrrm = null;
        synchronized (lock) {
            bnrrm = reqMap.remove(msgId);
        }
        if (bnrrm != null) {
            bnrrm.setBeNetRspMsg(data);
            if (this.bnc!=null) {
                this.bnc.responseReceived(bnrrm);
            }
            if (bnrrm.getRequest().isSynchronized()) {
                synchronized (bnrrm.getRequest()) {
                    bnrrm.getRequest().notifyAll();
                }
            }
        } else{
        	log.warn("CAN NOT FIND REQUEST MSG FOR " + data);
        }
    }

    /**
     * Uses get, not remove, so the entry stays for later pieces. Each piece is delivered on a copy
     * of the pair, so the stored pair's response is not overwritten.
     */
    private void processMultiData(String msgId, BeNetPkgData data) {
        BeNetReqRspPairMsg bnrrm = null;
        synchronized (lock) {
            bnrrm = reqMap.get(msgId);
        }
        if (bnrrm != null) {
            BeNetReqRspPairMsg aCopy = bnrrm.getACopy();
            aCopy.setBeNetRspMsg(data);
            if (this.bnc!=null) {
                this.bnc.responseReceived(aCopy);
            }
        } else{
            log.warn("CAN NOT FIND REQUEST MSG FOR " + data);
        }
    }

    /**
     * Returns false for the two transaction codes checked here and counts them, so that frequent
     * traffic stays out of the debug log.
     */
    private boolean debugDueToTxnCod(Object message) {
        boolean result = true;
        if (message instanceof BeNetMsg) {
            byte[] txnCod = ((BeNetMsg) message).getTxnCod();
            if (BeNetUtils.cmpTxnCod("500000", txnCod)) {
            	pubMsgCnt++;
                result = false;
            } else if (BeNetUtils.cmpTxnCod("9C1_15", txnCod)) {
            	chkMsgCnt++;
                result = false;
            }
        }
        return result;
    }

    public long getLastWriteTime() {
        return session.getLastWriteTime();
    }

    public long getLastReadTime() {
        return session.getLastReadTime();
    }

    /**
     * A closing session counts as disconnected, so sends stop before the close completes.
     */
    public boolean isConnected() {
		if (session == null)
			return false;

		if (session.isClosing())
			return false;

		return session.isConnected();
    }

    /**
     * Takes a snapshot of the pending pairs under lock, then sends outside it. With checkingExpiry
     * set, only expired pairs are resent. Packaged requests are only added to the current package
     * and go out when it fills or sendPackage runs.
     */
    public void resend(boolean checkingExpiry) throws ConnException {
        Object[] reqObj = null;
        synchronized (lock) {
            reqObj = reqMap.values().toArray();
        }
        for (int i=0; i<reqObj.length; i++) {
            BeNetReqRspPairMsg bnrrm = (BeNetReqRspPairMsg) reqObj[i];
            if (!bnrrm.isReceived() && (!checkingExpiry || bnrrm.isExpired())) {
                if (bnrrm.getRequest().isPackaged()) {
                    addMsgToPkg(bnrrm.getRequest());
                } else {
                    checkAndSend(bnrrm.getRequest());
                }
                bnrrm.sent();
                log.warn(oper.getSessionId() + "-Resend " + bnrrm.getRequest());
                
                String recNum = null;
                // Only the two message types checked here carry a record number; it is logged only
                // for expiry-driven resends.
                if (bnrrm.getRequest() instanceof BeNetMSMsgReqRsp) {
                    BeNetMSMsgReqRsp req = (BeNetMSMsgReqRsp) bnrrm.getRequest();
                    recNum = req.getRecNum();
                } else if (bnrrm.getRequest() instanceof BeNetVSMsgReqRsp) {
                    BeNetVSMsgReqRsp req = (BeNetVSMsgReqRsp) bnrrm.getRequest();
                    recNum = req.getRecNum();
                }
                if (recNum!=null && checkingExpiry)
                	log.warn("Order response timeout, resend order rec_num=" + recNum);
            }
        }
    }

    public int getMapSize() {
        return reqMap.size();
    }

    public void setConnecting(boolean connecting) {
        this.isConnecting = connecting;
    }

    public boolean isConnecting() {
        return isConnecting;
    }

    /**
     * One instance per connect; once deprecated, it logs events instead of acting on them.
     */
    private class BeNetIoHandler extends IoHandlerAdapter {
        private boolean deprecated = false;
        public void messageReceived(IoSession ioSession, Object message) throws Exception {
            if (deprecated) {
                log.error("Message received " + message + " for deprecated session: " + ioSession);
                return;
            }
            if (log.isDebugEnabled() && debugDueToTxnCod(message)) {
                log.debug(oper.getSessionId() + " received message: " + message);
            }
            processMessage(message);

            // Yields after each message, giving other threads a turn on the shared executor.
            Thread.currentThread().yield();
        }

        public void messageSent(IoSession ioSession, Object message) throws Exception {
            // A deprecated handler only logs this; the debug logging below still runs.
            if (deprecated) {
                log.error("Message sent " + message + " for deprecated session: " + ioSession);
            }

            if (log.isDebugEnabled() && debugDueToTxnCod(message)) {
                log.debug(oper.getSessionId() + " sent message: " + message);
            }

            Thread.currentThread().yield();
        }

        @Override
        public void sessionCreated(IoSession ioSession) throws Exception {
            if (deprecated) {
                log.error("Created deprecated session: " + ioSession);
                return;
            }
            super.sessionCreated(ioSession);
            log.info("Session " + ioSession.getServiceAddress() + "-" + ioSession.getLocalAddress() + " created for " + oper.getSessionId()
            );
            // Added first in the filter chain so that messageReceived gets decoded BeNetMsg or
            // BeNetPackage objects.
            ioSession.getFilterChain().addFirst("protocolCodecFilter", codecFilter);
        }

        @Override
        public void sessionClosed(IoSession ioSession) throws Exception {
            if (deprecated) {
                log.error("Deprecated session closed: " + ioSession);
                return;
            }
            InetSocketAddress cs = null;
            InetSocketAddress oes = null;

            SocketAddress saCS = ioSession.getRemoteAddress();
            if (saCS instanceof InetSocketAddress) {
                cs = (InetSocketAddress) saCS;
            }
            SocketAddress saOES = ioSession.getLocalAddress();
            if (saOES instanceof InetSocketAddress) {
                oes = (InetSocketAddress) saOES;
            }
            log.info("Session " + oper.getSessionId() + " closed, " + saCS + "[" + reconnect + "]");
            // The gaps use the connector's current session field, which is the closing session as
            // long as this handler is not deprecated.
            log.info("Read TimeGap = " + (System.currentTimeMillis()-getLastReadTime()));
            log.info("Write TimeGap = " + (System.currentTimeMillis()-getLastWriteTime()));
            super.sessionClosed(ioSession);

            Operator op=LegacyEngine.getInstance().getOperBySesId(oper.getSessionId());
            if (op==null) {
                log.warn("Session " + oper.getSessionId() +" not exist " +
                         "while trying to reconnect");
                return;
            }

            String msg = oes.getAddress().getHostAddress() + "与CS UD(" +
                              cs.getAddress().getHostAddress() + "," +
                              cs.getPort() + ")之间的连接已断开";

            // While reconnect is on, it writes a host log, beeps and reconnects unless a reconnect
            // is already under way, and logs out with the reconnect-failure code if that fails.
            // Otherwise it logs out only a running operator, and not after closeCS.
            if (reconnect) {
                VSLogger.writeHostLog(VSLogger.VS_LOGGER_WARN, msg, null, oper.getSessionId(), TechConstant.HOST_ERR_CODE);
                UIUtil.beep();
                if(!isConnecting && !op.getRequester().reconnect()) {
                	op.logout(Operator.LOGOUT_COD_RECONNECT_FAIL);
                }
            } else if (op.getOperInfo().getState() == OperatorInfo.STATUS_RUNNING && !isOnlyCloseCS) {
                op.logout();
            }
        }

        /**
         * A ProtocolDecoderException is unwrapped to its cause, so an IOException inside decoding
         * also closes the session. Codec errors alone are only logged; any exception on a
         * deprecated session closes it.
         */
        public void exceptionCaught(IoSession ioSession, Throwable cause) throws Exception {
            boolean disconnectNeeded = false;
            if (deprecated) {
                log.error("Exception caught for deprecated session: " + ioSession, cause);
                disconnectNeeded = true;
            }

            if (cause instanceof ProtocolDecoderException &&
                cause.getCause() != null) {
                    cause = cause.getCause();
            }
            if (cause instanceof IOException) {
                SocketAddress remoteAddress = ioSession.getRemoteAddress();
                log.error(oper.getSessionId() + " socket exception (" + remoteAddress + "): ", cause);
                disconnectNeeded = true;
            } else if (cause instanceof ProtocolCodecException) {
                String text = oper.getSessionId() + " protocol handler exception: ";
                log.error(text, cause);
            } else {
                log.error(oper.getSessionId() + " protocol handler exception: ", cause);
            }

            if (disconnectNeeded) {
                ioSession.close();
                log.info("Auto close UD connection as exceptionCaught");
            }
        }
    }

    /**
     * Returns the live map, not a copy.
     */
    public Map<String, BeNetReqRspPairMsg> getReqMap() {
        return reqMap;
    }
}
