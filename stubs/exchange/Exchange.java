/*
 * Stand-in for the exchange's communication server (the real one cannot be had here). It is not
 * part of the program: it listens on 127.0.0.1 at the MD port (10005 + 100*envNo) and the UD port
 * (10006 + 100*envNo) and speaks the link as the client in sse.ngts.connector does.
 * Settings: exchange.properties, users.properties (user -> password) and
 * instruments.txt beside this file. Start with run.sh [envNo].
 */
package exchange;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.TreeSet;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Serves the MD and UD ports on loopback, one thread per connection, with a separate thread
 * accepting UD links. Each MD connection answers one telegram by filling in the request bytes.
 * Code 30 checks the user against users.properties and, on success, records a Login with a random
 * eight-digit ticket and a missId that cycles from 1 to 30000. Code 13 confirms a login whose
 * missId and ticket match, and any other code gets 14. UD links are checked through udLogin
 * against the same in-memory logins, and attach drops any older link of the same user.
 */
public class Exchange {
    static final String DIR = System.getProperty("exchange.dir", ".");

    static int envNo;
    static Properties settings = new Properties();
    static Properties users = new Properties();
    static Market market;

    /** One MD login: the ticket it issued and the ids it handed out. */
    static class Login {
        String user;
        byte[] ticket;
        short csId;
        short missId;
    }

    private static final Map<Short, Login> loginsByMissId = new HashMap<>();
    private static final List<UdLink> links = new ArrayList<>();
    private static short lastMissId = 0;
    private static final Random random = new Random();

    public static void main(String[] args) throws Exception {
        BasicConfigurator.configure();
        Logger.getRootLogger().setLevel(Level.WARN);
        envNo = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        load(settings, "exchange.properties");
        load(users, "users.properties");
        market = new Market(new File(DIR, "instruments.txt"));

        InetAddress lo = InetAddress.getByName("127.0.0.1");
        ServerSocket md = new ServerSocket(10005 + 100 * envNo, 50, lo);
        ServerSocket ud = new ServerSocket(10006 + 100 * envNo, 50, lo);
        log("listening on 127.0.0.1: MD " + md.getLocalPort() + ", UD " + ud.getLocalPort() + " (envNo " + envNo + ")");

        Thread udAcceptor = new Thread(() -> {
            while (true) {
                try {
                    Socket s = ud.accept();
                    UdLink link = new UdLink(s);
                    new Thread(link, "UD-" + s.getPort()).start();
                } catch (IOException e) {
                    log("UD accept failed: " + e);
                }
            }
        }, "UD-accept");
        udAcceptor.start();

        while (true) {
            Socket s = md.accept();
            new Thread(() -> serveMd(s), "MD-" + s.getPort()).start();
        }
    }

    static synchronized void log(String line) {
        System.out.println(new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + " " + line);
    }

    static void load(Properties p, String name) throws IOException {
        try (InputStream in = new FileInputStream(new File(DIR, name))) {
            p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
    }

    static int setting(String key, int def) {
        String v = settings.getProperty(key, "").trim();
        return v.isEmpty() ? def : Integer.parseInt(v);
    }

    static String text(byte[] b, int off, int len) {
        return new String(b, off, len, StandardCharsets.ISO_8859_1);
    }

    static String trimmed(byte[] b, int off, int len) {
        return text(b, off, len).replace('\0', ' ').trim();
    }

    // ---------------------------------------------------------------- MD (middleman)

    /**
     * One telegram in, one telegram out (md/Telegram, md/CmdMissData): 8-byte header, two 36-byte
     * security blocks, then the 104-byte CmdMissData from offset 80. The reply is the request with
     * its fields filled in.
     */
    private static void serveMd(Socket s) {
        try (Socket sock = s) {
            DataInputStream in = new DataInputStream(sock.getInputStream());
            int len = in.readUnsignedShort();
            byte[] t = new byte[len];
            ByteBuffer.wrap(t).putShort((short) len);
            in.readFully(t, 2, len - 2);
            byte[] reply = md(t);
            OutputStream out = sock.getOutputStream();
            out.write(reply);
            out.flush();
            // the client closes the connection once it has the reply
            sock.setSoTimeout(10000);
            while (in.read() >= 0) {
            }
        } catch (IOException e) {
            // connection gone
        }
    }

    static final int CMD = 80; // CmdMissData offset in a telegram

    private static byte[] md(byte[] t) {
        ByteBuffer b = ByteBuffer.wrap(t);
        int txnCod = b.getInt(4);
        if (txnCod == 30) {
            String user = trimmed(t, CMD + 12, 5) + trimmed(t, CMD + 17, 3) + trimmed(t, CMD + 20, 3);
            String pwd = trimmed(t, CMD + 56, 8);
            String known = users.getProperty(user);
            b.putInt(4, 1);
            if (known == null || !known.equals(pwd)) {
                b.putInt(CMD + 96, setting("refuseCode.password", 2));
                log("MD login " + user + ": wrong user or password, refused");
                return t;
            }
            Login l = newLogin(user);
            b.position(CMD);
            b.put(l.ticket);
            b.putShort(l.csId);
            b.putShort(l.missId);
            b.position(CMD + 24);
            b.put(padded("127.0.0.1", 24));
            b.put(l.ticket); // the cookie for a later reconnect
            b.position(CMD + 80);
            b.put(Market.today().getBytes(StandardCharsets.US_ASCII));
            b.putInt(setting("throttle", 500));
            b.putInt(setting("qSize", 100));
            b.putInt(1);
            log("MD login " + user + ": ticket issued, missId " + l.missId + ", date " + Market.today());
            return t;
        }
        if (txnCod == 13) {
            int missId = b.getShort(8 + 36) & 0xFFFF;
            byte[] ticket = new byte[8];
            System.arraycopy(t, CMD, ticket, 0, 8);
            Login l;
            synchronized (Exchange.class) {
                l = loginsByMissId.get((short) missId);
            }
            if (l == null || !java.util.Arrays.equals(l.ticket, ticket)) {
                b.putInt(4, 10); // CM_CONNECTION_MISMATCH
                log("MD confirm for missId " + missId + ": no such ticket");
                return t;
            }
            b.putInt(4, 1);
            b.putShort(CMD + 8, l.csId);
            b.putShort(CMD + 10, l.missId);
            b.putInt(CMD + 96, 1);
            log("MD confirm " + l.user + ": missId " + missId + " confirmed");
            return t;
        }
        b.putInt(4, 14); // CM_INVALID_REQUEST
        log("MD telegram " + txnCod + " not understood");
        return t;
    }

    private static synchronized Login newLogin(String user) {
        Login l = new Login();
        l.user = user;
        l.csId = (short) setting("csId", 1);
        lastMissId = (short) (lastMissId % 30000 + 1);
        l.missId = lastMissId;
        l.ticket = new byte[8];
        for (int i = 0; i < 8; i++) {
            l.ticket[i] = (byte) ('0' + random.nextInt(10));
        }
        loginsByMissId.put(l.missId, l);
        return l;
    }

    static byte[] padded(String s, int len) {
        byte[] b = new byte[len];
        byte[] src = s.getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(src, 0, b, 0, Math.min(len, src.length));
        return b;
    }

    // ---------------------------------------------------------------- UD bookkeeping

    /** The MD login whose ticket the UD login presents, or null. */
    static synchronized Login udLogin(int missId, byte[] password) {
        Login l = loginsByMissId.get((short) missId);
        if (l == null || !java.util.Arrays.equals(l.ticket, password)) {
            return null;
        }
        return l;
    }

    /** Registers a logged-in link; an older link of the same user is kicked off. */
    static void attach(UdLink link) {
        List<UdLink> old = new ArrayList<>();
        synchronized (links) {
            for (UdLink l : links) {
                if (l.login.user.equals(link.login.user)) {
                    old.add(l);
                }
            }
            links.removeAll(old);
            links.add(link);
        }
        for (UdLink l : old) {
            l.kickOff();
        }
    }

    static void detach(UdLink link) {
        synchronized (links) {
            links.remove(link);
        }
    }

    /** Links whose user belongs to the member (PBU). */
    static List<UdLink> linksOf(String pbu) {
        List<UdLink> res = new ArrayList<>();
        synchronized (links) {
            for (UdLink l : links) {
                if (l.login.user.startsWith(pbu)) {
                    res.add(l);
                }
            }
        }
        return res;
    }

    static synchronized boolean changePassword(String user, String oldPwd, String newPwd) throws IOException {
        if (!oldPwd.equals(users.getProperty(user))) {
            return false;
        }
        users.setProperty(user, newPwd);
        try (PrintWriter out = new PrintWriter(new File(DIR, "users.properties"), "ISO-8859-1")) {
            out.println("# Stand-in exchange: operator user name -> password (RID 115 rewrites this file)");
            for (String u : new TreeSet<>(users.stringPropertyNames())) {
                out.println(u + "=" + users.getProperty(u));
            }
        }
        return true;
    }
}
