/*
 * Drives the console in monitor mode through three files: each command is written with a Time
 * stamp, and its answer is recognised when the result file's Agent value equals that stamp, after
 * which its Code is read. Operator states are polled from the status file as the Status line that
 * follows this operator's line. The leftover files are deleted before the console starts, so an
 * old answer or status cannot satisfy a wait. One test walks LOGIN, LOGOUT and STOP through Status
 * 1, 3, 1 and an exit; the other expects refusal codes 2 to 5 and no answer to a command stamped
 * too long ago.
 */
package sse.ngts.val2legacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static sse.ngts.val2legacy.EzoesFixture.*;

import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

import sse.ngts.val2legacy.security.SecurityMan;

/**
 * Monitor mode: the console started as "EZOES -M" takes LOGIN / LOGOUT / STOP from
 * ./monitor/ASHR_cmd.txt, answers in ASHR_cmd_res.txt and keeps ASHR_status.txt up to date.
 */
public class MonitorModeTest {
    private static final File CMD = new File("monitor/ASHR_cmd.txt"), RES = new File("monitor/ASHR_cmd_res.txt"),
            STATUS = new File("monitor/ASHR_status.txt");
    private static final String OPER = "12345000001";

    @BeforeClass
    public static void startInMonitorMode() throws Exception {
        CMD.delete();
        RES.delete();
        STATUS.delete();
        start("-M");
        clean(0);
    }

    /** Writes a command stamped ageMillis ago and returns its stamp. */
    private static String command(long ageMillis, String... lines) throws Exception {
        // Backdating the stamp lets a test build late or stale commands: with ageMillis 11000 the
        // Time line reads 11 s before now.
        String time = new SimpleDateFormat("yyyyMMdd HH:mm:ss,SSS").format(new Date(System.currentTimeMillis() - ageMillis));
        // The Time line goes last, and each call replaces the whole command file.
        Files.write(CMD.toPath(), (String.join("\n", lines) + "\nTime=" + time + "\n").getBytes(StandardCharsets.UTF_8));
        return time;
    }

    private static Properties load(File f) throws Exception {
        Properties p = new Properties();
        // A missing file gives empty Properties, so getProperty returns null and a wait keeps
        // polling instead of failing.
        if (f.exists()) {
            // The bytes are decoded as UTF-8 first, because Properties.load on an InputStream
            // would read them as ISO-8859-1.
            p.load(new StringReader(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)));
        }
        return p;
    }

    /** Waits for the result of the command stamped time and returns its code. */
    private static String result(String time) throws Exception {
        // Matching Agent against this command's own stamp keeps the previous command's Code from
        // being taken for this one.
        await("result of " + time, 30000, () -> time.equals(call(() -> load(RES)).getProperty("Agent")));
        return load(RES).getProperty("Code");
    }

    /** The Status of the operator in the status file once it shows it. */
    private static void awaitStatus(int state) throws Exception {
        await("status " + state, 30000, () -> {
            try {
                String s = new String(Files.readAllBytes(STATUS.toPath()), StandardCharsets.UTF_8);
                // The operator line and the Status line must be adjacent, so a Status written for
                // another operator cannot match; a missing or half-written file only means not
                // yet.
                return s.contains("Operator = " + OPER + System.lineSeparator() + "Status = " + state + System.lineSeparator());
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void loginLogoutAndStopCommandsAreCarriedOutAndAnswered() throws Exception {
        awaitStatus(1);
        assertTrue(load(STATUS).getProperty("StartMode").equals("2"));
        SecurityMan sm = SecurityMan.getInstance();
        // Both passwords go in encrypted with SecurityMan, and a successful login answers Code 0.
        assertEquals("0", result(command(0, "Command=LOGIN", "OPT=" + OPER, "PWD=" + sm.encrypt(PWD[0]), "PWD2=" + sm.encrypt(DB_PWD))));
        awaitStatus(3);
        assertEquals("运行", stateShown(0));

        assertEquals("0", result(command(0, "Command=LOGOUT", "OPT=" + OPER)));
        awaitStatus(1);

        assertEquals("0", result(command(0, "Command=STOP")));
        await("exit", 5000, () -> exits.contains(0));
    }

    @Test
    public void commandsOutOfTimeOrderUnknownOrForUnknownOperatorsAreRefused() throws Exception {
        // RESTART is not a known command, so it is answered 2; an unknown operator gives 4 for
        // LOGIN and 5 for LOGOUT.
        assertEquals("2", result(command(0, "Command=RESTART")));
        assertEquals("4", result(command(0, "Command=LOGIN", "OPT=99999000009")));
        assertEquals("5", result(command(0, "Command=LOGOUT", "OPT=99999000009")));
        // Earlier than the last command taken: refused; older than 10 s: not looked at.
        assertEquals("3", result(command(3000, "Command=LOGOUT", "OPT=" + OPER)));
        String stale = command(11000, "Command=LOGIN", "OPT=" + OPER);
        Thread.sleep(3000);
        // Three seconds later Agent still differs from the stale stamp, so no answer was written,
        // and the row still shows 停止, so the login was not done.
        assertFalse(stale.equals(load(RES).getProperty("Agent")));
        assertEquals("停止", stateShown(0));
    }
}
