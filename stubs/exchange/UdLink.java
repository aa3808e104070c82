/*
 * Stand-in for the exchange's communication server: one UD (BeNet) connection. Frames are a u16
 * length counting itself; a negative byte at offset 2 marks a package of short-header requests,
 * otherwise the frame is one BeNetMsg (see sse.ngts.connector.cs.ud). Replies to single messages
 * are built with the program's own BeNetMsg; packaged replies echo the request's ShtArchHdr.
 */
package exchange;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;

import sse.ngts.connector.cs.data.CommonData;
import sse.ngts.connector.cs.data.LoginSuccessData;
import sse.ngts.connector.cs.ud.BeNetData;
import sse.ngts.connector.cs.ud.BeNetMsg;

public class UdLink implements Runnable {
    private final Socket sock;
    private OutputStream out;
    Exchange.Login login;
    private volatile boolean closed;
    private long bcastSeqNo;

    UdLink(Socket sock) {
        this.sock = sock;
    }

    /** Headers of a single message: ArchHdr (32) and ReqRspHdr (40), body from offset 72. */
    static class Req {
        byte[] frame;
        String txnCod;
        int setId, dwSltNo, missId, isix;
        short wstnId;
        int connId;
        long msgSeqNo, resubmNo;
        String mkt, pbu, trader;

        Req(byte[] f) {
            frame = f;
            ByteBuffer b = ByteBuffer.wrap(f);
            txnCod = Exchange.text(f, 26, 6);
            setId = b.getShort(8) & 0xFFFF;
            dwSltNo = b.getShort(10) & 0xFFFF;
            if (f.length >= 72) {
                missId = b.getShort(32) & 0xFFFF;
                wstnId = b.getShort(34);
                connId = b.getInt(36);
                msgSeqNo = b.getInt(40) & 0xFFFFFFFFL;
                isix = b.getShort(46) & 0xFFFF;
                resubmNo = b.getLong(48);
                mkt = Exchange.text(f, 56, 4);
                pbu = Exchange.text(f, 60, 5);
                trader = Exchange.text(f, 65, 6);
            }
        }

        int bodyOffset() {
            return 72;
        }
    }

    /** One request of a package: ShtArchHdr (20), MS (19) or VS (8) header, then the payload. */
    static class PkgReq {
        boolean vs;
        short archFlg, dwSltNo, reqId, setId, isix, wstnId, connId;
        long msgSeqNo;
        byte[] msHdr = new byte[11]; // pbu 5, subGrp 3, id 3
        short vsPbu;
        byte vsUser;
        long resubmNo;
        byte[] payload;
    }

    @Override
    public void run() {
        try {
            out = sock.getOutputStream();
            DataInputStream in = new DataInputStream(sock.getInputStream());
            while (true) {
                int len = in.readUnsignedShort();
                byte[] f = new byte[len];
                ByteBuffer.wrap(f).putShort((short) len);
                in.readFully(f, 2, len - 2);
                if (f[2] < 0) {
                    onPackage(f);
                } else {
                    onMessage(f);
                }
            }
        } catch (IOException e) {
            // connection closed
        } finally {
            close();
            if (login != null) {
                Exchange.log("UD " + login.user + ": link closed");
            }
        }
    }

    private void heartbeats() {
        long interval = Exchange.setting("heartbeatSeconds", 10) * 1000L;
        while (!closed) {
            try {
                Thread.sleep(interval);
                send(management("9C1_15"));
            } catch (Exception e) {
                return;
            }
        }
    }

    void kickOff() {
        Exchange.log("UD " + login.user + ": logged in elsewhere, kicking this link off (9C1_16)");
        try {
            send(management("9C1_16"));
        } catch (IOException e) {
            // already gone
        }
        close();
    }

    private void close() {
        closed = true;
        Exchange.detach(this);
        try {
            sock.close();
        } catch (IOException e) {
            // ignore
        }
    }

    void send(byte[] frame) throws IOException {
        synchronized (this) {
            out.write(frame);
            out.flush();
        }
    }

    // ---------------------------------------------------------------- single messages

    private void onMessage(byte[] f) throws IOException {
        Req r = new Req(f);
        if (r.txnCod.charAt(0) == '9') {
            // heartbeat from the client: answered with one
            if (r.txnCod.equals("9C1_15")) {
                send(management("9C1_15"));
            }
            return;
        }
        if (r.txnCod.equals("PLOGIN")) {
            onLogin(r);
            return;
        }
        if (login == null) {
            Exchange.log("UD " + r.txnCod + " before login, closing");
            close();
            return;
        }
        switch (r.txnCod) {
        case "PREQRF":
            onRefData(r);
            break;
        case "3ROBSY":
            onSync(r);
            break;
        case "3ROBX1":
            onRetransmit(r);
            break;
        default:
            Exchange.log("UD " + login.user + ": " + r.txnCod + " not understood");
            send(reply(r, r.txnCod, new CommonData(0), Exchange.setting("refuseCode.unknown", 10000)));
        }
    }

    /** PLOGIN body (data/LoginData): u16 csId, u16 missId, u16 status, 2 device type, 8 password. */
    private void onLogin(Req r) throws IOException {
        ByteBuffer b = ByteBuffer.wrap(r.frame);
        int body = r.bodyOffset();
        int missId = b.getShort(body + 2) & 0xFFFF;
        byte[] pwd = new byte[8];
        System.arraycopy(r.frame, body + 8, pwd, 0, 8);
        Exchange.Login l = Exchange.udLogin(missId, pwd);
        if (l == null) {
            Exchange.log("UD login for missId " + missId + ": password is not the issued ticket, refused");
            send(reply(r, "PLOGIN", new CommonData(0), Exchange.setting("refuseCode.password", 2)));
            close();
            return;
        }
        login = l;
        LoginSuccessData lsd = new LoginSuccessData();
        byte[] ip = Exchange.padded(sock.getInetAddress().getHostAddress(), 24);
        System.arraycopy(ip, 0, lsd.getIpAddress(), 0, 24);
        send(reply(r, "PSUCCE", lsd, 1));
        Exchange.attach(this);
        Exchange.log("UD login " + l.user + ": PSUCCE (missId " + l.missId + ")");
        Thread hb = new Thread(this::heartbeats, "HB-" + l.user);
        hb.setDaemon(true);
        hb.start();
    }

    /** Reference data: the ZIP cut into pieces, n-1 x PDATRF and the last piece in PRESRF. */
    private void onRefData(Req r) throws IOException {
        List<BeNetData> pieces = Exchange.market.refPieces(Exchange.setting("refPieceSize", 128));
        for (int i = 0; i < pieces.size(); i++) {
            String txn = i == pieces.size() - 1 ? "PRESRF" : "PDATRF";
            send(reply(r, txn, pieces.get(i), 1));
        }
        Exchange.log("UD " + login.user + ": reference data sent in " + pieces.size() + " pieces");
    }

    /** 3ROBSY body (data/BcastSyncReqData): 5 member, 4-digit set, 'A', group, trade type. */
    private void onSync(Req r) throws IOException {
        int body = r.bodyOffset();
        String member = Exchange.text(r.frame, body, 5);
        String set = Exchange.text(r.frame, body + 5, 4);
        byte[] data = Exchange.market.syncData(member, set);
        send(reply(r, "3ROBSY", new CommonData(data), 1));
        Exchange.log("UD " + login.user + ": 3ROBSY set " + set + " -> last seq " + ByteBuffer.wrap(data).getInt(12));
    }

    /** 3ROBX1 body (data/BcastReXmitReqData): i32 from, i32 to, 5 member, 4-digit set, 3 bytes. */
    private void onRetransmit(Req r) throws IOException {
        ByteBuffer b = ByteBuffer.wrap(r.frame);
        int body = r.bodyOffset();
        int from = b.getInt(body);
        int to = b.getInt(body + 4);
        String member = Exchange.text(r.frame, body + 8, 5);
        String set = Exchange.text(r.frame, body + 13, 4);
        List<byte[]> entries = Exchange.market.streamEntries(member, set, from, to);
        // ack (data/BcastReXmitRespData): i32 from, u16 count, 5 member, 4 set, 'A'
        ByteBuffer ack = ByteBuffer.allocate(16);
        ack.putInt(from).putShort((short) entries.size()).put(Exchange.padded(member, 5))
           .put(Exchange.padded(set, 4)).put((byte) 'A');
        send(reply(r, "3ROBX1", new CommonData(ack.array()), 1));
        sendTrades(entries, Exchange.market.marketOfSet(set), member, true);
        Exchange.log("UD " + login.user + ": 3ROBX1 set " + set + " " + from + ".." + to + " -> " + entries.size()
                     + " trades resent");
    }

    /**
     * A reply echoing the request's headers (wstnId_connId_msgSeqNo is what the client matches).
     * BeNetMsg has no setter for the completion code, so it is written into the encoded frame
     * (ReqRspHdr.complCod, offset 44).
     */
    private byte[] reply(Req r, String txnCod, BeNetData data, int complCod) {
        BeNetMsg m = new BeNetMsg(txnCod, true, data, false);
        m.setEnvNo(Exchange.envNo);
        m.setMissId((short) (login == null ? r.missId : login.missId));
        m.setSetId(r.setId);
        m.setDwSltNo(r.dwSltNo);
        m.setWstnId(r.wstnId);
        m.setConnId(r.connId);
        m.setMsgSeqNo(r.msgSeqNo);
        m.setIsix((short) r.isix);
        m.setResubmitNo(r.resubmNo);
        m.setMkt(r.mkt);
        m.setPbu(r.pbu);
        m.setTrader(r.trader);
        byte[] f = bytes(m);
        ByteBuffer.wrap(f).putShort(44, (short) complCod);
        return f;
    }

    private byte[] management(String txnCod) {
        BeNetMsg m = new BeNetMsg(txnCod, false, new CommonData(0), false);
        m.setEnvNo(Exchange.envNo);
        if (login != null) {
            m.setMissId(login.missId);
        }
        return bytes(m);
    }

    private static byte[] bytes(BeNetMsg m) {
        org.apache.mina.common.ByteBuffer mb = m.getByteBuffer();
        byte[] f = new byte[mb.remaining()];
        mb.get(f);
        return f;
    }

    /**
     * Trade confirmations of one member's set as '7' broadcasts: ArchHdr, BrcastHdr (u32 source,
     * u32 broadcast seq, 4 market, 5 member, 3 filler, "999" when recovered), then the entries
     * (data/PrivStmMsgData: u16 length, 5 member, 4-digit set, 'A', i32 stream seq, 72-byte body),
     * at most 40 per message so a frame stays under 4096 bytes.
     */
    synchronized void sendTrades(List<byte[]> entries, String mkt, String member, boolean recovered) throws IOException {
        for (int i = 0; i < entries.size(); i += 40) {
            List<byte[]> part = entries.subList(i, Math.min(entries.size(), i + 40));
            int len = 20;
            for (byte[] e : part) {
                len += e.length;
            }
            ByteBuffer b = ByteBuffer.allocate(len);
            b.putInt(Exchange.setting("csId", 1));
            b.putInt((int) ++bcastSeqNo);
            b.put(Exchange.padded(mkt, 4));
            b.put(Exchange.padded(member, 5));
            b.put((recovered ? "999" : "   ").getBytes(StandardCharsets.US_ASCII));
            for (byte[] e : part) {
                b.put(e);
            }
            BeNetMsg m = new BeNetMsg("7ROBTC", false, new CommonData(b.array()), false);
            m.setEnvNo(Exchange.envNo);
            m.setMissId(login.missId);
            send(bytes(m));
        }
    }

    // ---------------------------------------------------------------- packages

    private void onPackage(byte[] f) throws IOException {
        if (login == null) {
            Exchange.log("UD package before login, closing");
            close();
            return;
        }
        ByteBuffer b = ByteBuffer.wrap(f);
        int total = b.getShort(0) & 0xFFFF;
        int pos = 5;
        while (pos + 20 <= total) {
            PkgReq p = new PkgReq();
            short raw = b.getShort(pos);
            int msgLen = raw & 0x7FFF;
            p.vs = raw < 0;
            b.position(pos + 2);
            p.archFlg = b.getShort();
            p.dwSltNo = b.getShort();
            p.reqId = b.getShort();
            p.setId = b.getShort();
            p.isix = b.getShort();
            p.wstnId = b.getShort();
            p.connId = b.getShort();
            p.msgSeqNo = b.getInt() & 0xFFFFFFFFL;
            if (p.vs) {
                p.vsPbu = b.getShort();
                p.vsUser = b.get();
                for (int i = 0; i < 5; i++) {
                    p.resubmNo = (p.resubmNo << 8) | (b.get() & 0xFF);
                }
            } else {
                b.get(p.msHdr);
                p.resubmNo = b.getLong();
            }
            p.payload = new byte[pos + msgLen - b.position()];
            b.get(p.payload);
            pos += msgLen;

            Market.Answer a = Exchange.market.request(login.user, p);
            send(packageReply(p, a.complCod, a.payload));
            if (a.trades != null) {
                Exchange.market.publish(a.trades);
            }
            if (p.reqId == 114) {
                Exchange.log("UD " + login.user + ": logged out (RID 114)");
            }
        }
    }

    /** u16 length, env ^ 0x80, u16 missId, then the echoed ShtArchHdr, response header, payload. */
    private byte[] packageReply(PkgReq p, int complCod, byte[] payload) {
        int msgLen = 20 + (p.vs ? 8 : 19) + payload.length;
        ByteBuffer b = ByteBuffer.allocate(5 + msgLen);
        b.putShort((short) (5 + msgLen));
        b.put((byte) (Exchange.envNo ^ 0x80));
        b.putShort(login.missId);
        b.putShort((short) (p.vs ? msgLen | 0x8000 : msgLen));
        b.putShort(p.archFlg).putShort(p.dwSltNo).putShort(p.reqId).putShort(p.setId).putShort(p.isix);
        b.putShort(p.wstnId).putShort(p.connId).putInt((int) p.msgSeqNo);
        if (p.vs) {
            b.putShort(p.vsPbu).put(p.vsUser).putShort((short) complCod).put(new byte[3]);
        } else {
            b.put(p.msHdr).putShort((short) complCod).put(new byte[6]);
        }
        b.put(payload);
        return b.array();
    }
}
