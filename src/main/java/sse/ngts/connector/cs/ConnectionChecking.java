/*
 * Runs one background thread that repeatedly pushes a status request through every registered
 * connection, and hands out two thread-per-task executors. getInstance lazily builds the single
 * instance, and its constructor prepares the shared request and starts the thread. add registers
 * connections, while the thread's loop calls mainLoop and then sleeps PACKAGE_INTERVAL
 * milliseconds. The connection list is the shared state: add and mainLoop both lock on it, so a
 * registration waits until a running pass finishes.
 */
package sse.ngts.connector.cs;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

import sse.ngts.connector.cs.data.CommonData;
import sse.ngts.connector.cs.ud.BeNetMsg;
import sse.ngts.val2legacy.configuration.Configuration;
import sse.ngts.val2legacy.exception.ConnException;
import sse.ngts.val2legacy.session.SessionReader;

public class ConnectionChecking implements Runnable {
    /**
     * Read once when the class is initialised, so later configuration changes do not alter the
     * sleep between passes.
     */
    public static final int PACKAGE_INTERVAL = Configuration.getInstance().getRespRelatedInverval();
    private static Logger log = Logger.getLogger("ConnectionChecking");
    private static final String THREAD_NAME = "CS_CONN_CHECK";
    private static ConnectionChecking instance = null;
    private BeNetMsg bnmReq = null;
    private List<CsConnection> connections = null;
    private boolean running = false;
    private Executor mdExecutor = null;
    private Executor udExecutor = null;

    public static synchronized ConnectionChecking getInstance() {
        if (instance == null) {
            instance = new ConnectionChecking();
        }
        return instance;
    }

    private ConnectionChecking() {
        connections = new ArrayList<CsConnection>();
        CommonData ud = new CommonData(0); // 0 char padding data
        mdExecutor = new MiddlemanThreadExecutor();
        udExecutor = new BeNetThreadExecutor();
        bnmReq = new BeNetMsg("9C1_15", false, ud, false);
        bnmReq.setDwSltNo(0xFFFF);
        Thread connChk = new Thread(this, THREAD_NAME);
        connChk.setPriority(Thread.NORM_PRIORITY + 1);
        connChk.start();
    }

    public void run() {
        // Guard so that a second call to run on the same instance returns at once instead of
        // starting a second loop.
        if (running) return;
        running = true;
        while (running) {
            try {
                mainLoop();
                Thread.sleep(PACKAGE_INTERVAL);
            } catch (Throwable t) {
                log.warn("Fail to checking connection: ", t);
            }
        }
        running = false;
    }

    public void add(CsConnection conn) {
        synchronized (connections) {
            connections.add(conn);
        }
    }

    private void mainLoop() throws ConnException {
        synchronized (connections) {
            for (CsConnection connection : connections) {
                // The one request object is reused: its fields are rewritten for each connection
                // just before that connection's call, with setMdDevId carrying the connection's
                // queue size.
                bnmReq.setMdDevId(connection.getQSize());
                bnmReq.setUpDevId(Configuration.getInstance().getTrialAhead());
                bnmReq.setSetId(SessionReader.getFetchOrderInterval());
                connection.flushPkgAndHlzChk(bnmReq);
            }
        }
    }

    public Executor getMdExecutor() {
        return mdExecutor;
    }

    public Executor getUdExecutor() {
        return udExecutor;
    }

    class MiddlemanThreadExecutor implements Executor {

        private final AtomicInteger threadId = new AtomicInteger(0);
        private final String NAME = "MD_NET";

        private MiddlemanThreadExecutor() {}

        private String getNewThreadName() {
            // The counter starts at 0 and increments before use, so threads are named MD_NET_1,
            // MD_NET_2 and so on; each execute call starts a new, unpooled thread.
            return NAME + "_" + threadId.incrementAndGet();
        }

        public void execute(Runnable command) {
            new Thread(command, getNewThreadName()).start();
        }
    }

    class BeNetThreadExecutor implements Executor {
        private final AtomicInteger threadId = new AtomicInteger(0);
        private final String NAME = "UD_NET";

        private BeNetThreadExecutor() {}

        private String getNewThreadName() {
            return NAME + "_" + threadId.incrementAndGet();
        }

        public void execute(Runnable command) {
            new Thread(command, getNewThreadName()).start();
        }
    }
}
