/*
 * Tests settings and tool jobs of the running console: the environment number, the send-ahead
 * amount, system parameters with encrypted passwords, the trading PBU folder, the daily backup and
 * clean-up, the configuration file launch and the clock check. Before starting, it keeps the bytes
 * of each settings file and makes an RSA key pair with the JDK's keytool. It writes that pair
 * under ./security so the saved passwords can be decrypted with the site key. It also hooks a
 * log4j appender onto NTPTimeProcessor, because the clock check logs only at start-up. Dialogs are
 * reached through menus and popups, and their private fields are reached by reflection; results
 * are checked in files, Configuration and the database.
 */
package sse.ngts.val2legacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static sse.ngts.val2legacy.EzoesFixture.*;

import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import javax.crypto.Cipher;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTextPane;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import sse.ngts.val2legacy.configuration.Configuration;
import sse.ngts.val2legacy.data.bean.UserInfo;
import sse.ngts.val2legacy.security.SecurityMan;
import sse.ngts.val2legacy.service.DBMaintenanceService;
import sse.ngts.val2legacy.session.Operator;
import sse.ngts.val2legacy.ui.EzCfgDlg;
import sse.ngts.val2legacy.ui.EzTrdPbuDlg;
import sse.ngts.val2legacy.ui.EzTriAheadDlg;
import sse.ngts.val2legacy.ui.LogonDlg;
import sse.ngts.val2legacy.ui.MainOperationDlg;
import sse.ngts.val2legacy.ui.ParameterDlg;

/**
 * Settings and tools jobs of the console started as EZOES.main starts it, in
 * normal mode. The settings files it rewrites are put back afterwards.
 */
public class SettingsAndToolsTest {
    /**
     * These are the settings and key files the tests may rewrite; each one is saved before start
     * and put back afterwards.
     */
    private static final String INI = "ezoes.ini", SYS = "cfgA/SystemConfiguration.ini", PWD_FILE = "cfgA/security.dat";
    private static final String KEY = "security/private.key", CERT = "security/public.crt";
    /**
     * A null value marks a file that did not exist, so restoreSettings deletes it instead of
     * writing it.
     */
    private static final Map<String, byte[]> saved = new LinkedHashMap<String, byte[]>();
    /**
     * Log4j adds to this list from the program's threads while the tests read it, hence the
     * synchronized list.
     */
    private static final List<String> ntpLog = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Kept so the parameters test can decrypt with the private half of the pair.
     */
    private static PrivateKey siteKey;

    @BeforeClass
    public static void startConsole() throws Exception {
        for (String f : new String[] { INI, SYS, PWD_FILE, KEY, CERT }) {
            saved.put(f, new File(f).exists() ? Files.readAllBytes(Paths.get(f)) : null);
        }
        // A site's own key pair, made as the README says (keytool instead of openssl).
        File store = new File("site.p12");
        // A store left from an earlier run is removed, since keytool will not generate under an
        // alias the store already holds.
        store.delete();
        // The keytool is the one in the running JVM's java.home; waitFor blocks until the PKCS12
        // store is written.
        new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-keyalg", "RSA",
                "-keysize", "2048", "-alias", "site", "-dname", "CN=Site", "-keystore", store.getPath(), "-storepass", "site-pass")
                .inheritIO().start().waitFor();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            ks.load(in, "site-pass".toCharArray());
        }
        // Once loaded, the key pair exists only in memory.
        store.delete();
        siteKey = (PrivateKey) ks.getKey("site", "site-pass".toCharArray());
        // The private key goes out in its encoded form and the certificate in DER, both MIME
        // Base64, which breaks lines at 76 characters.
        Files.write(Paths.get(KEY), Base64.getMimeEncoder().encode(siteKey.getEncoded()));
        Files.write(Paths.get(CERT), Base64.getMimeEncoder().encode(ks.getCertificate("site").getEncoded()));
        // The clock check runs once right at start-up: listen before the program starts.
        Logger.getLogger("NTPTimeProcessor").addAppender(new AppenderSkeleton() {
            protected void append(LoggingEvent e) {
                // Only the rendered message is kept, so the tests can compare plain text.
                ntpLog.add(e.getRenderedMessage());
            }

            public void close() {
            }

            public boolean requiresLayout() {
                // Only raw messages are stored, so no layout is needed.
                return false;
            }
        });
        start();
    }

    @AfterClass
    public static void restoreSettings() throws Exception {
        for (Map.Entry<String, byte[]> e : saved.entrySet()) {
            // A file that did not exist before the tests is deleted, and any other file gets its
            // original bytes back.
            if (e.getValue() == null) {
                Files.deleteIfExists(Paths.get(e.getKey()));
            } else {
                Files.write(Paths.get(e.getKey()), e.getValue());
            }
        }
    }

    private static Object field(Object o, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, so a field declared in a
        // superclass raises NoSuchFieldException.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static void setText(Object dlg, String name, String text) throws Exception {
        JTextField f = (JTextField) field(dlg, name);
        // The text is changed on the event thread, as Swing requires.
        onEdt(() -> f.setText(text));
    }

    private static String read(String file) {
        // call turns the checked IOException into a value for use inside lambdas.
        return call(() -> new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
    }

    private static void awaitClosed(Window w) throws InterruptedException {
        await("dialog closed", 5000, () -> !w.isShowing());
    }

    @Test
    public void startShowsARowPerOperatorAndNoOnTestEnvironmentOpensEnvDialog() throws Exception {
        // The title ends with the configured environment number in brackets.
        assertTrue(start().getTitle().endsWith("(测试环境[" + Configuration.getInstance().getEnvNoStr() + "] )"));
        JTable t = operTable();
        assertEquals(2, t.getRowCount());
        // Columns 2 and 3 split each operator id, for example 12345000001 into 12345 and 000001.
        assertEquals(List.of("12345", "000001", "12346", "000002"),
                List.of(t.getValueAt(0, 2), t.getValueAt(0, 3), t.getValueAt(1, 2), t.getValueAt(1, 3)));
        assertEquals("停止", stateShown(1));

        // The start-up question again, as EZOES asks it, answered "No".
        new Thread(() -> MainOperationDlg.getInstance().envNoValidation()).start();
        answer("不是", JOptionPane.NO_OPTION);
        Window cfg = awaitWindow(w -> w instanceof EzCfgDlg);
        // The dialog opens filled in with the current environment number.
        assertEquals(Configuration.getInstance().getEnvNoStr(), ((JTextField) field(cfg, "jTextFieldEnvNo")).getText());
        click(cfg, "取消");
        awaitClosed(cfg);
    }

    @Test
    public void envNumberAndSendAheadAreSavedInIniAndRefusedWhenNotNumbers() throws Exception {
        String before = read(INI);
        menu("配置环境号");
        Window env = awaitWindow(w -> w instanceof EzCfgDlg);
        setText(env, "jTextFieldEnvNo", "x7");
        // The field refuses the non-digit input, so it stays empty, and pressing OK then gives the
        // message while ezoes.ini stays unchanged.
        assertEquals("", ((JTextField) field(env, "jTextFieldEnvNo")).getText());
        click(env, "确定");
        answer("环境号必须为正整数", JOptionPane.OK_OPTION);
        assertEquals(before, read(INI));
        setText(env, "jTextFieldEnvNo", "7");
        click(env, "确定");
        awaitClosed(env);
        // The number is saved with two digits: 7 becomes envNo = 07, and the title shows it at
        // once.
        assertTrue(read(INI).contains("envNo = 07"));
        assertTrue(start().getTitle().endsWith("(测试环境[07] )"));

        menu("配置提前发单");
        Window ahead = awaitWindow(w -> w instanceof EzTriAheadDlg);
        // The dialog starts with the current send-ahead value, 100.
        assertEquals("100", ((JTextField) field(ahead, "jTextFieldTriAhead")).getText());
        setText(ahead, "jTextFieldTriAhead", "");
        click(ahead, "确定");
        answer("提前量必须为正整数", JOptionPane.OK_OPTION);
        setText(ahead, "jTextFieldTriAhead", "50");
        click(ahead, "确定");
        awaitClosed(ahead);
        assertTrue(read(INI).contains("trial.ahead = 50"));
        // Configuration gives back the saved value without a restart.
        assertEquals(50, Configuration.getInstance().getTrialAhead());
    }

    @Test
    public void parametersSaveSettingsAndEncryptedPasswordsThatLogonDialogShows() throws Exception {
        popup(0, "系统参数维护");
        Window dlg = awaitWindow(w -> w instanceof ParameterDlg);
        String sys = read(SYS);
        setText(dlg, "maxConRetryField", "4x");
        click(dlg, "确定");
        // 4x is refused as a retry count before anything is written.
        answer("出错重连次数必须是数字", JOptionPane.OK_OPTION);
        setText(dlg, "maxConRetryField", "4");
        // oper2_ordwth is the request table of PBU 12346, so giving it to the first operator is
        // refused as a duplicate.
        setText(dlg, "jTextFieldReqTbl", "oper2_ordwth");
        click(dlg, "确定");
        answer("数据表与PBU12346重复", JOptionPane.OK_OPTION);
        assertEquals(sys, read(SYS));

        setText(dlg, "jTextFieldReqTbl", "ordwth");
        // A timeout still in its cell editor is checked as typed.
        JTable ips = (JTable) field(dlg, "ipTable");
        // The original timeout is kept so it can be put back into the model after the refusal.
        Object timeout = ips.getValueAt(0, 3);
        onEdt(() -> {
            ips.editCellAt(0, 3);
            ((JTextField) ips.getEditorComponent()).setText("0");
        });
        click(dlg, "确定");
        answer("连接超时秒数必须大于0", JOptionPane.OK_OPTION);
        assertEquals(sys, read(SYS));
        // Putting the old value back through the model makes the timeout valid again.
        onEdt(() -> ips.setValueAt(timeout, 0, 3));
        setText(dlg, "jTextFieldBEPwd", PWD[0]);
        setText(dlg, "jTextFieldDBPwd", DB_PWD);
        click(dlg, "确定");
        awaitClosed(dlg);
        // Splitting at [oper2] keeps only the text before that section, so WanRetry = 4 must
        // belong to the first operator's settings.
        assertTrue(read(SYS).split("\\[oper2\\]")[0].contains("WanRetry = 4"));
        List<String> plain = new ArrayList<String>();
        // The first line of security.dat holds three comma-separated encrypted values: the
        // operator id, the operator password and the database password.
        String[] encrypted = Files.readAllLines(Paths.get(PWD_FILE)).get(0).split(",");
        for (String s : encrypted) {
            plain.add(SecurityMan.getInstance().decrypt(s));
        }
        assertEquals(List.of("12345000001", PWD[0], DB_PWD), plain);
        // Encrypted for the site's own key pair in ./security, not for a key in the code.
        Cipher site = Cipher.getInstance("RSA");
        site.init(Cipher.DECRYPT_MODE, siteKey);
        assertEquals("12345000001", new String(site.doFinal(Base64.getDecoder().decode(encrypted[0]))));

        popup(0, "启动");
        Window logon = awaitWindow(w -> w instanceof LogonDlg);
        // The logon dialog is filled in with the passwords just saved.
        assertEquals(PWD[0], ((JTextField) field(logon, "jTextFieldOperPw")).getText());
        assertEquals(DB_PWD, ((JTextField) field(logon, "jTextFieldDBPw")).getText());
        click(logon, "取消");
        awaitClosed(logon);
    }

    @Test
    public void tradingPbuFolderIsSavedAndItsListedStoppedOperatorsChecked() throws Exception {
        // The two list files carry today's date in their names.
        Path dir = Files.createTempDirectory("trdpbu");
        String day = new SimpleDateFormat("yyyyMMdd").format(new Date());
        // The count of 2 matches its two lines: 12345 is configured, 99999 is not.
        Files.write(dir.resolve("trdpbu2oes" + day + "001.txt"), "PBUCounts=2\n12345\n99999\n".getBytes());
        // A count that does not match its lines: the whole file is skipped.
        Files.write(dir.resolve("trdpbu2oes" + day + "002.txt"), "PBUCounts=2\n12346\n".getBytes());
        menu("当日交易席位");
        Window dlg = awaitWindow(w -> w instanceof EzTrdPbuDlg);
        click(dlg, "浏览");
        // The chooser is looked for inside whichever window holds one.
        JFileChooser chooser = find(awaitWindow(w -> find(w, JFileChooser.class, c -> true) != null), JFileChooser.class, c -> true);
        onEdt(() -> {
            // The folder itself is selected, not a file within it.
            chooser.setSelectedFile(dir.toFile());
            chooser.approveSelection();
        });
        JTextPane pane = (JTextPane) field(dlg, "jTxtPneInfo");
        Supplier<String> info = () -> call(() -> pane.getDocument().getText(0, pane.getDocument().getLength()));
        await("lists read", 5000, () -> info.get().contains("共 2 个交易席位清单文件"));
        assertTrue(info.get(), info.get().contains("未导入该文件"));
        // 2 PBUs counted from the first file and 1 configured and stopped: 12345; 99999 is not
        // configured, and 12346 came only from the skipped file.
        assertTrue(info.get(), info.get().contains("共包含 2 个当日交易席位，其中当前EzOES配置且未启动的有 1 个"));

        click(dlg, "保存");
        // Saving puts the chosen folder into the system settings as TrdPbuListFileDir.
        await("saved", 5000, () -> read(SYS).contains("TrdPbuListFileDir = " + dir));
        click(dlg, "选中");
        JTable t = operTable();
        await("row checked", 5000, () -> Boolean.TRUE.equals(t.getValueAt(0, 1)));
        // Row 1 (12346) stays unchecked, because its list file was skipped.
        assertEquals(Boolean.FALSE, t.getValueAt(1, 1));
        click(dlg, "选中并启动");
        // answer returns the question text, which ends with the PBU to be started; NO leaves the
        // row stopped.
        assertTrue(answer("启动确认", JOptionPane.NO_OPTION).endsWith("\n12345"));
        awaitClosed(dlg);
        assertEquals("停止", stateShown(0));
    }

    @Test
    public void cleanUpBacksUpTheThreeTablesToArchiveAndEmptiesThem() throws Exception {
        UserInfo u = operator(0).getUserInfo();
        clean(0);
        insertOrder(0, 1, "20260101", "600000", "B", "10.00", "100", "ORD", null);
        insertOrder(0, 2, "20260101", "600000", "S", "10.50", "200", "ORD", null);
        try (Connection c = db(0)) {
            // Both confirm tables are filled directly over JDBC, so each has one row to back up.
            c.createStatement().executeUpdate("insert into " + u.getOrderConfirmTable()
                    + " (rec_num, date, status, owflag) values (1, '20260101', 'O', 'ORD')");
            c.createStatement().executeUpdate("insert into " + u.getTradeConfirmTable()
                    + " (gddm, bcrq, cjbh, bs) values ('A123456789', '20260101', 7, 'B')");
        }
        DBMaintenanceService service = new DBMaintenanceService();
        try {
            // With a wrong database password the call throws, and both request rows are still
            // present, so nothing was cleared.
            service.dailyBackupAndClear(List.of(operator(0)), "wrong");
            throw new AssertionError("backup with a wrong password");
        } catch (Exception expected) {
            assertEquals(2, rows(0, "select rec_num from " + u.getRequestTable()).size());
        }

        Configuration cfg = Configuration.getInstance();
        // Each backup file is named prefix + session id + _ + trade date + .txt.
        String suffix = operator(0).getSessionId() + "_" + tradeDate() + ".txt";
        List<Path> files = new ArrayList<Path>();
        for (String prefix : new String[] { cfg.getRequestTableBackupFilePrexfix(), cfg.getOrderConfirmTableBackupFilePrexfix(),
                cfg.getTraderConfirmTableBackupFilePrexfix() }) {
            files.add(Paths.get(prefix + suffix));
            // A backup is added to the day's file; start from none.
            Files.deleteIfExists(files.get(files.size() - 1));
        }
        service.dailyBackupAndClear(List.of(operator(0)), DB_PWD);
        // The trade confirm prefix places its backup under ./archive/ASHR.
        assertEquals(Paths.get("./archive/ASHR"), files.get(2).getParent());
        // Two request rows give two lines; each line begins with the row's first columns, such as
        // rec_num and date, or gddm.
        assertEquals(2, Files.readAllLines(files.get(0)).size());
        assertTrue(Files.readAllLines(files.get(1)).get(0).startsWith("1,20260101,"));
        assertTrue(Files.readAllLines(files.get(2)).get(0).startsWith("A123456789,"));
        for (String table : new String[] { u.getRequestTable(), u.getOrderConfirmTable(), u.getTradeConfirmTable() }) {
            // After the backup every table counts 0.
            assertEquals(table, "0", rows(0, "select count(*) from " + table).get(0).get(0));
        }

        // With no operators configured the form shows only a message, and 清理 says there is none.
        Field operators = LegacyEngine.class.getDeclaredField("operators");
        // The operators field is swapped for an empty array by reflection, and the finally block
        // restores the configured array whatever the test does.
        operators.setAccessible(true);
        Object configured = operators.get(LegacyEngine.getInstance());
        operators.set(LegacyEngine.getInstance(), new Operator[0]);
        try {
            menu("清理接口表数据");
            Window dlg = awaitWindow(w -> w instanceof Dialog && "数据库日初清理备份".equals(((Dialog) w).getTitle()));
            click(dlg, "清理");
            answer("没有配置交易员", JOptionPane.OK_OPTION);
            click(dlg, "关闭");
            awaitClosed(dlg);
        } finally {
            operators.set(LegacyEngine.getInstance(), configured);
        }
    }

    @Test
    public void showConfigurationFileLaunchesConfigProgramAndExits() throws Exception {
        // Closing the prompt is no consent: the program stays.
        menu("显示系统配置文件");
        answer("打开配置文件之前需先退出本程序", JOptionPane.CLOSED_OPTION);
        // The empty task on the event thread gives the closed prompt's handling a turn before
        // exits is checked.
        onEdt(() -> { });
        assertFalse(exits.contains(0));
        menu("显示系统配置文件");
        answer("打开配置文件之前需先退出本程序", JOptionPane.YES_OPTION);
        await("exit", 5000, () -> exits.contains(0));
        // EzOESCfg.exe (the stand-in) shows the share type's settings file in a window of its own.
        String shown = new File(SYS).getAbsolutePath();
        // A process is recognised by the absolute path of the settings file in its command line; a
        // missing command line counts as empty.
        await("configuration program", 10000, () -> ProcessHandle.allProcesses()
                .anyMatch(p -> p.info().commandLine().orElse("").contains(shown)));
        // Matching processes are destroyed so their window does not outlive the test.
        ProcessHandle.allProcesses().filter(p -> p.info().commandLine().orElse("").contains(shown)).forEach(ProcessHandle::destroy);
    }

    @Test
    public void clockCheckAsksExchangeHostAndSetsDateAndTimeThroughCmd() throws Exception {
        // Waits up to 15 s for the captured log to show the time command's output.
        await("NTP answer and cmd output", 15000, () -> ntpLog.stream().anyMatch(m -> m.startsWith("cmd stand-in: time")));
        Optional<String> newTime = ntpLog.stream().filter(m -> m.startsWith("NEW TIME: ")).findFirst();
        assertTrue(String.valueOf(ntpLog), newTime.isPresent());
        // After the prefix, the first space separates the date from the time.
        String[] dateTime = newTime.get().substring("NEW TIME: ".length()).split(" ");
        assertTrue(ntpLog.contains("cmd stand-in: date " + dateTime[0] + " not applied, the clock is left as it is"));
        // The time is given to "time" to the hundredth of a second.
        String hundredths = dateTime[1].substring(0, dateTime[1].length() - 1);
        assertTrue(ntpLog.contains("cmd stand-in: time " + hundredths + " not applied, the clock is left as it is"));
        // No captured message may report a time-out from the exchange host.
        assertFalse(ntpLog.stream().anyMatch(m -> m.contains("timed out")));
    }
}
