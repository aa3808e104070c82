/*
 * Stand-in for the exchange's trading host behind the communication server: reference data from
 * instruments.txt, the trading schedule from exchange.properties, an order book per instrument and
 * the private trade-confirmation streams per member and set. Order payloads are read and answered
 * with the program's own Values layouts (values/*.xml named by MainMap.xml, parsed by its
 * ValuesParser and encoded by its Values*Field classes). Nothing is kept across a restart.
 */
package exchange;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import sse.ngts.connector.cs.VMSTimeConverter;
import sse.ngts.connector.cs.ud.BeNetData;
import sse.ngts.connector.cs.ud.BeNetZippedRefPiece;
import sse.ngts.val2legacy.data.mapping.MainMapElement;
import sse.ngts.val2legacy.data.mapping.ValuesBinaryField;
import sse.ngts.val2legacy.data.mapping.ValuesField;
import sse.ngts.val2legacy.data.mapping.ValuesNumericField;
import sse.ngts.val2legacy.data.mapping.ValuesStringField;
import sse.ngts.val2legacy.data.mapping.ValuesTable;
import sse.ngts.val2legacy.data.parser.MainMapParser;
import sse.ngts.val2legacy.data.parser.ValuesParser;

public class Market {
    private static final String XML_DIR = "sse/ngts/val2legacy/data/xml/";
    static final int RESUBMITTED = 11270;

    /** What goes back for one packaged request, and the trades it made. */
    static class Answer {
        int complCod;
        byte[] payload = new byte[0];
        List<byte[][]> trades; // {member, market, entry}
    }

    static class Order {
        String user, pbu, reff, acc, owflag, set, mkt;
        char side;
        BigDecimal price;
        long ordNo, qty, open, executed, cancelled;
        int ordTime, isix;
        long recNum;
        boolean market;
    }

    /** The first answer to a (user, rec_num): what a resubmission (11270) reports. */
    private static class Submission {
        int complCod;
        Map<String, String> answer;
        boolean marketOrder;
    }

    private final File instrumentFile;
    private final Map<String, MainMapElement> mainMap;
    private final Map<String, ValuesTable> layouts = new HashMap<>();
    private final List<Order> book = new ArrayList<>();
    private final Map<String, Order> ordersByRec = new HashMap<>();
    private final Map<String, Submission> submissions = new HashMap<>();
    private final Map<String, List<byte[]>> streams = new HashMap<>();
    private final Map<String, Integer> lastTrdNo = new HashMap<>();
    /** Times of the requests each user had taken in the last second, for the throttle. */
    private final Map<String, ArrayDeque<Long>> taken = new HashMap<>();
    private long lastOrdNo;

    Market(File instrumentFile) {
        this.instrumentFile = instrumentFile;
        mainMap = new MainMapParser().parse(ClassLoader.getSystemResource(XML_DIR + "MainMap.xml")).getMap();
        lastOrdNo = Long.parseLong(today()) * 100000L;
    }

    static String today() {
        return new SimpleDateFormat("yyyyMMdd").format(new Date());
    }

    /** Time of day as HHmmss plus hundredths, as the trade stream carries it. */
    private static int timeOfDay() {
        Calendar c = Calendar.getInstance();
        return c.get(Calendar.HOUR_OF_DAY) * 1000000 + c.get(Calendar.MINUTE) * 10000 + c.get(Calendar.SECOND) * 100
               + c.get(Calendar.MILLISECOND) / 10;
    }

    // ---------------------------------------------------------------- reference data

    /** Rows of instruments.txt: I isix instId mkt set, or N newId bizTyp oldId buyCod. */
    private List<String[]> instruments() throws IOException {
        List<String[]> rows = new ArrayList<>();
        try (BufferedReader r = new BufferedReader(new FileReader(instrumentFile))) {
            String line;
            while ((line = r.readLine()) != null) {
                line = line.trim();
                if (!line.isEmpty() && !line.startsWith("#")) {
                    rows.add(line.split("\\s+"));
                }
            }
        }
        return rows;
    }

    String marketOfSet(String set) throws IOException {
        for (String[] row : instruments()) {
            if (row[0].equals("I") && row[4].equals(set)) {
                return row[3];
            }
        }
        return "    ";
    }

    private String[] instrument(int setId, int isix) throws IOException {
        for (String[] row : instruments()) {
            if (row[0].equals("I") && Integer.parseInt(row[4]) == setId && Integer.parseInt(row[1]) == isix) {
                return row;
            }
        }
        return null;
    }

    /**
     * The records (tag 51 + isix, instId, market, set; tag 50 + newId, bizTyp, oldId, buyCod) as the
     * first entry of a ZIP, cut into pieces of pieceSize bytes.
     */
    List<BeNetData> refPieces(int pieceSize) throws IOException {
        ByteArrayOutputStream records = new ByteArrayOutputStream();
        for (String[] row : instruments()) {
            records.write(row[0].equals("I") ? 51 : 50);
            for (int i = 1; i < row.length; i++) {
                records.write(row[i].getBytes(StandardCharsets.US_ASCII));
            }
        }
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(zip)) {
            z.putNextEntry(new ZipEntry("ref" + today() + ".dat"));
            z.write(records.toByteArray());
            z.closeEntry();
        }
        byte[] all = zip.toByteArray();
        int count = (all.length + pieceSize - 1) / pieceSize;
        List<BeNetData> pieces = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            byte[] piece = new byte[Math.min(pieceSize, all.length - i * pieceSize)];
            System.arraycopy(all, i * pieceSize, piece, 0, piece.length);
            pieces.add(new BeNetZippedRefPiece(i, count, piece));
        }
        return pieces;
    }

    // ---------------------------------------------------------------- trade streams

    /**
     * 3ROBSY answer (data/BcastSyncRespData): the stream header with the last sequence number
     * sent, followed by that trade's body when there is one.
     */
    synchronized byte[] syncData(String member, String set) {
        List<byte[]> s = streams.get(member + "/" + set);
        if (s == null || s.isEmpty()) {
            ByteBuffer b = ByteBuffer.allocate(16);
            b.putShort((short) 0).put(Exchange.padded(member, 5)).put(Exchange.padded(set, 4)).put((byte) 'A').putInt(0);
            return b.array();
        }
        return s.get(s.size() - 1).clone();
    }

    synchronized List<byte[]> streamEntries(String member, String set, int from, int to) {
        List<byte[]> res = new ArrayList<>();
        List<byte[]> s = streams.get(member + "/" + set);
        for (int seq = Math.max(1, from); s != null && seq <= Math.min(to, s.size()); seq++) {
            res.add(s.get(seq - 1));
        }
        return res;
    }

    /** Sends each trade to the links of its member that are logged in now. */
    void publish(List<byte[][]> trades) throws IOException {
        for (byte[][] t : trades) {
            String member = new String(t[0], StandardCharsets.US_ASCII);
            for (UdLink link : Exchange.linksOf(member)) {
                List<byte[]> one = new ArrayList<>();
                one.add(t[2]);
                link.sendTrades(one, new String(t[1], StandardCharsets.US_ASCII), member, false);
            }
        }
    }

    /**
     * One entry of a member's stream (data/PrivStmMsgData with a data/PrivStmMsgTcShtData body):
     * price and amount in thousandths, times as HHmmss plus hundredths.
     */
    private byte[][] trade(Order o, Order other, long qty, BigDecimal price, int trdNo, int now) {
        String key = o.pbu + "/" + o.set;
        List<byte[]> s = streams.computeIfAbsent(key, k -> new ArrayList<>());
        ByteBuffer b = ByteBuffer.allocate(16 + 72);
        b.putShort((short) 72).put(Exchange.padded(o.pbu, 5)).put(Exchange.padded(o.set, 4)).put((byte) 'A');
        b.putInt(s.size() + 1);
        b.putInt(trdNo).putInt(now).putInt((int) qty).putInt((int) o.ordNo).putInt(o.ordTime).putInt((int) o.recNum);
        b.putLong(price.movePointRight(3).longValue());
        b.putLong(price.multiply(BigDecimal.valueOf(qty)).movePointRight(3).longValue());
        b.putShort((short) 0).put((byte) o.side).put((byte) ' ').putShort((short) o.isix);
        b.put((byte) ' ').put((byte) (o.acc.isEmpty() ? ' ' : o.acc.charAt(0)));
        b.putInt(o.acc.length() > 1 ? Integer.parseInt(o.acc.substring(1)) : 0);
        b.put(Exchange.padded(o.pbu, 5)).put(Exchange.padded(other.pbu, 5)).put(Exchange.padded(o.reff, 10));
        s.add(b.array());
        return new byte[][] { o.pbu.getBytes(StandardCharsets.US_ASCII), o.mkt.getBytes(StandardCharsets.US_ASCII),
                              b.array() };
    }

    // ---------------------------------------------------------------- packaged requests

    synchronized Answer request(String user, UdLink.PkgReq p) throws IOException {
        Answer a = new Answer();
        switch (p.reqId) {
        case 114: // logout
            a.complCod = 1;
            return a;
        case 115: // change password: 8 old, 8 new, session id
            String oldPwd = Exchange.trimmed(p.payload, 0, 8);
            String newPwd = Exchange.trimmed(p.payload, 8, 8);
            boolean ok = Exchange.changePassword(user, oldPwd, newPwd);
            a.complCod = ok ? 1 : Exchange.setting("refuseCode.password", 10004);
            Exchange.log("UD " + user + ": password change " + (ok ? "done" : "refused, old password wrong"));
            return a;
        case 341:
            return gts(p);
        case 106:
        case 338:
        case 108:
            return order(user, p);
        default:
            a.complCod = Exchange.setting("refuseCode.unknown", 10000);
            Exchange.log("UD " + user + ": RID " + p.reqId + " not offered, refused with " + a.complCod);
            return a;
        }
    }

    /**
     * Trading schedule (read by session/Requester.GTSRespParser): i64 tim1 echoed, i64 receive and
     * i64 send time as VMS time, i32 last update, 2 trade type, i16 N, N x (i32 begin, i32 end) in
     * ms since midnight, then the message text. Phases and message come from exchange.properties,
     * re-read on every inquiry; its modification time is the last update.
     */
    private Answer gts(UdLink.PkgReq p) throws IOException {
        long received = VMSTimeConverter.ConvertToVMSTimeStamp(Calendar.getInstance());
        Map<String, String> req = decode(layout(requestEntry("341").getValuesReqFileName()), p.payload);
        File f = new File(Exchange.DIR, "exchange.properties");
        Properties s = new Properties();
        Exchange.load(s, f.getName());
        String phases = s.getProperty("gtsPhases", "").trim();
        if (phases.isEmpty()) {
            phases = "00:00:01-23:59:59";
        }
        String[] list = phases.split(",");
        byte[] msg = s.getProperty("gtsMessage", "").getBytes();
        ByteBuffer b = ByteBuffer.allocate(8 * 3 + 4 + 2 + 2 + 8 * list.length + msg.length);
        b.putLong(Long.parseLong(req.get("tim1").trim()));
        b.putLong(received);
        b.putLong(VMSTimeConverter.ConvertToVMSTimeStamp(Calendar.getInstance()));
        b.putInt((int) (f.lastModified() / 1000));
        b.put("  ".getBytes(StandardCharsets.US_ASCII));
        b.putShort((short) list.length);
        for (String ph : list) {
            String[] be = ph.trim().split("-");
            b.putInt(millis(be[0])).putInt(millis(be[1]));
        }
        b.put(msg);
        Answer a = new Answer();
        a.complCod = 1;
        a.payload = b.array();
        return a;
    }

    private static int millis(String hhmmss) {
        String[] t = hhmmss.trim().split(":");
        return ((Integer.parseInt(t[0]) * 60 + Integer.parseInt(t[1])) * 60 + Integer.parseInt(t[2])) * 1000;
    }

    /**
     * New orders (106, 338) and cancels (108); a repeated (user, rec_num) gets 11270. Beyond the
     * throttle handed out at the MD login (requests a second per user) a request is refused as
     * busy and not taken, so it can be sent again.
     */
    private Answer order(String user, UdLink.PkgReq p) throws IOException {
        String rid = String.valueOf(p.reqId);
        MainMapElement mme = requestEntry(rid);
        Map<String, String> req = decode(layout(mme.getValuesReqFileName()), p.payload);
        String recKey = user + "/" + p.resubmNo;
        Answer a = new Answer();
        long now = System.currentTimeMillis();
        ArrayDeque<Long> last = taken.computeIfAbsent(user, k -> new ArrayDeque<>());
        while (!last.isEmpty() && now - last.peekFirst() >= 1000) {
            last.pollFirst();
        }
        if (last.size() >= Exchange.setting("throttle", 500)) {
            a.complCod = Exchange.setting("refuseCode.busy", 10008);
            Exchange.log("UD " + user + ": RID " + rid + " rec_num " + p.resubmNo + " over the throttle, refused with "
                         + a.complCod);
            return a;
        }
        last.addLast(now);
        Submission done = submissions.get(recKey);
        if (done != null) {
            Map<String, String> resub = new HashMap<>(done.answer);
            resub.put("orgComplCod", done.complCod == 1 ? "01" : String.valueOf(done.complCod));
            if (done.marketOrder && done.complCod == 1) {
                resub.put("ordrCnclQty", "-" + done.answer.get("ordrExeQty"));
            }
            a.complCod = RESUBMITTED;
            a.payload = encode(layout(mainMap.get("R.ORD").getValuesRespFileName()), resub);
            Exchange.log("UD " + user + ": RID " + rid + " rec_num " + p.resubmNo + " already submitted, 11270");
            return a;
        }
        Map<String, String> answer = new HashMap<>();
        Submission sub = new Submission();
        if (p.reqId == 108) {
            a.complCod = cancel(user, req, answer);
        } else {
            Order o = newOrder(user, p, req);
            a.trades = match(o);
            a.complCod = 1;
            sub.marketOrder = o.market;
            answer.put("ordrNo", String.valueOf(o.ordNo));
            answer.put("ordrExeQty", String.valueOf(o.executed));
            answer.put("ordrBkQty", String.valueOf(o.open));
            answer.put("ordrCnclQty", String.valueOf(o.cancelled));
            answer.put("ordrExePrc", o.price.toPlainString());
            Exchange.log("UD " + user + ": RID " + rid + " rec_num " + o.recNum + " " + o.side + " " + o.qty + " x "
                         + req.get("stock").trim() + " @ " + o.price.toPlainString() + " -> ordrNo " + o.ordNo
                         + ", executed " + o.executed + ", booked " + o.open + ", cancelled " + o.cancelled);
        }
        sub.complCod = a.complCod;
        sub.answer = answer;
        submissions.put(recKey, sub);
        if (a.complCod == 1) {
            a.payload = encode(layout(mme.getValuesRespFileName()), answer);
        }
        return a;
    }

    private Order newOrder(String user, UdLink.PkgReq p, Map<String, String> req) throws IOException {
        Order o = new Order();
        o.user = user;
        o.pbu = user.substring(0, 5);
        o.reff = req.get("reff").trim();
        o.acc = req.get("acc").trim();
        o.owflag = req.get("owflag").trim();
        o.side = req.get("bs").trim().equals("S") ? 'S' : 'B';
        o.price = new BigDecimal(req.get("price").trim());
        o.qty = new BigDecimal(req.get("qty").trim()).longValue();
        o.open = o.qty;
        o.market = o.owflag.startsWith("M") || o.owflag.startsWith("N") || o.owflag.startsWith("B")
                   || o.owflag.startsWith("C");
        o.recNum = p.resubmNo;
        o.isix = p.isix & 0xFFFF;
        o.set = String.format("%04d", p.setId & 0xFFFF);
        String[] instr = instrument(p.setId & 0xFFFF, o.isix);
        o.mkt = instr == null ? "    " : instr[3];
        o.ordNo = ++lastOrdNo;
        o.ordTime = timeOfDay();
        ordersByRec.put(user + "/" + o.recNum, o);
        return o;
    }

    /**
     * Crosses o with the resting orders of the other side on the same instrument (best price,
     * then oldest first) at the resting price. A market order (owflag M) takes any price and has
     * its rest cancelled; market-to-limit (N, B, C) keeps its rest at the last traded price, or is
     * cancelled when nothing traded; a limit order keeps its rest on the book.
     */
    private List<byte[][]> match(Order o) {
        List<Order> other = new ArrayList<>();
        for (Order r : book) {
            if (r.side != o.side && r.set.equals(o.set) && r.isix == o.isix && r.open > 0
                && (o.market || (o.side == 'B' ? r.price.compareTo(o.price) <= 0 : r.price.compareTo(o.price) >= 0))) {
                other.add(r);
            }
        }
        Comparator<Order> byPrice = Comparator.comparing(r -> r.price);
        other.sort((o.side == 'B' ? byPrice : byPrice.reversed()).thenComparingLong(r -> r.ordNo));
        List<byte[][]> trades = new ArrayList<>();
        BigDecimal last = null;
        for (Order r : other) {
            if (o.open == 0) {
                break;
            }
            long qty = Math.min(o.open, r.open);
            int trdNo = lastTrdNo.merge(o.set, 1, Integer::sum);
            int now = timeOfDay();
            o.open -= qty;
            o.executed += qty;
            r.open -= qty;
            r.executed += qty;
            last = r.price;
            trades.add(trade(o, r, qty, r.price, trdNo, now));
            trades.add(trade(r, o, qty, r.price, trdNo, now));
            Exchange.log("trade " + trdNo + " set " + o.set + ": " + qty + " @ " + r.price.toPlainString() + " between ordrNo "
                         + o.ordNo + " (" + o.user + ") and " + r.ordNo + " (" + r.user + ")");
        }
        if (o.market && (o.owflag.startsWith("M") || last == null)) {
            o.cancelled = o.open;
            o.open = 0;
        } else if (o.market) {
            o.price = last;
        }
        if (o.open > 0) {
            book.add(o);
        }
        book.removeIf(r -> r.open == 0);
        return trades;
    }

    /** Cancels the open rest of the user's order whose rec_num is ordrec. */
    private int cancel(String user, Map<String, String> req, Map<String, String> answer) {
        long ordrec = new BigDecimal(req.get("ordrec").trim()).longValue();
        Order o = ordersByRec.get(user + "/" + ordrec);
        if (o == null || o.open == 0) {
            int code = Exchange.setting("refuseCode.cancel", 12008);
            Exchange.log("UD " + user + ": cancel of rec_num " + ordrec + " refused with " + code
                         + (o == null ? " (no such order)" : " (nothing open)"));
            return code;
        }
        o.cancelled += o.open;
        long qty = o.open;
        o.open = 0;
        book.remove(o);
        answer.put("ordrNo", String.valueOf(o.ordNo));
        answer.put("ordrExeQty", String.valueOf(o.executed));
        answer.put("ordrBkQty", "0");
        answer.put("ordrCnclQty", String.valueOf(qty));
        answer.put("ordrExePrc", o.price.toPlainString());
        Exchange.log("UD " + user + ": cancel of rec_num " + ordrec + " (ordrNo " + o.ordNo + "): " + qty + " cancelled");
        return 1;
    }

    // ---------------------------------------------------------------- Values layouts

    /** The MainMap entry of a RID that names a request layout. */
    private MainMapElement requestEntry(String rid) {
        for (MainMapElement e : mainMap.values()) {
            if (rid.equals(e.getRID()) && e.getValuesReqFileName() != null && !e.getValuesReqFileName().isEmpty()) {
                return e;
            }
        }
        throw new IllegalStateException("MainMap.xml names no request layout for RID " + rid);
    }

    private ValuesTable layout(String file) {
        return layouts.computeIfAbsent(file,
                                       f -> new ValuesParser().parse(ClassLoader.getSystemResource(XML_DIR + "values/" + f)));
    }

    /** Field values of a payload, read as FieldMapping reads a response (numbers with their point). */
    private static Map<String, String> decode(ValuesTable t, byte[] data) {
        Map<String, String> map = new HashMap<>();
        int pos = 0;
        for (ValuesField f : t.getFieldList()) {
            int len = f.getFieldLength();
            if (pos + len > data.length) {
                break;
            }
            if (f.getFieldType() == ValuesField.FIELD_TYPE_BINARY) {
                map.put(f.getName(), ((ValuesBinaryField) f).getValue(data, pos));
            } else if (f.getFieldType() == ValuesField.FIELD_TYPE_NUMERIC) {
                BigDecimal v = new BigDecimal(new String(data, pos, len).trim());
                map.put(f.getName(), v.movePointLeft(((ValuesNumericField) f).getDecimals()).toPlainString());
            } else {
                map.put(f.getName(), new String(data, pos, len));
            }
            pos += len;
        }
        return map;
    }

    /** A payload in the layout, each field written by its own Values*Field class. */
    private static byte[] encode(ValuesTable t, Map<String, String> values) {
        ByteBuffer b = ByteBuffer.allocate(t.getFixedSectionLength());
        for (ValuesField f : t.getFieldList()) {
            String v = values.get(f.getName());
            if (f.getFieldType() == ValuesField.FIELD_TYPE_BINARY) {
                b.put(((ValuesBinaryField) f).getFieldArray(v));
            } else if (f.getFieldType() == ValuesField.FIELD_TYPE_NUMERIC) {
                b.put(((ValuesNumericField) f).getFieldString(v).getBytes());
            } else {
                b.put(((ValuesStringField) f).getFieldString(v).getBytes());
            }
        }
        return b.array();
    }
}
