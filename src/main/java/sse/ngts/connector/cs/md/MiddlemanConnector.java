/*
 * Performs one request-reply exchange with the MD server per call. sendAndRecv opens a fresh
 * socket, writes a Telegram, blocks until a reply arrives, the session closes or the timeout
 * passes, and then closes the connection. MINA callbacks hand results back through the shared lock
 * and the msgRecvd field: messageReceived stores the reply and wakes the caller, while
 * sessionClosed wakes it without one. init must run before sendAndRecv so that host, local address
 * and timeout are set.
 */
package sse.ngts.connector.cs.md;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.channels.UnresolvedAddressException;

import org.apache.log4j.Logger;
import org.apache.mina.common.ConnectFuture;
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
import sse.ngts.connector.cs.ud.BeNetConnector;
import sse.ngts.val2legacy.ScheduleUtils;
import sse.ngts.val2legacy.configuration.Configuration;
import sse.ngts.val2legacy.configuration.TechConstant;
import sse.ngts.val2legacy.exception.ConnException;
import sse.ngts.val2legacy.exception.MidManException;
import sse.ngts.val2legacy.exception.TimeOutException;
import sse.ngts.val2legacy.session.Operator;

/**
 * 描述：基于Mina IO Filter的Middleman连接器
 */
public class MiddlemanConnector extends IoHandlerAdapter {

    private static Logger log = Logger.getLogger("MiddlemanConnector");

    private String host = null;

    private String local = "localhost";

    private int port = TechConstant.DEFAULT_MD_NET_PORT;

    /**
     * One filter instance is shared by every session this connector creates and is attached to
     * each session in sessionCreated.
     */
    private ProtocolCodecFilter codecFilter;

    /**
     * Guards msgRecvd and serializes sendAndRecv calls, so one connector handles only one exchange
     * at a time.
     */
    private Object lock = new Object();

    private Telegram msgRecvd = null;

    // in milliseconds
    private int timeout;

    private Operator oper = null;

    public MiddlemanConnector(Operator oper) {
        this.oper = oper;
        codecFilter = new ProtocolCodecFilter(new MiddlemanCodecFactory());
    }

    public void init(String host, String localIp, int timeout) {
        this.host = host;
        this.local = localIp;
        // init takes no port argument; the port is always recomputed from the environment number.
        this.port = getPort();
        this.timeout = timeout;
    }

    /**
     * Each environment gets its own block of 100 ports; for example, environment 2 uses the
     * default MD port plus 200.
     */
    public static int getPort() {
        return TechConstant.DEFAULT_MD_NET_PORT + Configuration.getInstance().getEnvNo() * 100;
    }

    private IoSession connect() throws ConnException {
        // Uses one I/O processor running on the shared MD executor. Binding the local side to port
        // 0 picks an ephemeral port on the configured local IP.
        SocketConnector sc = new SocketConnector(1, ConnectionChecking.getInstance().getMdExecutor());
        IoServiceConfig isc = sc.getDefaultConfig();
        isc.setThreadModel(ThreadModel.MANUAL);
        InetSocketAddress svraddr = new InetSocketAddress(host, port);
        InetSocketAddress cltaddr = new InetSocketAddress(local, 0);

        ConnectFuture future = null;
        try {
            future = sc.connect(svraddr, cltaddr, this);
        } catch (Throwable e) {
            // Socket errors and unresolvable addresses become MidManException with a readable
            // message; anything else is wrapped in ConnException.
            if (e.getCause() instanceof SocketException) {
                throw new MidManException(e.getCause().getMessage());
            } else if (e instanceof UnresolvedAddressException) {
                throw new MidManException("IP地址格式不正确，无法解析");
            }
            throw new ConnException(e);
        }

        // join waits at most timeout ms. If the connect is still pending, null is returned (a late
        // session is closed when it arrives), which sendAndRecv reports; a failed connect throws
        // RuntimeIOException.
        if (!future.join(this.timeout)) {
            future.addListener(BeNetConnector.CLOSE_LATE_SESSION);
            return null;
        }
        try {
            return future.getSession();
        } catch (RuntimeIOException ex) {
            throw new ConnException(ex);
        }
    }

    public Telegram sendAndRecv(Telegram tg) throws TimeOutException,
            ConnException {
        synchronized (lock) {
            // Cleared before connecting so that a reply left over from an earlier exchange is
            // never returned.
            msgRecvd = null;
            IoSession session = connect();

            if (session == null) {
                throw new ConnException(oper.getSessionId() + "无法连接指定服务器("
                        + this.local + "->" + this.host + ":" + this.port + ")");
            }

            // The connect, the write and the reply wait each use the full timeout, so one call can
            // block for roughly three timeouts in total.
            session.write(tg).join(timeout);

            long startTime = System.currentTimeMillis();
            // lock.wait releases the monitor so that messageReceived and sessionClosed can take
            // it, and the 1000 ms bound rechecks the timeout even if no callback fires. The loop
            // ends when a reply is stored or the session disconnects; in the second case null is
            // returned.
            while (session != null && session.isConnected() && msgRecvd == null) {
                if (ScheduleUtils.timeout(startTime, this.timeout)) {
                    session.close();
                    log.info("Auto close MD connection due to timeout");
                    throw new TimeOutException(
                            "MiddlemanConnector SendAndRecv timeout: "
                                    + this.timeout + "ms");
                }
                try {
                    lock.wait(1000);
                } catch (InterruptedException ex) {
                    // Restores the interrupt status and abandons the wait, so the method closes
                    // the session and returns whatever reply was stored, possibly null.
                    Thread.currentThread().interrupt();
                    break;
                }
            }

            session.close();
            log.info("Auto close MD connection");
            return msgRecvd;
        }
    }

    public void exceptionCaught(IoSession ioSession, Throwable cause)
            throws Exception {
        // Decoder exceptions are unwrapped to their cause first. Only I/O errors close the
        // session, which wakes sendAndRecv through sessionClosed; codec and other errors are only
        // logged, leaving the caller waiting for a reply or the timeout.
        boolean disconnectNeeded = false;
        if (cause instanceof ProtocolDecoderException
                && cause.getCause() != null) {
            cause = cause.getCause();
        }

        if (cause instanceof IOException) {
            SocketAddress remoteAddress = ioSession.getRemoteAddress();
            log.error(oper.getSessionId() + " socket exception ("
                    + remoteAddress + "): ", cause);
            disconnectNeeded = true;
        } else if (cause instanceof ProtocolCodecException) {
            String text = oper.getSessionId()
                    + " protocol handler exception: ";
            log.error(text, cause);
        } else {
            log.error(oper.getSessionId() + " protocol handler exception: ",
                    cause);
        }

        if (disconnectNeeded) {
            ioSession.close();
            log.info("Auto close MD connection as exceptionCaught");
        }
    }

    public void sessionCreated(IoSession ioSession) throws Exception {
        log.info("Session " + ioSession.getServiceAddress() + "-"
                + ioSession.getLocalAddress() + " created for " + oper.getSessionId());
        super.sessionCreated(ioSession);
        // Added first in the chain so that received bytes are decoded into Telegram objects before
        // any later filter or this handler sees them.
        ioSession.getFilterChain().addFirst("protocolCodecFilter", codecFilter);
    }

    public void sessionClosed(IoSession ioSession) throws Exception {
        log.info("Session " + ioSession.getServiceAddress()
                + " closed for " + oper.getSessionId());
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    public void messageReceived(IoSession ioSession, Object message)
            throws Exception {
        log.debug("Message " + message + " received for " + oper.getSessionId());
        synchronized (lock) {
            // The cast assumes the codec delivers only Telegram objects; a later message on the
            // same session overwrites an earlier one that has not yet been read.
            msgRecvd = (Telegram) message;
            lock.notifyAll();
        }
    }

    public void messageSent(IoSession session, Object message) throws Exception {
        log.debug("Message " + message + " sent for " + oper.getSessionId());
    }
}
