/*
 * Manages one operator's session with the communication server: a three-step login, asynchronous
 * and synchronous request submission, logout, reference-data fetching, heartbeat and read-timeout
 * checks, and recovery of private broadcast streams. Login asks the middleman (MD) for a ticket,
 * opens the UD link with that ticket, then confirms the link through the MD. The ids and dates
 * learned in the first step (csId, missId, connId, exchDate) are stamped onto every later message.
 * The periodic methods flushPkgAndHlzChk and checkPirvBCStatus assume login has set up the
 * connector, callback handler and streams. The retransmission flags set by initStreams,
 * confirmRtrms, blockTrdRtrms and resumeTrdRtrms control when checkPirvBCStatus requests missing
 * trade-confirmation batches.
 */
package sse.ngts.connector.cs;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import sse.ngts.connector.cs.data.BcastReXmitReqData;
import sse.ngts.connector.cs.data.BcastSyncReqData;
import sse.ngts.connector.cs.data.BcastSyncRespData;
import sse.ngts.connector.cs.data.CommonData;
import sse.ngts.connector.cs.data.LoginData;
import sse.ngts.connector.cs.data.LoginSuccessData;
import sse.ngts.connector.cs.data.PrivStmMsgData;
import sse.ngts.connector.cs.md.CmdMissData;
import sse.ngts.connector.cs.md.MiddlemanConnector;
import sse.ngts.connector.cs.md.Telegram;
import sse.ngts.connector.cs.ref.InqCommonRef;
import sse.ngts.connector.cs.ud.BeNetCBHandler;
import sse.ngts.connector.cs.ud.BeNetConnector;
import sse.ngts.connector.cs.ud.BeNetData;
import sse.ngts.connector.cs.ud.BeNetMSMsgReqRsp;
import sse.ngts.connector.cs.ud.BeNetMsg;
import sse.ngts.connector.cs.ud.BeNetPkgData;
import sse.ngts.connector.cs.ud.BeNetReqRspPairMsg;
import sse.ngts.connector.cs.ud.BeNetShtData;
import sse.ngts.connector.cs.ud.BeNetUtils;
import sse.ngts.connector.cs.ud.BeNetVSMsgReqRsp;
import sse.ngts.connector.cs.ud.ICallback;
import sse.ngts.connector.cs.ud.PrivBcstRtrsms;
import sse.ngts.val2legacy.EZOES;
import sse.ngts.val2legacy.ScheduleUtils;
import sse.ngts.val2legacy.configuration.Configuration;
import sse.ngts.val2legacy.configuration.TechConstant;
import sse.ngts.val2legacy.data.bean.LinkPair;
import sse.ngts.val2legacy.data.bean.OperatorInfo;
import sse.ngts.val2legacy.data.bean.UserInfo;
import sse.ngts.val2legacy.exception.BackendException;
import sse.ngts.val2legacy.exception.ConnException;
import sse.ngts.val2legacy.exception.CookieException;
import sse.ngts.val2legacy.exception.MidManException;
import sse.ngts.val2legacy.exception.QueueOverflowException;
import sse.ngts.val2legacy.exception.TimeOutException;
import sse.ngts.val2legacy.log.VSLogger;
import sse.ngts.val2legacy.session.Cookie;
import sse.ngts.val2legacy.session.Operator;

/**
 * Also acts as an ICallback itself; its callback only logs what it receives. Each instance
 * registers itself with the ConnectionChecking singleton when it is built.
 */
public class CsConnection implements ICallback {
    private static Logger log = Logger.getLogger(CsConnection.class.getSimpleName());

    /**
     * Initial size handed to the BeNetCBHandler that maps registered requesters to the slot
     * numbers carried in outgoing requests.
     */
    private static final int ORD_START_LOOKUPTABLE_SIZE = 10000;

    public static final int HEARTBEAT_INTERVAL = 4000;// number of ms
    public static final int RESENT_INTERVAL = 60000;// number of ms

    /**
     * With RETRY_INTERVAL, this bounds the MD login retry loop: up to six resends, about ten
     * seconds apart.
     */
    private static final int RETRY_NUMBER = 5;
    private static final int RETRY_INTERVAL = 10000;
    /**
     * Shared sentinel meaning "not set", used for connId and for the timestamp fields below.
     */
    private static final int DEFAULT_TIME = -1;

    /**
     * csId, csIp, missId, qSize and exchDate are filled from a successful MD login reply and keep
     * their last values across failed attempts.
     */
    private short csId;
    private String csIp;
    private short missId;
    private int qSize = 1;
    private String exchDate = null;
    private BeNetCBHandler bncbh = null;
    private Operator oper = null;
    private BeNetConnector bnc = null;
    private short connId = DEFAULT_TIME;
    /**
     * In-memory copy of the last cookie from the MD. It is used only when no cookie can be read
     * for the user, and a non-automatic login clears it.
     */
    private byte[] cookie = null;
    /**
     * IP address bytes from the UD login success reply.
     */
    private byte[] wanIpAddr;
    private long timeOfLastResent = DEFAULT_TIME;
    /**
     * Start of the second phase of the read timeout in flushPkgAndHlzChk; DEFAULT_TIME while no
     * timeout is in progress.
     */
    private long timeOfConnTimeout = DEFAULT_TIME;
    /**
     * Last read time seen when the read-timeout probe was sent. If the connector's last read time
     * still equals it later, nothing has arrived since the probe.
     */
    private long timeOfLastMsgRcvd;
    /**
     * rtrmsBlocked pauses new retransmission batches. rtrmsConfirmed must be true before any batch
     * is requested.
     */
    private boolean rtrmsBlocked = false;
    private boolean rtrmsConfirmed = false;

    /**
     * True only after a login that fully succeeded. It gates the periodic resend in
     * checkPirvBCStatus.
     */
    private boolean userLoggedIn = false;

    public CsConnection(Operator oper) {
        this.oper = oper;
        bncbh = new BeNetCBHandler(oper.getSessionId(), ORD_START_LOOKUPTABLE_SIZE);
        bnc = new BeNetConnector(oper);

        ConnectionChecking.getInstance().add(this);
    }

    /**
     * Tries each configured link pair in order, with up to getWanRetry attempts per pair, until
     * one attempt completes all three steps. ConnException and TimeOutException only end the
     * current attempt; the other exceptions abort the whole login. An automatic reconnect keeps
     * the cookie and the connector and handler state, while a manual login refreshes both and
     * drops the cookie. Returns true on success and then resends through the connector; otherwise
     * the UD link is closed.
     */
    public synchronized boolean login(boolean isAutoReconn) throws BackendException, CookieException {
        // Guards against two logins running at once on the same connector. The flag is set further
        // down and cleared on every exit.
        if (bnc.isConnecting()) {
            log.info(oper.getSessionId() + "is connecting, no need to re-login");
            throw new BackendException("该PBU处理线程尚未结束，请稍后重试。如果本提示多次出现，请重新启动EzOES。");
        }

        // State is reset first so that a failed login leaves the session marked as logged out with
        // no read-timeout tracking in progress.
        userLoggedIn = false;

        timeOfLastResent = DEFAULT_TIME;
        timeOfConnTimeout = DEFAULT_TIME;
        timeOfLastMsgRcvd = DEFAULT_TIME;

        // Generates connId only once per instance, so reconnects reuse the same id.
        initConnId();
        if (isAutoReconn) {
            // keep cookie and refdata when try to connect to WAN again
            log.info(oper.getSessionId() + " no need to refresh due to auto reconnection");
        } else {
            bnc.refresh();

            bncbh.refresh();
            cookie = null;

        }

        // Any UD link still open from an earlier session is dropped before new attempts start.
        if (isConnected()) {
            bnc.closeCS();
            log.info("Auto close left UD connection before doing login");
        }

        // This flag is cleared on every exit that is written out below: the rethrows and the normal
        // end.
        bnc.setConnecting(true);

        boolean successed = false;

        UserInfo ui = oper.getUserInfo();
        // The outer loop stops moving to the next link pair as soon as one attempt succeeds, but
        // still logs the success alert for that pair.
        for (int i = 0; !successed && i < ui.getLnkPairNum(); i++) {
            if (bnc.isConnected()) {
                bnc.closeCS();
            }

            LinkPair lp = ui.getLinkPair(i);

            byte[] tkt;
            // last step attempted, used to pick the port reported on failure
            int step = 0;
            for (int j = 0; !successed && j < ui.getWanRetry(); j++) {
                if (bnc.isConnected()) {
                    bnc.closeCS();
                }

                try {
                    // STEP 1: loginMd
                    step = 1;
                    tkt = loginMd(lp.getCsIP(), lp.getLocalIP(), lp.getTimeoutInMills());

                    // A null ticket counts as a failed attempt; the finally block closes any open
                    // link before the next try.
                    if (tkt == null) {
                        continue;
                    }

                    // STEP 2: login UD
                    step = 2;
                    if (!loginUd(lp.getCsIP(), lp.getLocalIP(), lp.getTimeoutInMills(), tkt)) {
                        continue;
                    }

                    // STEP 3: confirm
                    step = 3;
                    if (!confirm(lp.getCsIP(), lp.getLocalIP(), lp.getTimeoutInMills(), tkt)) {
                        continue;
                    }

                    successed = true;
                } catch (MidManException me) {
                    bnc.setConnecting(false);
                    throw me;
                } catch (ConnException ce) {
                    log.warn("Failed to connect to " + lp.getCsIP() + " with local IP " + lp.getLocalIP(), ce);
                } catch (TimeOutException toe) {
                    log.warn("Timeout while connecting to " + lp.getCsIP() + " with local IP " + lp.getLocalIP(), toe);
                } catch (CookieException cke) {
                    bnc.setConnecting(false);
                    throw cke;
                } catch (BackendException e) {
                    bnc.setConnecting(false);
                    throw e;
                } catch (RuntimeException re) {
                    bnc.setConnecting(false);
                    throw re;
                } finally {
                    // Runs on every path out of the attempt, including the continue statements, so
                    // a half-opened UD link never survives into the next attempt.
                    if (false == successed && bnc.isConnected()) {
                        bnc.closeCS();
                    }
                }
            }

            // The port shown in the failure alert follows the last step tried: step 2 shows the UD
            // connector port, and steps 1 and 3 (and step 0 when no attempts ran) show the
            // middleman port.
            if (!successed) {
                String alert = "链路组合(" +
                               lp.getCsIP() +
                               "[" +
                               (step == 2 ? BeNetConnector.getPort() : MiddlemanConnector.getPort()) +
                               "]/" +
                               lp.getLocalIP() +
                               ")尝试失败," +
                               Configuration.getInstance().getEnvNoStr() +
                               "环境";
                VSLogger.writeHostLog(VSLogger.VS_LOGGER_WARN, alert, null, oper.getSessionId(), TechConstant.HOST_ERR_CODE);
            } else {
                // The chosen pair's timeout becomes the current WAN timeout that logoutCS uses for
                // its synchronous logout request.
                oper.getUserInfo().setCurrentWanTimeout(lp.getTimeout());

                String alert = "成功" +
                               (isAutoReconn ? "切换" : "连接") +
                               "到链路组合(" +
                               lp.getCsIP() +
                               (compareCsIp(lp.getCsIP(), csIp) ? "" : "[" + csIp + "]") +
                               "[" +
                               MiddlemanConnector.getPort() +
                               "," +
                               BeNetConnector.getPort() +
                               "]/" +
                               lp.getLocalIP() +
                               ")," +
                               Configuration.getInstance().getEnvNoStr() +
                               "环境";
                VSLogger.writeInfoLog(VSLogger.VS_LOGGER_INFO, alert, null, oper.getSessionId());
            }
        }

        bnc.setConnecting(false);

        if (successed) {
            // Resends through the connector now that the new link is up; checkPirvBCStatus later
            // calls the same resend with true every RESENT_INTERVAL.
            bnc.resend(false);
        } else {
            bnc.closeCS();
            log.info("Auto close left UD connection before doing auto-reconnect");
        }

        userLoggedIn = successed;

        return successed;
    }

    /**
     * Null-tolerant, case-insensitive comparison of two IP strings; any null makes it false.
     */
    private boolean compareCsIp(String cs1, String cs2) {
        if (null == cs1 || null == cs2) {
            return false;
        }
        return cs1.equalsIgnoreCase(cs2);
    }

    /**
     * Derives an id from the wall clock only while connId still holds the negative sentinel.
     */
    private void initConnId() {
        if (connId < 0) {
            Calendar cal = Calendar.getInstance();
            int hh = cal.get(Calendar.HOUR_OF_DAY);
            int mm = cal.get(Calendar.MINUTE);
            int ss = cal.get(Calendar.SECOND);

            // Hour mod 3 keeps the value within a short: 14:35:20 gives 2*10000 + 3500 + 20 =
            // 23520, and the largest possible value, 25959, is below 32767.
            connId = (short)(hh % 3 * 10000 + mm * 100 + ss);
        }
    }

    /**
     * Requests a broadcast sync for every set id of the configured share type, in list order. A
     * slot is null wherever syncBcast gave no usable reply. Returns null when there are no sets.
     */
    public PrivStmMsgData[] syncMktTcGap() throws TimeOutException, ConnException {
        List<String> sets = InqCommonRef.getInstance().getSetIdList(Configuration.getInstance().getShareType());
        if (null == sets || sets.isEmpty()) {
            return null;
        }

        PrivStmMsgData[] res = new PrivStmMsgData[sets.size()];
        for (int i = 0; i < res.length; i++) {
            res[i] = syncBcast(sets.get(i));
        }

        return res;
    }

    /**
     * Periodic maintenance of the private broadcast streams; it does nothing while disconnected or
     * when the handler has no streams. Each stream either continues a timed-out retransmission
     * batch or, after a broadcast timeout, re-syncs and queues any sequenced data. New batches are
     * requested only when retransmission is confirmed and not blocked.
     */
    public void checkPirvBCStatus() throws TimeOutException, ConnException {
        if (!isConnected()) {
            return;
        }

        PrivBcstRtrsms[] streams = bncbh.getStreams();

        if (null == streams || streams.length == 0) {
            return;
        }
        // The first resend happens on the first call after login, because login resets
        // timeOfLastResent to the sentinel. After that it repeats every 60 seconds.
        if (userLoggedIn && (timeOfLastResent < 0 || ScheduleUtils.timeout(timeOfLastResent, RESENT_INTERVAL))) {
            bnc.resend(true);
            timeOfLastResent = System.currentTimeMillis();
        }

        for (PrivBcstRtrsms stream : streams) {
            if (null == stream) {
                continue;
            }
            // A retransmission that timed out is resumed only while the stream has not yet
            // sequenced up to the end of its current batch.
            if (stream.isRtrsmsTimeout() && stream.getSequencedSeqNo() < stream.getBatchEndSeqNo()) {
                stream.recoverNextBatch();
            } else {
                if (stream.isBcastTimeout()) {
                    // bcast data

                    BcastSyncRespData bsrd = syncBcast(stream.getSetId() + "");
                    // An empty sync reply just marks the stream as checked. Data from a reply is
                    // queued for trade confirmations only if checkSequence accepts it.
                    if (null == bsrd || null == bsrd.getData()) {
                        stream.checked();
                    } else if (stream.checkSequence(bsrd)) {
                        bncbh.insertTrdCnfQueue(stream, bsrd, true);
                    }
                }
            }

            if (rtrmsConfirmed && !rtrmsBlocked && stream.needNextBatch()) {
                stream.nextBatch();

                // The request starts one past the batch start sequence number, so the recovered
                // range is batchStart+1 through batchEnd inclusive.
                recoverBcast(stream.getBatchStartSeqNo() + 1, stream.getBatchEndSeqNo(), Configuration.getInstance()
                                                                                                      .getShareType(),
                             stream.getSetId());
            }
        }
    }

    /**
     * Sends a synchronous broadcast sync request for one set, using the special timeout. Returns
     * the reply data only when the package is successful, the completion code is 1 and the payload
     * is a BcastSyncRespData; otherwise it returns null.
     */
    private BcastSyncRespData syncBcast(String set) throws TimeOutException, ConnException {
        if (null == set) {
            return null;
        }
        int len = set.length();
        if (0 == len) {
            return null;
        }

        // Normalises the set id to exactly four characters: "7" becomes "0007", and "12345" keeps
        // its last four, "2345".
        if (len != 4) {
            for (int i = len; i < 4; i++) {
                set = "0" + set;
            }
            set = set.substring(set.length() - 4);
        }

        BcastSyncReqData bsrd = new BcastSyncReqData(oper.getUserInfo().getPbu(), set, PrivStmMsgData.BCAST_RCV_TRD_CNF,
                                                     Configuration.getInstance().getMissGroupId(), (byte)83);
        BeNetMsg bnmReq = new BeNetMsg("3ROBSY", true, bsrd, true);
        bnmReq.setPbu(oper.getUserInfo().getPbu());
        bnmReq.setMkt(Configuration.getInstance().getShareType());
        bnmReq.setEnvNo(Configuration.getInstance().getEnvNo());
        bnmReq.setMissId(missId);
        bnmReq.setWstnId(CsConstants.XWAN_FAKE_WSTN_ID);
        bnmReq.setConnId(connId);
        // The padded set must be numeric, since it is parsed as a short for the message header.
        bnmReq.setSetId(Short.parseShort(set));

        BeNetPkgData bnp = bnc.sendAndRecv(bnmReq, Configuration.getInstance().getSpecialTimeout());
        if (null == bnp || !bnp.isSuccessful()) {
            log.error(oper.getSessionId() + " Invalid response for SET[" + set +
                      "] while try to synchronize TC messages: " + bnp);
            return null;
        }

        if (bnp.getComplCod() == 1 && bnp.getData() instanceof BcastSyncRespData) {
            return (BcastSyncRespData)bnp.getData();
        }

        return null;
    }

    /**
     * Fire-and-forget retransmission request for sequence numbers fromSeq..toSeq of one set. A
     * reversed range is logged and dropped, while fromSeq equal to toSeq asks for a single
     * message.
     */
    private void recoverBcast(int fromSeq, int toSeq, String marketId, int setId) throws ConnException {
        if (toSeq < fromSeq) {
            log.warn("Invalid parameters: fromSeq=" + fromSeq + ", toSeq=" + toSeq + ",setId=" + setId);
            return;
        }

        // Pads to four digits by prefixing zeros and keeping the tail: setId 7 gives "00007", then
        // "0007".
        String sSetId = "0000" + setId;
        sSetId = sSetId.substring(sSetId.length() - 4);

        BcastReXmitReqData brxrd = new BcastReXmitReqData(fromSeq, toSeq, oper.getUserInfo().getPbu().getBytes(),
                                                          sSetId.getBytes(), PrivStmMsgData.BCAST_RCV_TRD_CNF, Configuration
                                                                                         .getInstance()
                                                                                         .getMissGroupId(),
                                                          (byte)83);

        BeNetMsg bnmReq = new BeNetMsg("3ROBX1", true, brxrd, false);
        bnmReq.setPbu(oper.getUserInfo().getPbu());
        bnmReq.setMkt(marketId);
        bnmReq.setEnvNo(Configuration.getInstance().getEnvNo());
        bnmReq.setMissId(missId);
        bnmReq.setSetId(setId);
        bnmReq.setWstnId(CsConstants.XWAN_FAKE_WSTN_ID);
        bnmReq.setConnId(connId);

        bnc.send(bnmReq, false);
        log.debug("Sent " + bnmReq);
    }

    /**
     * Full logout: marks the session logged out, closes the server session, then clears the
     * operator's capability, server IP and local IP. It always returns true.
     */
    public boolean logout() {
        userLoggedIn = false;

        logoutCS();

        OperatorInfo oi = oper.getOperInfo();
        oi.setCapability(0);
        oi.setCsip("");
        oi.setLocalip("");

        return true;
    }

    /**
     * If connected, sends a synchronous logout request and then closes the connector. Any
     * Throwable from the request is logged and swallowed, so the close always follows. It always
     * returns true.
     */
    public boolean logoutCS() {
        if (isConnected()) {
            BeNetPkgData bnpd = null;
            try {
                int timeout = oper.getUserInfo().getCurrentWanTimeoutInMills();
                bnpd = submitAndReceive(CsConstants.DEFAULT_HROM_ROUT_SET, CsConstants.DEFAULT_HROM_ROUT_ISIX, CsConstants.RID_LOGOUT, 0L, new byte[0], timeout);
            } catch (Throwable t) {
                log.warn("Exception caught while logout: ", t);
            }

            if (bnpd != null) {
                if (bnpd.isPackaged()) {
                    log.debug("logout RID: " + bnpd.getReqID());
                } else {
                    log.debug("logout TxnCod: " + bnpd.getTxnCod());
                }
                log.debug("logout ComplCod: " + bnpd.getComplCod());
            }

            log.info("Auto close left UD connection while doing logout");
            bnc.close();
            log.info("Auto close left UD connection while doing logout");
        }

        return true;
    }

    /**
     * Returns at once when the reference data is already ready. Otherwise it sends the reference
     * request up to getRefMaxTimes times and stops on a finished status (true) or a parse failure
     * (false). A ConnException ends with false, as does running out of tries; a non-positive limit
     * gives false without sending anything.
     */
    public boolean fetchRefData() {
        InqCommonRef icr = InqCommonRef.getInstance();

        if (icr.getStatus() == InqCommonRef.STATUS_READY) {
            return true;
        }

        log.info("Ref data is not ready, try to fetch it");

        CommonData ud = new CommonData(0);
        BeNetMsg bnmReq = new BeNetMsg("PREQRF", true, ud, true);
        bnmReq.setEnvNo(Configuration.getInstance().getEnvNo());
        bnmReq.setMissId(missId);
        bnmReq.setWstnId(CsConstants.XWAN_FAKE_WSTN_ID);
        bnmReq.setConnId(connId);
        // Set as given in the request header; its meaning is defined by the message format.
        bnmReq.setDwSltNo(65535);

        BeNetPkgData bnpd = null;
        for (int i = 0; i < Configuration.getInstance().getRefMaxTimes(); i++) {
            try {
                bnpd = bnc.sendAndRecv(bnmReq);
                if (bnpd != null) {
                    if (bnpd.isSuccessful()) {
                        // Any status other than finished or parse failure leads to another request
                        // on the next iteration.
                        int status = icr.processRefData();
                        if (status == InqCommonRef.FETCH_STATUS_FINISHED) {
                            return true;
                        } else if (status == InqCommonRef.FETCH_STATUS_REF_PARSE_FAIL) {
                            return false;
                        }
                    }
                }
            } catch (TimeOutException toe) {
                log.warn("", toe);

                // on timeout, check whether the reference data has been processed anyway
                try {
                    // Short pause before checking, since the reference data may still be processed
                    // after the wait has timed out.
                    Thread.sleep(50);
                } catch (Exception e) {
                }

                int status = icr.processRefData();
                if (status == InqCommonRef.FETCH_STATUS_FINISHED) {
                    return true;
                } else if (status == InqCommonRef.FETCH_STATUS_REF_PARSE_FAIL) {
                    return false;
                }
            } catch (ConnException ex) {
                log.error("Exception caught while fetch reference data ", ex);
                return false;
            }
        }

        return false;
    }

    /**
     * Asynchronous submission: the raw request bytes are wrapped and queued on the connector
     * without waiting. Any reply is routed through the slot registered for requester.
     */
    public void submit(short setId, short isix, short RID, long resubmitNo, byte[] reqData, ICallback requester,
                       boolean resend) throws QueueOverflowException, ConnException {
        CommonData ud = new CommonData(reqData);
        if (log.isDebugEnabled()) {
            log.debug(requester.getName() + " submitting(RID=" + RID + ", " + resubmitNo + ", " + setId + "-" + isix +
                      "): [" + HexUtils.byteArrayToHex(reqData) + "]");
        }

        sendPkgdMsg(resubmitNo, RID, setId, isix, ud, requester, resend);
    }

    /**
     * Synchronous submission: builds a package with slot 0 and waits up to timeout ms for the
     * reply, which may be null. The hex dumps around it are logged only for requests with a
     * positive resubmit number.
     */
    public BeNetPkgData submitAndReceive(short setId, short isix, short RID, long resubmitNo, byte[] reqData,
                                         int timeout) throws TimeOutException, ConnException {
        CommonData ud = new CommonData(reqData);
        BeNetPkgData req = createSyncPkgData(resubmitNo, RID, setId, isix, ud);
        if (log.isDebugEnabled() && resubmitNo > 0) {
            log.debug(oper.getSessionId() + "_" + resubmitNo + " submitting(RID=" + RID + ", " + resubmitNo + ", " +
                      setId + "-" + isix + "): [" + HexUtils.byteArrayToHex(reqData) + "]");
        }

        BeNetPkgData data = bnc.sendAndRecv(req, timeout);
        if (log.isDebugEnabled() && resubmitNo > 0) {
            log.debug(oper.getSessionId() +
                      "_" +
                      resubmitNo +
                      " received(RID=" +
                      RID +
                      ", " +
                      (data == null ? "unknown" : data.getComplCod()) +
                      "): [" +
                      (data == null ? "" : HexUtils.byteArrayToHex(BeNetUtils.getBytesFromData(data.getData()))) + "]");
        }

        return data;
    }

    private void sendPkgdMsg(long resubmitNo, short reqId, short setId, short isix, BeNetData data,
                             ICallback requester, boolean resend) throws QueueOverflowException, ConnException {
        BeNetPkgData bnpd = createPkgData(resubmitNo, reqId, setId, isix, data, requester);

        bnc.send(bnpd, resend);
    }

    /**
     * Picks the VS message layout when BeNetVSMsgReqRsp.isValid accepts the user name and resubmit
     * number, and the MS layout otherwise; both carry the same header fields. The requester is
     * registered with the callback handler to get its slot, and -1 is used when there is no
     * requester.
     */
    private BeNetPkgData createPkgData(long resubmitNo, short reqId, short setId, short isix, BeNetData data,
                                       ICallback requester) throws QueueOverflowException {
        String username = oper.getUserInfo().getUserName();
        if (BeNetVSMsgReqRsp.isValid(username, resubmitNo)) {
            BeNetVSMsgReqRsp bnvsmrr = new BeNetVSMsgReqRsp(BeNetShtData.DIRECTION_REQUEST, data);
            bnvsmrr.init(requester == null ? (short)-1 : bncbh.registerOdr(requester), reqId, setId,
                         isix, missId, connId);
            bnvsmrr.init(username, resubmitNo);

            return bnvsmrr;
        } else {
            BeNetMSMsgReqRsp bnmmrr = new BeNetMSMsgReqRsp(BeNetShtData.DIRECTION_REQUEST, data);
            bnmmrr.init(requester == null ? (short)-1 : bncbh.registerOdr(requester), reqId, setId, isix,
                        missId, connId, username, resubmitNo);

            return bnmmrr;
        }
    }

    /**
     * Same layout choice as createPkgData, but built in synchronous mode with a fixed slot of 0,
     * so no requester is registered.
     */
    private BeNetPkgData createSyncPkgData(long resubmitNo, short reqId, short setId, short isix, BeNetData data) {
        String username = oper.getUserInfo().getUserName();
        if (BeNetVSMsgReqRsp.isValid(username, resubmitNo)) {
            BeNetVSMsgReqRsp bnvsmrr = new BeNetVSMsgReqRsp(BeNetShtData.DIRECTION_REQUEST, data, true);
            bnvsmrr.init((short)0, reqId, setId, isix, missId, connId);
            bnvsmrr.init(username, resubmitNo);

            return bnvsmrr;
        } else {
            BeNetMSMsgReqRsp bnmmrr = new BeNetMSMsgReqRsp(BeNetShtData.DIRECTION_REQUEST, data, true);
            bnmmrr.init((short)0, reqId, setId, isix, missId, connId, username, resubmitNo);

            return bnmmrr;
        }

    }

    public boolean isConnected() {
        return bnc.isConnected();
    }

    /**
     * Step 1 of login. Opens a middleman link, sends the operator's credentials, application id
     * and cookie, and on success returns the ticket needed for the UD login. It retries while the
     * reply says the session is still connected or the cookie's partner was disconnected. Any
     * other non-OK transaction code, or a completion code other than 1, raises MidManException.
     */
    private byte[] loginMd(String csip, String uplnk, int timeout) throws BackendException, CookieException {
        OperatorInfo oi = oper.getOperInfo();
        // The recorded server IP is cleared first, so it is only set again after this step
        // succeeds.
        oi.setCsip("");

        MiddlemanConnector mc = new MiddlemanConnector(oper);

        UserInfo ui = oper.getUserInfo();

        mc.init(csip, uplnk, timeout);

        // A cookie read for the user name takes priority over the in-memory copy.
        byte[] ck = Cookie.readCookie(ui.getUserName());
        if (ck == null) {
            ck = cookie;
        }

        Telegram tgReq = Telegram.getRequestForMD(Telegram.PBU_ASKS_FOR_CS, ui.getUserName(), ui.getPwd(),
                                                  EZOES.getApplId(ui.getPbu(), oper.getDbType()), ck);
        int retry = 0;
        Telegram tg = mc.sendAndRecv(tgReq);

        // Starting from retry 0, each retryable reply causes a ten-second sleep, a resend and a
        // retry increment. After the sixth resend, retry reaches 6 and the loop exits, and the
        // latest reply is checked below.
        do {
            if (tg == null) {
                throw new ConnException(TechConstant.HOST_ERR_CODE);
            }

            log.debug("Login MD TxnCod: " + tg.getTxnCod());

            // retry a limited number of times while the response code is 6 or 18
            if (retry <= RETRY_NUMBER) {
                if (tg.getTxnCod() != Telegram.CM_ALREADY_CONNECTED && tg.getTxnCod() != Telegram.CM_COOKIE_DISCON_PARTNER) {
                    break;
                }

                try {
                    Thread.sleep(RETRY_INTERVAL);
                } catch (InterruptedException e) {
                }
                tg = mc.sendAndRecv(tgReq);

                retry++;
            }
        } while (retry <= RETRY_NUMBER);

        if (tg == null) {
            throw new ConnException(TechConstant.HOST_ERR_CODE);
        }

        if (tg.getTxnCod() != Telegram.CM_OK) {
            throw new MidManException(tg.getTxnCod());
        }

        CmdMissData data = tg.getCmdMissData();

        log.debug("Login MD ComplCod: " + data.getComplCod());

        // These values must be stored before loginUd and confirm run, because both read missId and
        // loginUd also reads csId.
        if (data.getComplCod() == 1) {
            csId = data.getCsId();
            missId = data.getMissId();
            csIp = getIpAddr(data.getCsIpAddr());
            exchDate = new String(data.getBusDate());
            qSize = data.getQSize();

            log.info("Communication Server: " + csIp);
            log.info("Login MD CsId: " + csId);
            log.info("Login MD MISS Id: " + missId);
            log.info("Login MD EXCH DATE: " + exchDate);
            log.info("Login MD QSIZE: " + qSize);
            log.info("Login MD THROTTLE: " + data.getThrottle());
            log.debug("Ticket: " + HexUtils.byteArrayToHex(data.getTicket()));

            // The new cookie is stored both through Cookie and in memory, so a later login can
            // present it.
            Cookie.writeCookie(ui.getUserName(), data.getCookie());
            cookie = data.getCookie();

            log.info("Cookie Written");

            oi.setCsip(csip);
            oi.setLocalip(uplnk);
            oi.setCapability(data.getThrottle());

            return data.getTicket();
        } else if (data.getComplCod() == CmdMissData.INVLD_FE_VERSION) {
            // For a version rejection, the minimum version shown in the message is the seven bytes
            // starting at offset 9 of the application id.
            String version = new String(data.getApplId(), 9, 7);
            String msg = "可接入交易系统的最低版本号为[" + version + "]";
            throw new MidManException(msg, data.getComplCod());
        } else {
            throw new MidManException(data.getComplCod());
        }
    }

    private String getIpAddr(byte[] csIpAddr) {
        if (csIpAddr == null) {
            return null;
        }

        StringBuffer sb = new StringBuffer();
        char lastChar = '.';

        for (int i = 0; i < csIpAddr.length; i++) {
            if (csIpAddr[i] == 0) {
                break;
            }

            // Skips a '0' only when it starts an octet and another digit follows it.
            if (csIpAddr[i] == '0' && lastChar == '.' && i + 1 < csIpAddr.length && csIpAddr[i + 1] >= '0' &&
                csIpAddr[i + 1] <= '9') {
                continue;
            }

            lastChar = (char)csIpAddr[i];

            sb.append(lastChar);
        }

        if (sb.length() > 0) {
            return sb.toString().trim();
        } else {
            return null;
        }
    }

    /**
     * Step 2 of login. Opens the UD connector with the ticket, csId and missId from step 1 and the
     * callback handler. It succeeds only when the reply is a plain (non-packaged) message with
     * transaction code PSUCCE. Then it stores the WAN IP address carried in the reply.
     */
    private boolean loginUd(String csip, String uplnk, int timeout, byte[] ticket) throws TimeOutException,
                                                                                  ConnException {
        if (bnc.isConnected()) {
            bnc.closeCS();
        }

        LoginData ld = LoginData.getLoginData(csId, missId, ticket);
        BeNetMsg bnmReq = new BeNetMsg("PLOGIN", true, ld, true);
        bnmReq.setArchFlg(0L);
        bnc.init(csip, uplnk, timeout, missId, bncbh);

        BeNetPkgData bnm = bnc.sendAndRecv(bnmReq);
        if (bnm == null || bnm.isPackaged()) {
            return false;
        }

        BeNetMsg msg = (BeNetMsg)bnm;
        log.info("Login UD TxnCod: " + new String(msg.getTxnCod()));
        if (!BeNetUtils.cmpTxnCod("PSUCCE", msg.getTxnCod())) {
            return false;
        }

        LoginSuccessData data = (LoginSuccessData)msg.getData();
        wanIpAddr = data.getIpAddress();

        log.info("wanIpAddr=" + getIpAddr(wanIpAddr));

        return true;
    }

    /**
     * Step 3 of login. Confirms the new UD link through a fresh middleman connection using the
     * same missId and ticket. It returns true only when the reply's transaction code is OK.
     */
    private boolean confirm(String csip, String uplnk, int timeout, byte[] ticket) throws TimeOutException,
                                                                                  ConnException {
        Telegram tgReq = Telegram.getRequestForMD(Telegram.UD_CONFIRMS_CONNECTION, missId, ticket);

        MiddlemanConnector mc = new MiddlemanConnector(oper);
        mc.init(csip, uplnk, timeout);
        Telegram tg2 = mc.sendAndRecv(tgReq);

        if (tg2 != null) {
            CmdMissData cmd = tg2.getCmdMissData();
            log.info("CS MD confirmation TxnCod: " + tg2.getTxnCod());
            log.info("CS MD confirmed CsId: " + cmd.getCsId());
            log.debug("Ticket: " + HexUtils.byteArrayToHex(cmd.getTicket()));

            if (tg2.getTxnCod() != Telegram.CM_OK) {
                return false;
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Periodic housekeeping while connected. It flushes buffered packages, sends bnmReq as a
     * heartbeat after HEARTBEAT_INTERVAL ms without a write, and runs a two-phase read timeout
     * while the operator is running and the configured timeout is positive.
     */
    public void flushPkgAndHlzChk(BeNetMsg bnmReq) throws ConnException {
        if (!isConnected()) {
            return;
        }

        bnc.sendPackage();

        if (ScheduleUtils.timeout(bnc.getLastWriteTime(), HEARTBEAT_INTERVAL)) {
            bnc.sendWithoutSequence(bnmReq);
        }

        int crt = Configuration.getInstance().getCsRdrTimeOut();
        if (crt > 0 && oper.getOperInfo().getState() == OperatorInfo.STATUS_RUNNING) {
            // Splits the timeout 75/25. With 20000 ms, phase 1 fires after 15000 ms without reads
            // and sends a probe; if nothing is read in the next 5000 ms, the session is closed.
            int crtPart1 = (int)(crt * 0.75);

            // Phase 1: no timeout in progress yet.
            if (timeOfConnTimeout == DEFAULT_TIME) {
                if (ScheduleUtils.timeout(bnc.getLastReadTime(), crtPart1)) {
                    log.info(oper.getSessionId() + " " + crtPart1 + "/" + crt + " ms timeout");
                    // just passed 1st part of timeout
                    timeOfConnTimeout = System.currentTimeMillis();
                    timeOfLastMsgRcvd = bnc.getLastReadTime();

                    bnc.sendWithoutSequence(bnmReq);
                }
            } else if (timeOfLastMsgRcvd == bnc.getLastReadTime()) {
                // 2nd part timeout and no message received since
                int crtPart2 = crt - crtPart1;
                if (ScheduleUtils.timeout(timeOfConnTimeout, crtPart2) && bnc.isConnected()) {
                    log.warn("CLOSE SESSION DUE TO TIMEOUT [BEGIN] for " + oper.getSessionId());
                    bnc.closeSession();
                    log.warn("CLOSE SESSION DUE TO TIMEOUT [END] for " + oper.getSessionId());
                }
            } else {
                // reset
                timeOfConnTimeout = DEFAULT_TIME;
                timeOfLastMsgRcvd = DEFAULT_TIME;
            }
        }
    }

    public boolean initStreams() {
        rtrmsConfirmed = false;
        rtrmsBlocked = false;
        return bncbh.initStreams();
    }

    public PrivBcstRtrsms getStream(short setId) {
        return bncbh.getStream(setId);
    }

    @Override
    public void callback(short RID, byte[] appData, int rtnCod) {
        log.debug("received(RID=" + RID + "rtnCod: " + rtnCod + "[" +
                  (appData == null ? "" : HexUtils.byteArrayToHex(appData)) + "]");
    }

    @Override
    public boolean unregisterMe() {
        return false;
    }

    @Override
    public String getName() {
        return "CsConnection";
    }

    public short getCsId() {
        return csId;
    }

    public short getMissId() {
        return missId;
    }

    public byte getTrdTyp() {
        return 83;
    }

    public byte[] getWanIpAddress() {
        return wanIpAddr;
    }

    public String getExchDate() {
        return exchDate;
    }

    public int getQSize() {
        return qSize;
    }

    /**
     * Pauses new retransmission batch requests; calling it again changes nothing and logs nothing.
     */
    public void blockTrdRtrms() {
        if (!rtrmsBlocked) {
            rtrmsBlocked = true;
            log.info(oper.getSessionId() + " trade retransmitter paused");
        }
    }

    public void resumeTrdRtrms() {
        if (rtrmsBlocked) {
            rtrmsBlocked = false;
            log.info(oper.getSessionId() + " trade retransmitter resumed");
        }
    }

    /**
     * Enables batch recovery in checkPirvBCStatus. With reset, every stream first restarts from
     * its session first sequence number. After this, getTCGap reports 0.
     */
    public void confirmRtrms(boolean reset) {
        if (reset) {
            PrivBcstRtrsms[] streams = bncbh.getStreams();
            for (PrivBcstRtrsms stream : streams) {
                stream.setStartPoint(stream.getSesFstSeqNo());
            }
        }

        rtrmsConfirmed = true;
    }

    public boolean isRtrmsConfirmed() {
        return rtrmsConfirmed;
    }

    /**
     * Sums the trade-confirmation gap over all streams. A stream that has sequenced nothing counts
     * its whole session first sequence number. Otherwise it counts the numbers strictly between
     * the two: sesFstSeqNo 100 and sequenced 40 give 59. Negative gaps count as zero.
     */
    public int getTCGap() {
        if (rtrmsConfirmed) {
            // already confirmed, no gap to report
            return 0;
        }

        PrivBcstRtrsms[] streams = bncbh.getStreams();

        int c2, count = 0;
        for (PrivBcstRtrsms stream : streams) {

            if (stream.getSequencedSeqNo() == 0) {
                c2 = stream.getSesFstSeqNo();
            } else {
                c2 = stream.getSesFstSeqNo() - stream.getSequencedSeqNo() - 1;
            }

            if (c2 > 0) {
                count += c2;
            }
        }

        return count;
    }

    /**
     * True only when end-of-stream has been received and neither the callback handler nor the
     * connector's map holds any entries.
     */
    public boolean isFinished() {
        return bncbh.isEosRcvd() && bncbh.getSize() == 0 && bnc.getMapSize() == 0;
    }

    /**
     * Exposes the connector's map of request/response pairs, guarded against a missing connector.
     */
    public Map<String, BeNetReqRspPairMsg> getPendingReqMap() {
        if (bnc == null) {
            return null;
        }
        return bnc.getReqMap();
    }
}
