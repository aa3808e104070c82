/*
 * Holds the process-wide settings as one lazily created instance: field defaults, overridden by
 * ezoes.ini when that file exists. The constructor runs load, logs the values, normalizes the
 * share type and ties the session-reader and SQL update intervals to the response-related
 * interval. An I/O or value error at startup shows an alert and exits. updatePhaseStartAndEnd
 * takes each GTS response map, estimates the host clock offset from four timestamps, and swaps in
 * new phase arrays when the response's update stamp changes. setEnvNo and setTrialAhead validate a
 * value and rewrite it into the [EZOES] section of ezoes.ini.
 */
package sse.ngts.val2legacy.configuration;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

import sse.ngts.connector.cs.VMSTimeConverter;
import sse.ngts.val2legacy.EZOES;
import sse.ngts.val2legacy.ScheduleUtils;
import sse.ngts.val2legacy.exception.ConfigurationException;
import sse.ngts.val2legacy.ui.UIUtil;

/**
 * Most duration fields hold seconds (or minutes for NTP) as read from the file, and their getters
 * multiply to milliseconds. Callers should use the getters rather than expect the raw unit.
 */
public class Configuration
        implements
        BusinessConstant,
        TechConstant {
    private static Logger log = Logger.getLogger("Configuration");
    private final static String config = "ezoes.ini";
    /**
     * Created on first getInstance call and never replaced afterwards, so every caller shares the
     * same loaded values and the same phase arrays.
     */
    private static Configuration instance = null;
    private Properties prop = null;
    // share type
    private String sharetype = System.getProperty("shareType", "ASHR");

   private int dbOrdFetchUnit = 100;              //每次批量读取的记录数
    private int sesReaderInterval = 50;

    /**
     * Chosen from the raw property: only BSHR (ignoring case) selects cfgB, anything else cfgA.
     */
    private String sysconf = sharetype.equalsIgnoreCase("BSHR") ? "./cfgB/SystemConfiguration.ini" : "./cfgA/SystemConfiguration.ini";
    private String pwdconf = sharetype.equalsIgnoreCase("BSHR") ? "./cfgB/security.dat" : "./cfgA/security.dat";
    private String logs = "./logs/";
    /**
     * Phase start and end times encoded as HHMMSSmmm integers by getTime, one entry per trading
     * phase in response order. They stay null until the first successful updatePhaseStartAndEnd.
     */
    private int[] phasestart = null;
    /**
     * Same phases as milliseconds since midnight. Start entries are already moved earlier by
     * trialAhead; end entries are not.
     */
    private int[] phasestartMillis;
    private int[] phaseend = null;
    private int[] phaseendMillis;
    /**
     * Display copies of the phase times: starts are encoded without the trialAhead shift, so a
     * phase beginning at 09:30:00.000 shows 93000000 here.
     */
    private int[] phaseStartUI = null;
    private int[] phaseEndUI = null;
    /**
     * dateLstUpdDat of the schedule last applied. An equal stamp in a later response means the
     * phase arrays are already current; the empty string forces the next response to be applied.
     */
    private String phaseTimestamp = "";
    private String timeSyncInd = "N";       //是否已经校正时钟
    // 时间校正偏差(ms)
    private long timeGap = 0;
  private static final int TRIAL_AHEAD_MAX = 100; //配置项 trial.ahead 可配置值上限

    private static final int ENVNO_MAX = 99; //配置项 envNo 可配置值上限
    private int trialAhead = TRIAL_AHEAD_MAX; //配置项 trial.ahead 默认值（交易阶段开始前的提前时间(ms)）
    private long t1NanoTime = 0L; //发送校时请求时的纳秒时间，用于计算往返延迟
  private static final long MILLI_NANO_SCALE = 1000L * 1000L;//用于从纳秒转换为毫秒


    /**
     * Both times hold the encoded end of the last phase and of the first phase, set together with
     * the phase arrays; 0 until a schedule has been applied.
     */
    private int marketCloseTime = 0; //收市时间
    private int ocallEndTime = 0; //第一个交易阶段结束时间

    /**
     * In seconds. updatePhaseStartAndEnd also uses it (as 120000 ms by default) as the longest
     * accepted round trip for a clock-sync sample.
     */
    private int gtsInqInterval = 120;


    private int specialTimeout = 30;     //特殊超时，秒
    private int reqQueueSize = 200;      //申报请求队列大小
    private int respQueueFloorSize = 16000;
    private int respQueueCeilingSize = 20000;
    private int broadcastQueueCeilingSize = 20000;
    private int broadcastQueueFloorSize =16000;

private int sqlUpdInterval = 50;               // 数据库刷新时间间隔
    private int sqlUpdSize = 100;                   // 至少达到多少条记录更新
    private int sqlUpdCeiling = 1000;              // 内部队列最大长度
    private int sqlUpdFloor = 800;                         // 数据库刷新下限

    private int sqlTimeout = 60;                           // 数据库回应超时
    private int maxMsgSize = 1000;                         // 控制台显示的最大记录数

    //-监控
    private boolean monitorSupported = false;

    //-默认文件存放地址
    private String monitorDir = "./monitor/";
    private String cookieDir = "./Cookie/";
    /**
     * These paths are built at field initialization from the raw shareType system property, before
     * the constructor normalizes sharetype. A lowercase "bshr" therefore yields bshr_cmd.txt.
     */
    private String monitorCmdFile = monitorDir + sharetype + "_cmd.txt";
    private String monitorCmdResFile = monitorDir + sharetype + "_cmd_res.txt";
    private String monitorStatusFile = monitorDir + sharetype + "_status.txt";
    private int monitorRefreshInterval = 2;

    private int sysTableRepaintInterval = 10;              // 监控台系统监控区各表刷新间隔
    private int trialPeriodLength = 2;                     // 秒
    private int synPeriodInterval = 50;
    private int synTimeOut = 10;                           // 10s超时
    private int endingPeriodLength = 0;
    private int checkBlockTimeout = 10;
    private boolean checkBlockDT = true;
    private boolean checkBlockETF = true;

    private int refMaxTimes = 3;
    private String timeZone = "GMT+08:00";

    //-oes-cs接口控制
    private byte missGroupId = (byte) '#';
    /**
     * 0 marks the production environment (see isProdEnv). Any other value, up to ENVNO_MAX, is
     * shown in the title as a test environment number.
     */
    private byte envNo = 0x0;
    private String appType = "O";
    private int csRdrTimeOut = 40;                 // 秒, 缺省40s

    // 超过该阈值则报警
    private int tcGapAlarm = 10_000;
    private boolean keepCookie = false;            //true: 存储cookie; false: 直接丢弃cookie
    private int tcBatchSize = 45;
    private int respRelatedInverval = 50;


    private int orderRateInterval = 60;            //  in second
  //timeout (second)
    private int ntpTimeout = 10;                   //   in second
    private int ntpInterval = 0;                   //   in minute
    private boolean ordGapAlarm = true;

    private String configApp = "EzOESCfg.exe";

    //其他控制参数
    private int uiRefreshInterval = 1;             // UI信息刷新间隔

    private int dbRetryTimes = 1;

    public final static String ARCHIVE_DIR = "./archive/";
    /**
     * Prefixes include the share type directory under ./archive/, again taken from the raw
     * property at construction.
     */
    private String requestTableBackupFilePrexfix = ARCHIVE_DIR + sharetype + "/" + "ezoes_db_ordwth_";
    private String orderConfirmTableBackupFilePrexfix = ARCHIVE_DIR + sharetype + "/"+ "ezoes_db_ordwth2_";
    private String traderConfirmTableBackupFilePrexfix = ARCHIVE_DIR + sharetype + "/" + "ezoes_db_cjhb_";

    public static final int BACKUP_BATCH_SIZE = 5000;

    /**
     * Not synchronized, so the instance is meant to be created before several threads ask for it.
     */
    public static Configuration getInstance() {
        if (instance == null) {
            instance = new Configuration();
        }
        return instance;
    }

    /**
     * Order matters: load must finish before displayConfig logs, and the share type is normalized
     * only afterwards. The logged ShareType is therefore the raw property value.
     */
    private Configuration() {
        try {
            // load file or revert to default setting
            File file = new File(config);
            // With no ezoes.ini, every setting keeps its field default; load is skipped rather
            // than failing.
            if (file.exists() && file.isFile()) {
                load(file);
            }
            displayConfig();
        } catch (IOException ioe) {
            log.fatal("Initialization failed:", ioe);
            UIUtil.alertNewFrame(ioe.getMessage());
            // Startup cannot continue with a half-read configuration, so both failure kinds
            // terminate the JVM after the alert.
            System.exit(EXIT_FAILURE);
        } catch (ConfigurationException ce) {
            log.fatal("Initialization failed:", ce);
            UIUtil.alertNewFrame(ce.getMessage());
            System.exit(EXIT_FAILURE);
        }

        // verify the parameter
        if (sharetype.equalsIgnoreCase("ASHR")) {
            sharetype = "ASHR";
        } else if (sharetype.equalsIgnoreCase("BSHR")) {
            sharetype = "BSHR";
        } else {
            // Any share type other than ASHR or BSHR, in any case, falls back to ASHR here.
            // sysconf and pwdconf were already chosen at field initialization and are not
            // recomputed.
            log.warn("Invalid value for sharetype " + sharetype + ", use the default value " + "ASHR");
            sharetype = "ASHR";
        }

        // Only the last path element is created; mkdir's result is ignored, so a failure shows up
        // later when the monitor files are written.
        File md = new File(monitorDir);
        if (md != null && !md.exists()) {
            md.mkdir();
        }
        // Both intervals follow respRelatedInverval (50 by default), overriding their own field
        // defaults. This runs after displayConfig, so the log shows the values from before this
        // assignment.
        sesReaderInterval =sqlUpdInterval=getRespRelatedInverval();
    }

    //更新cfg配置文件中的envNo配置项
    private void saveEnvNo() {
        // Rewrites ezoes.ini keeping every other line: the file is split into sections at header
        // lines, only the envNo key of the [EZOES] section is added or updated, and all sections
        // are written back in order.
        List<ConfigurationParty> parties = new ArrayList<ConfigurationParty>();
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(config));
        } catch (FileNotFoundException e) {
            log.error("Failed to update envNo field as ezoes.ini not found");
            createNewOESIni();
            return;
        }

        //读取配置文件
        ConfigurationParty cp = new ConfigurationParty("");
        // The nameless first section collects any lines before the first header, so they are
        // written back unchanged.
        parties.add(cp);
        String line = "";
        try {
            while (br.ready()) {
                line = br.readLine();
                // A header must start with '[' in column one and end with ']' after trimming. An
                // indented "[EZOES]" is kept as an ordinary line of the previous section.
                if (line.startsWith("[")
                        && line.trim().endsWith("]")) {
                    cp = new ConfigurationParty(line);
                    parties.add(cp);
                } else {
                    cp.addLine(line);
                }
            }
            br.close();
        } catch (IOException e) {
            log.error("Failed to update envNo field in file " + config);
        }

        //查找名为EZOES的分区，并更新envNo
        for (ConfigurationParty party : parties) {
            // Only the first matching [EZOES] section is touched. Without one, the file is
            // rewritten with its old content and the new envNo is not stored.
            if (party.getName().trim().equalsIgnoreCase("[EZOES]")) {
                party.addOrUpt("envNo", getEnvNoStr());
                break;
            }
        }

        //写入到文件，替换原文件
        try (FileWriter fw = new FileWriter(config)) {
            // FileWriter truncates ezoes.ini before writing, so the whole file is rebuilt from the
            // sections read above.
            for (ConfigurationParty party : parties) {
                fw.write(party.getPartyAsString());
            }
            fw.flush();
        } catch (IOException e) {
            log.error("Failed to update envNo field in file " + config);
        }
    }

    //配置项 trial.ahead 的更新
    private void saveTriAhead() {
        // Same read-modify-write cycle as saveEnvNo, applied to the trial.ahead key; null lines
        // are skipped here.
        List<ConfigurationParty> parties = new ArrayList<ConfigurationParty>();
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(config));
        } catch (FileNotFoundException e) {
            log.error("Failed to update trial.ahead field as ezoes.ini not found");
            createNewOESIni();
            return;
        }

        //读取配置文件
        ConfigurationParty cp = new ConfigurationParty("");
        parties.add(cp);
        String line = "";
        try {
            while (br.ready()) {
                line = br.readLine();
                if (line != null) {
                    if (line.startsWith("[")
                            && line.trim().endsWith("]")) {
                        cp = new ConfigurationParty(line);
                        parties.add(cp);
                    } else {
                        cp.addLine(line);
                    }
                }
            }
            br.close();
        } catch (IOException e) {
            log.error("Failed to update trial.ahead field in file " + config);
        }

        //查找名为EZOES的分区，并更新trial.ahead
        for (ConfigurationParty party : parties) {
            if (party.getName().trim().equalsIgnoreCase("[EZOES]")) {
                party.addOrUpt("trial.ahead", getTrialAheadStr());
                break;
            }
        }

        //写入到文件，替换原文件
        try (FileWriter fw = new FileWriter(config)) {
            for (ConfigurationParty party : parties) {
                fw.write(party.getPartyAsString());
            }
            fw.flush();
        } catch (IOException e) {
            log.error("Failed to save trial.ahead field in file " + config);
        }
    }

    //无ezoes配置文件情况下新建该配置文件
    private void createNewOESIni() {
        try {
            // The new file holds only an [EZOES] section with the current envNo and trial.ahead,
            // so a missing file is created by whichever setter runs first.
            ConfigurationParty party = new ConfigurationParty("[EZOES]");
            party.addOrUpt("envNo", getEnvNoStr());
            party.addOrUpt("trial.ahead", getTrialAheadStr());
            try (FileWriter fw = new FileWriter(config)) {
                fw.write(party.getPartyAsString());
                fw.flush();
            }
        } catch (IOException e) {
            log.error("Failed to create envNo field in file " + config);
        }
    }

    public int getRespRelatedInverval() {
        return respRelatedInverval;
    }

    /**
     * Seconds to milliseconds, e.g. the default 60 becomes 60000.
     */
    public int getOrderRateInterval() {
        return orderRateInterval * 1000;
    }

    public int getNTPTimeout() {
        return ntpTimeout * 1000;
    }

    /**
     * Minutes to milliseconds, e.g. 5 becomes 300000. The default 0 gives 0.
     */
    public int getNTPInterval() {
        return ntpInterval * 60 * 1000;
    }

    /**
     * Constant 'S', not read from the configuration file.
     */
    public byte getTrdTyp() {
        return 'S';
    }

    public String getShareType() {
        return sharetype;
    }

    public int getDbOrdFetchUnit() {
        return dbOrdFetchUnit;
    }

    public int getSesReaderInterval() {
        return sesReaderInterval;
    }

    public String getSysConfigFile() {
        return sysconf;
    }

    public String getPwdFile() {
        return pwdconf;
    }

    public String getLogsDir() {
        return logs;
    }

    public int getTcGapAlarm() {
        return tcGapAlarm;
    }

    public boolean getOrdGapAlarm() {
        return ordGapAlarm;
    }

    /**
     * 根据GTS响应消息设置内部的交易阶段定义，并进行时钟校正。
     * 返回 0: 交易阶段已更新; 1: 交易阶段无变化; 2: 解析错误
     */
    public synchronized int updatePhaseStartAndEnd(Map<String, String> respMap) {
        // Both a null map and a missing dateLstUpdDat fail before any clock sync is tried.
        if (respMap == null) {
            return UPDATE_GTS_FAIL;
        }

        String dateLstUpdDat = respMap.get("dateLstUpdDat");
        if (dateLstUpdDat == null) {
            return UPDATE_GTS_FAIL;
        }

        // 尝试进行时钟校正，无论交易阶段是否有更新
        String sT1 = respMap.get("tim1"); // 用户机器发送信息的时间
        // Missing time fields become empty strings, which Long.parseLong rejects, so the sample is
        // dropped and only the schedule part continues.
        sT1 = sT1 == null ? "" : sT1.trim();
        String sT2 = respMap.get("tim2"); // 主机收到用户机器信息的时间，VMS系统时钟
        sT2 = sT2 == null ? "" : sT2.trim();
        String sT3 = respMap.get("tim3"); // 主机发送信息的时间，VMS系统时钟
        sT3 = sT3 == null ? "" : sT3.trim();
        boolean validData = true;
        long t1 = 0;
        long t1_m = 0;
        long t2 = 0;
        long t3 = 0;
        long t4 = 0;
        long t4_m = 0;
        try {
            t1 = Long.parseLong(sT1);
            // t1_m comes from the monotonic clock value stored by setT1NanoTime when the request
            // was sent. The delay estimate needs that call before each request; otherwise t1_m is
            // 0 or stale.
            t1_m = t1NanoTime / MILLI_NANO_SCALE;
            t2 = Long.parseLong(sT2);
            // Host timestamps are converted to milliseconds so all four times share one unit with
            // t1 and t4.
            t2 = VMSTimeConverter.toMilliSecFromVMSTimeStamp(t2);
            t3 = Long.parseLong(sT3);
            t3 = VMSTimeConverter.toMilliSecFromVMSTimeStamp(t3);
            t4 = System.currentTimeMillis();
            t4_m = System.nanoTime() / MILLI_NANO_SCALE;
        } catch (NumberFormatException nfe) {
            log.warn("Unacceptable time values for time synchronization, " + sT1 + "/" + sT2 + "/" + sT3 + ":", nfe);
            validData = false;
        }

        // A sample counts only when the local clock has not gone backwards since t1 and the round
        // trip is within the GTS inquiry interval (120000 ms by default).
        if (validData && (t4 >= t1) && (t4 - t1) <= getGTSInquiryInterval()) {
            // Host-minus-local offset from the four-timestamp method: with t1=1000, t2=1600,
            // t3=1610, t4=1200 it is (1600+1610-1000-1200)/2 = 505. Host time is then local time
            // plus timeGap.
            timeGap = (t2 + t3 - t1 - t4) / 2;
            // One-way delay from the monotonic clock minus host processing time: a 200 ms round
            // trip with t3-t2=10 gives (200-10)/2 = 95. It is only logged.
            long delayOESCS = (t4_m - t1_m - (t3 - t2)) / 2;
            if (log.isDebugEnabled()) {
                SimpleDateFormat sdf = new SimpleDateFormat("yy-MM-dd HH:mm:ss,SSS");
                log.debug("t1:" + sdf.format(new Date(t1)));
                log.debug("t2:" + sdf.format(new Date(t2)));
                log.debug("t3:" + sdf.format(new Date(t3)));
                log.debug("t4:" + sdf.format(new Date(t4)));
                log.debug("Host Time: " + sdf.format(new Date(System.currentTimeMillis() + timeGap)));
                log.debug("oes-cs: " + delayOESCS);
                log.debug("tiral ahead: " + trialAhead);
            }
            // Local time of day in milliseconds, logged next to ScheduleUtils' host time so the
            // applied offset can be compared with timeGap.
            Calendar cal = Calendar.getInstance();
            int localTimeMillis = cal.get(Calendar.HOUR_OF_DAY) * 60 * 60 * 1000 +
                    cal.get(Calendar.MINUTE) * 60 * 1000 + cal.get(Calendar.SECOND) * 1000 +
                    cal.get(Calendar.MILLISECOND);
            log.info("Time Synchronized, the gap is " + timeGap + "/" + (ScheduleUtils.getHostTimeMillis() - localTimeMillis));

            // Stays "Y" once set; a later rejected sample does not clear it.
            timeSyncInd = "Y";
        } else {
            log.warn("Unacceptable response time for time synchronization, " + t1 + "/" + t2 + "/" + t3 + "/" + t4);
        }

        // The clock sync above runs on every response; only the phase rebuild is skipped when the
        // stamp is unchanged.
        if (dateLstUpdDat.equals(phaseTimestamp)) {
            return UPDATE_GTS_ALREADY_LATEST;
        }

        String phaseNo = respMap.get("phaseNo"); // 拥有的交易阶段信息数量
        if (phaseNo == null) {
            log.warn("UPDATE_GTS_FAIL: phaseNo is null");
            return UPDATE_GTS_FAIL;
        }

        // count sizes all six arrays and sets how many beginTimeN/endTimeN pairs are read, with
        // keys numbered from 1.
        int count = Integer.parseInt(phaseNo);
        if (count <= 0) {
            log.warn("UPDATE_GTS_FAIL: phaseNo<0");
            return UPDATE_GTS_FAIL;
        }

        // New arrays are filled first and assigned to the fields only after every phase parses, so
        // a failure leaves the previous schedule in place.
        int beginTimeGroup[] = new int[count];
        int endTimeGroup[] = new int[count];
        int beginTimeGroupMillis[] = new int[count];
        int endTimeGroupMillis[] = new int[count];
        int beginTimeGroupUI[] = new int[count];
        int endTimeGroupUI[] = new int[count];

        for (int i = 0; i < count; ++i) {
            try {
                String beginTime = respMap.get("beginTime" + (i + 1));
                String endTime = respMap.get("endTime" + (i + 1));

                // A missing beginTimeN or endTimeN key reaches Integer.parseInt as null, which
                // throws NumberFormatException and so also ends in UPDATE_GTS_FAIL.
                beginTimeGroupMillis[i] = Integer.parseInt(beginTime);
                beginTimeGroupUI[i] = getTime(Integer.parseInt(beginTime));
                // The shift moves the working start earlier: 34200000 with trialAhead 100 becomes
                // 34199900, encoded as 92959900 (09:29:59.900).
                beginTimeGroupMillis[i] -= trialAhead;
                beginTimeGroup[i] = getTime(beginTimeGroupMillis[i]);
                endTimeGroupMillis[i] = Integer.parseInt(endTime);
                endTimeGroup[i] = getTime(endTimeGroupMillis[i]);
                // End times get no trialAhead shift, so the working and display end arrays hold
                // the same values.
                endTimeGroupUI[i] = getTime(endTimeGroupMillis[i]);
            } catch (NumberFormatException e) {
                log.warn("Trading phase is not correct", e);
                return UPDATE_GTS_FAIL;
            }
        }

        // phaseTimestamp is set last, so an early failure return means the same response is tried
        // again next time.
        phasestart = beginTimeGroup;
        phaseend = endTimeGroup;
        phasestartMillis = beginTimeGroupMillis;
        phaseendMillis = endTimeGroupMillis;
        phaseStartUI = beginTimeGroupUI;
        phaseEndUI = endTimeGroupUI;
        // phaseend[0] and phaseend[count-1] exist because count was checked to be at least 1.
        ocallEndTime = phaseend[0];
        marketCloseTime = phaseend[count - 1];
        phaseTimestamp = dateLstUpdDat;
        log.info("New GTS received: " + respMap);
        return UPDATE_GTS_SUCCESSFUL;
    }

    private int getTime(int timeMillis) {
        // Splits milliseconds since midnight into fields and packs them as HHMMSSmmm: 34200000
        // gives 9, 30, 0, 0.
        int hours = timeMillis / (60 * 60 * 1000);
        int minutes = (timeMillis % (60 * 60 * 1000)) / (60 * 1000);
        int seconds = (timeMillis % (60 * 1000)) / 1000;
        int millseconds = timeMillis % 1000;

        // The multipliers leave two digits for minutes and seconds and three for milliseconds, so
        // 09:30:00.000 becomes 93000000.
        return hours * 10000000 + minutes * 100000 + seconds * 1000 + millseconds;

    }

    public void resetTradingPhaseTimeStamp() {
        // Clearing the stamp makes the next updatePhaseStartAndEnd rebuild the phase arrays even
        // if the host schedule is unchanged.
        phaseTimestamp = "";
        log.info("Trading phase timestamp reset");
    }

    /**
     * The array field itself is returned, so callers see later swaps only by calling again, and
     * any writes by a caller land in the live array.
     */
    public int[] getPhaseStart() {
        return phasestart;
    }

    public int[] getPhaseStartMillis() {
        return phasestartMillis;
    }

    public int[] getPhaseStartUI() {
        return phaseStartUI;
    }

    public int[] getPhaseEndUI() {
        return phaseEndUI;
    }

    public int[] getPhaseEnd() {
        return phaseend;
    }

    public int[] getPhaseEndMillis() {
        return phaseendMillis;
    }

    public int getMarketCloseTime() {
        return marketCloseTime;
    }

    public int getOcallCloseTime() {
        return ocallEndTime;
    }

    public int getTrialPeriodLength() {
        return trialPeriodLength * 1000;
    }

    public int getEndingPeriodLength() {
        return endingPeriodLength * 1000;
    }

    public int getSynPeriodInterval() {
        return synPeriodInterval;
    }

    public int getSynTimeOut() {
        return synTimeOut * 1000;
    }
    public int getCheckBlockTimeout() {
        return checkBlockTimeout * 1000;
    }

    public int getReqQueueSize() {
        return reqQueueSize;
    }

    public int getRespQueueCeilingSize() {
        return respQueueCeilingSize;
    }

    public int getRespQueueFloorSize() {
        return respQueueFloorSize;
    }

    public int getBroadcastQueueFloorSize() {
        return broadcastQueueFloorSize;
    }

    public int getBroadcastQueueCeilingSize() {
        return broadcastQueueCeilingSize;
    }

    public int getSQLUpdateInterval() {
        return sqlUpdInterval;
    }

    public int getSQLUpdateSize() {
        return sqlUpdSize;
    }

    public int getSQLUpdateCeiling() {
        return sqlUpdCeiling;
    }

    public int getSQLUpdateFloor() {
        return sqlUpdFloor;
    }

    public int getSQLTimeout() {
        return sqlTimeout;
    }

    public int getDBRetryTimes() {
        return dbRetryTimes;
    }

    public int getMessageSize() {
        return maxMsgSize;
    }

    public boolean getMonitorSupported() {
        return monitorSupported;
    }

    public String getMonitorCmdFile() {
        return monitorCmdFile;
    }

    public String getMonitorCmdResFile() {
        return monitorCmdResFile;
    }

    public String getMonitorStatusFile() {
        return monitorStatusFile;
    }

    public int getMonitorRefreshInterval() {
        return monitorRefreshInterval * 1000;
    }

    public int getSysTableRepaintInterval() {
        return sysTableRepaintInterval * 1000;
    }

    public int getGTSInquiryInterval() {
        return gtsInqInterval * 1000;
    }

    public byte getMissGroupId() {
        return missGroupId;
    }

    public String getAppType() {
        return appType;
    }

    public byte getEnvNo() {
        return envNo;
    }

    public String getEnvNoStr() {
        // Pads to two digits: 5 gives "05", 12 gives "12". This is the form written to ezoes.ini
        // and shown in the title.
        return (envNo < 10 ? "0" : "") + envNo;
    }

    /**
     * Throws NumberFormatException for text that is not a byte or is outside [0, ENVNO_MAX]. The
     * value is persisted to ezoes.ini at once.
     */
    public void setEnvNo(String envNoStr) {
        // Byte.parseByte accepts only -128..127 and rejects non-numeric text with
        // NumberFormatException before the range check.
        byte envNoNum = Byte.parseByte(envNoStr);
        if ((envNoNum < 0) || (envNoNum > ENVNO_MAX)) throw new NumberFormatException();
        envNo = envNoNum;
        saveEnvNo();
    }

    public int getCsRdrTimeOut() {
        return csRdrTimeOut * 1000;
    }

    public String getLongTitle() {
        // Uses the first letter of the normalized share type, 'A' or 'B'.
        return "上交所新一代交易系统 " + getShareType().charAt(0) + " 股集中报盘程序";
    }

    public String getShortTitle() {
        return getShareType().charAt(0) + " 股集中报盘程序";
    }

    /**
     * 标题附加提示
     */
    public String getTitleAlert() {
        StringBuffer sb = new StringBuffer();
        sb.append("");
        // Production (envNo 0) adds nothing; any test environment shows its padded number.
        if (!isProdEnv()) {
            sb.append("(测试环境[" + this.getEnvNoStr() + "] )");
        }
        // Compares against the monitor start mode kept by EZOES, so the title shows how the
        // process was started.
        if (EZOES.getOESMode() == CommonConstant.OES_STARTMODE_MONITOR) {
            sb.append("-Monitor启动");
        }
        return sb.toString();
    }

    public boolean isProdEnv() {
        return envNo == 0x0;
    }

    public int getRefMaxTimes() {
        return refMaxTimes;
    }

    public String getCookieDir() {
        return cookieDir;
    }

    public long getTimeGap() {
        return timeGap;
    }

    public int getTrialAhead() {
        return trialAhead;
    }

    public String getTrialAheadStr() {
        return Integer.toString(trialAhead);
    }

    public void setTrialAhead(String triAheadStr) {
        // Parsed as a byte, so input above 127 fails at parsing; values from 0 to TRIAL_AHEAD_MAX
        // pass and are saved to ezoes.ini at once.
        int triAheadNum = Byte.parseByte(triAheadStr);
        if ((triAheadNum < 0) || (triAheadNum > TRIAL_AHEAD_MAX)) throw new NumberFormatException();
        trialAhead = triAheadNum;
        saveTriAhead();
    }

    public void setT1NanoTime(long t1NanoTime) {
        // Must be the System.nanoTime value taken when the sync request is sent;
        // updatePhaseStartAndEnd divides it by MILLI_NANO_SCALE.
        this.t1NanoTime = t1NanoTime;
    }

    public String getTimeSyncInd() {
        return timeSyncInd;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public int getSpecialTimeout() {
        return specialTimeout * 1000;
    }

    public boolean keepCookie() {
        return keepCookie;
    }

    public int getTcBatchSize() {
        return tcBatchSize;
    }

    public boolean checkBlockDT() {
        return checkBlockDT;
    }

    public boolean checkBlockETF() {
        return checkBlockETF;
    }

    public String getConfigApp() {
        return configApp;
    }

    public int getUiRefreshInterval() {
        return uiRefreshInterval * 1000;
    }

    public void load(File file)
            throws IOException, ConfigurationException {
        // A fresh Properties replaces any earlier one. Keys absent from the file keep the current
        // field value, so a second load does not reset them to the defaults.
        prop = new Properties();
        try (FileInputStream in = new FileInputStream(file)) {
            prop.load(in);
        }

        // Each getX call returns the passed default for a missing or blank key; a non-numeric int
        // or an unknown boolean throws ConfigurationException, which stops startup.
        logs = getString(prop, "logs_dir", logs);

        dbOrdFetchUnit = getInt(prop, "dbOrdFetchUnit", dbOrdFetchUnit);

        reqQueueSize = getInt(prop, "queuesize.request", reqQueueSize);
        respQueueFloorSize = getInt(prop, "queuesize.responsefloor", respQueueFloorSize);
        respQueueCeilingSize = getInt(prop, "queuesize.responseceiling", respQueueCeilingSize);
        broadcastQueueCeilingSize = getInt(prop, "queuesize.broadcastceiling", broadcastQueueCeilingSize);
        broadcastQueueFloorSize = getInt(prop, "queuesize.broadcastfloor", broadcastQueueFloorSize);
        sqlUpdSize = getInt(prop, "sqlupdate.size", sqlUpdSize);
        sqlUpdCeiling = getInt(prop, "sqlupdate.ceiling", sqlUpdCeiling);
        sqlUpdFloor = getInt(prop, "sqlupdate.floor", sqlUpdFloor);

        trialPeriodLength = getInt(prop, "tradingphase.trial", trialPeriodLength);

        synTimeOut = getInt(prop, "synchronization.timeout", synTimeOut);

        checkBlockTimeout = getInt(prop, "checkblocktimeout", checkBlockTimeout);

        checkBlockDT = getBoolean(prop, "checkblock.dt", checkBlockDT);
        checkBlockETF = getBoolean(prop, "checkblock.etf", checkBlockETF);

        monitorSupported = getBoolean(prop, "monitor.active", monitorSupported);
        monitorRefreshInterval = getInt(prop, "monitor.interval", monitorRefreshInterval);

        maxMsgSize = getInt(prop, "messagesize", maxMsgSize);

        // The range is checked on the int before the byte cast, so 300 is reset to 0 instead of
        // wrapping to 44.
        int envNoCfg = getInt(prop, "envNo", envNo);
        // Out-of-range envNo falls back to production (0).
        if (envNoCfg < 0x0 || envNoCfg > ENVNO_MAX) {
            log.warn("envNo[0,99], 当前配置: " + envNoCfg + " 超出范围, 启用默认值 [" + 0x0 + "]");
            envNoCfg = 0x0;
        }
        envNo = (byte) envNoCfg;
        csRdrTimeOut = getInt(prop, "cs.ud_timeout", csRdrTimeOut);

        refMaxTimes = getInt(prop, "refdata.maxtimes", refMaxTimes);

        timeZone = getString(prop, "timezone", timeZone);

        sqlTimeout = getInt(prop, "db.timeout", sqlTimeout);

        tcGapAlarm = getInt(prop, "tc.gapalarm", tcGapAlarm);

        specialTimeout = getInt(prop, "cs.ud_sp_timeout", specialTimeout);

        keepCookie = getBoolean(prop, "cookie.keep", keepCookie);

        tcBatchSize = getInt(prop, "tc.batchsize", tcBatchSize);

        orderRateInterval = getInt(prop, "orderrate.interval", orderRateInterval);
        // Zero or negative intervals are replaced by 60 seconds.
        if (orderRateInterval < 1) {
            orderRateInterval = 60;
        }
        // Out-of-range batch sizes, including 0, are replaced by the maximum rather than the field
        // default.
        if (tcBatchSize < 1 || tcBatchSize > MAX_BCAST_BATCH_SIZE) {
            tcBatchSize = MAX_BCAST_BATCH_SIZE;
        }

        ntpTimeout = getInt(prop, "ntp.timeout", ntpTimeout);
        ntpInterval = getInt(prop, "ntp.interval", ntpInterval);

        ordGapAlarm = getBoolean(prop, "ordgap.alarm", ordGapAlarm);

        uiRefreshInterval = getInt(prop, "ui.refresh.interval", uiRefreshInterval);

        dbRetryTimes = getInt(prop, "dbretrytimes", dbRetryTimes);

        trialAhead = getInt(prop, "trial.ahead", trialAhead);
        // Out-of-range values fall back to TRIAL_AHEAD_MAX, the same value as the field default.
        if (trialAhead < 0 || trialAhead > TRIAL_AHEAD_MAX) {
            log.warn("trial.ahead [0," + TRIAL_AHEAD_MAX + "], 当前配置: " + trialAhead + " 超出范围, 启用默认值 [" + TRIAL_AHEAD_MAX + "]");
            trialAhead = TRIAL_AHEAD_MAX;
        }
    }

    private String getString(Properties prop, String key, String defaultValue) {
        String value = prop.getProperty(key);
        // Values are trimmed, so a key set to spaces counts as missing.
        value = value == null ? "" : value.trim();
        if (value.equals("")) {
            return defaultValue;
        } else {
            return value;
        }
    }

    private int getInt(Properties prop, String key, int defaultValue)
            throws ConfigurationException {
        String value = prop.getProperty(key);
        value = value == null ? "" : value.trim();
        if (value.equals("")) {
            return defaultValue;
        } else {
            int iValue = 0;
            try {
                // A value such as "1.5" or "10s" is rejected rather than truncated.
                iValue = Integer.parseInt(value);
            } catch (NumberFormatException e) {
                log.info("Fail to parse number: " + e.getMessage());
                throw new ConfigurationException("项" + key + "取值错误");
            }
            return iValue;
        }
    }

    private boolean getBoolean(Properties prop, String key, boolean defaultValue)
            throws ConfigurationException {
        String value = prop.getProperty(key);
        value = value == null ? "" : value.trim();
        if (value.equals("")) {
            return defaultValue;
        } else if (value.equalsIgnoreCase("TRUE") || value.equalsIgnoreCase("ON")) {
            return true;
        } else if (value.equalsIgnoreCase("FALSE") || value.equalsIgnoreCase("OFF")) {
            return false;
        } else {
            throw new ConfigurationException("项" + key + "取值（" + value + "）错误");
        }
    }

    public void displayConfig() {
        log.info("****************");
        log.info("ShareType       = " + sharetype);
        log.info("SystemConfig    = " + sysconf);
        log.info("Logging DIR     = " + logs);
        log.info("dbOrdFetchUnit  = " + dbOrdFetchUnit);
        log.info("sesReaderIntvl  = " + sesReaderInterval);
        log.info("QueueSize       = " + reqQueueSize + "/" + respQueueFloorSize + "/" +
                respQueueCeilingSize + "/" + broadcastQueueFloorSize + "/" + broadcastQueueCeilingSize);
        log.info("SqlUpdate       = " + sqlUpdInterval + "/" + sqlUpdSize + "/" + sqlUpdCeiling + "/" + sqlUpdFloor);
        log.info("DB Timeout      = " + sqlTimeout);
        log.info("DBRetryTimes    = " + dbRetryTimes);
        log.info("Trial Period    = " + trialPeriodLength + "/" + endingPeriodLength);
        log.info("Synchronization = " + synPeriodInterval + "/" + synTimeOut);
        log.info("BlockTimeout    = " + checkBlockTimeout);
        log.info("CheckBlock ETF  = " + checkBlockETF);
        log.info("CheckBlock DT   = " + checkBlockDT);
        log.info("Special Timeout = " + specialTimeout);
        log.info("TC GAP Alarm    = " + tcGapAlarm);
        log.info("TC Batch Size   = " + tcBatchSize);

        log.info("MonitorSupport  = " + monitorSupported);
        if (monitorSupported) {
            log.info("MonitorInterval = " + monitorRefreshInterval);
            log.info("CmdFile         = " + monitorCmdFile);
            log.info("CmdResFile      = " + monitorCmdResFile);
            log.info("StatusFile      = " + monitorStatusFile);
        }
        log.info("SYS.T.UPT.ITVL. = " + sysTableRepaintInterval);
        log.info("MessageSize     = " + maxMsgSize);
        log.info("Order Gap Alarm = " + ordGapAlarm);
        log.info("GTSInqInterval  = " + gtsInqInterval);
        log.info("Env No          = " + envNo);
        log.info("CS UD TIMEOUT   = " + csRdrTimeOut);
        log.info("missGroupId     = " + missGroupId);
        log.info("appType         = " + appType);
        log.info("Keep Cookie     = " + keepCookie);
        if (keepCookie) {
            log.info("Cookie DIR      = " + cookieDir);
        }

        log.info("RSP.RLTD.ITVL.  = " + respRelatedInverval);
        log.info("OrderRateIntvl  = " + orderRateInterval);
        // NTP timeout is logged only when periodic NTP is enabled (interval above 0).
        if (ntpInterval > 0) log.info("NTP TIMEOUT     = " + ntpTimeout);
        log.info("UI.RFRSH.INTVL  = " + uiRefreshInterval);
        log.info("NTP INTERVAL    = " + ntpInterval);
        log.info("Time Zone       = " + timeZone);
        log.info("Trial Ahead     = " + trialAhead);
        log.info("****************");
    }

    public String getRequestTableBackupFilePrexfix() {
        return requestTableBackupFilePrexfix;
    }

    public String getOrderConfirmTableBackupFilePrexfix() {
        return orderConfirmTableBackupFilePrexfix;
    }

    public String getTraderConfirmTableBackupFilePrexfix() {
        return traderConfirmTableBackupFilePrexfix;
    }

}
