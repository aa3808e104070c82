/*
 * Starts the application and provides a few process-wide helpers. main checks for an optional
 * monitor-mode argument. init then loads the UI helpers, checks that the required jars are on the
 * classpath, configures log4j from a file chosen by share type, and sets the default time zone. It
 * then creates the configuration, mapping, validation, engine, queue, security, feeder, monitor
 * and daemon singletons in a fixed order, exiting the JVM on the first fatal failure. After
 * startup, static getters return the startup mode, build an application id sized to 16 characters
 * and list the local IP addresses.
 */
package sse.ngts.val2legacy;

import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.TimeZone;

import org.apache.log4j.Logger;

import sse.ngts.connector.cs.ref.InqCommonRef;
import sse.ngts.val2legacy.configuration.BusinessConstant;
import sse.ngts.val2legacy.configuration.CommonConstant;
import sse.ngts.val2legacy.configuration.Configuration;
import sse.ngts.val2legacy.configuration.SystemConfiguration;
import sse.ngts.val2legacy.configuration.TechConstant;
import sse.ngts.val2legacy.configuration.Version;
import sse.ngts.val2legacy.data.mapping.FieldMapping;
import sse.ngts.val2legacy.data.mapping.MainMapping;
import sse.ngts.val2legacy.data.validation.Validation;
import sse.ngts.val2legacy.exception.BrokenJarException;
import sse.ngts.val2legacy.monitor.CommandProcessor;
import sse.ngts.val2legacy.security.SecurityMan;
import sse.ngts.val2legacy.session.BroadcastQueue;
import sse.ngts.val2legacy.session.Daemon;
import sse.ngts.val2legacy.session.ResponseQueue;
import sse.ngts.val2legacy.time.NTPTimeProcessor;
import sse.ngts.val2legacy.ui.MainOperationDlg;
import sse.ngts.val2legacy.ui.UIDaemon;
import sse.ngts.val2legacy.ui.UIUtil;

/**
 * The beginning. Init logging system firstly, then init data, finally,
 * init the processing entry.
 */
public class EZOES implements CommonConstant, BusinessConstant {
    /**
     * Assigned only inside init, so any code that logs through it, such as the error path of
     * getAllLocalIPs, needs init to have run first.
     */
    private static Logger log;

    /**
     * Read once when the class loads, from the shareType system property; it defaults to ASHR and
     * is upper-cased, so ashr and ASHR select the same file.
     */
    private static final String SHARE_TYPE = System.getProperty(
        "shareType", "ASHR").toUpperCase();
    /**
     * With the default share type this is log4j/log4jASHR.properties, which LogManager looks for
     * first as a file and then on the classpath.
     */
    private static final String log4jsettings = "log4j/log4j"
        + SHARE_TYPE + ".properties";
    /**
     * Only main changes this, and only when the first argument equals the monitor command.
     */
    private static int startupMode = OES_STARTMODE_NORMAL;


	public static void main(String[] args) {
        if (args != null && args.length > 0 && OES_STARTMCMD_MONITOR.equals(args[0])) {
            startupMode = OES_STARTMODE_MONITOR;
        }
        
		init();	
	}
	
    @SuppressWarnings("deprecation")
	private static void init() {

        // Load UI environment
        UIUtil.loadAlarmInstance();
        
        // Check classpath
        String msg = checkClasspath();
        // Runs before the skin and logging setup, so a missing jar is reported through the alarm
        // UI loaded just above, and the process exits before log4j, whose jar is among those
        // checked, is used.
        if (msg != null) {
            UIUtil.alertNewFrame(msg);
            System.exit(TechConstant.EXIT_FAILURE);
        }
        
        // Load skin
        UIUtil.installSkin();

        // Create log directory if it doesn't exist
        File ld = new File("./logs/");
        // Makes sure ./logs exists before log4j is configured below.
        if (ld != null && !ld.exists()) {
            ld.mkdir();
        }

        // Init. log4j

        if (log4jsettings != null) {
            LogManager.init(log4jsettings);
        }
        log = Logger.getLogger("EZOES");
        log.info("startupMode: " + (startupMode == OES_STARTMODE_MONITOR ? "MONITOR" : "NORMAL"));
        log.info("java.version: " + System.getProperty("java.version"));
        log.info("java.vm.name: " + System.getProperty("java.vm.name"));

        
        // Initialize param. configuration, i.e. property => parameters map
        Configuration.getInstance();
        
        // Init default time zone
        String tzs = Configuration.getInstance().getTimeZone();
        try {
            // TimeZone.getTimeZone returns GMT for an unknown ID instead of throwing, so this
            // catch exits only on an error such as a null ID. The default zone set here governs
            // the wall-clock fields that ScheduleUtils reads.
            TimeZone.setDefault(TimeZone.getTimeZone(tzs));
        } catch (Throwable t) {
            log.error("", t);
            System.exit(TechConstant.EXIT_FAILURE);
        }
        
        // Init system configuration
        SystemConfiguration sc = SystemConfiguration.getInstance();
        // A null instance means the system configuration could not be loaded, and startup stops
        // before any business singleton is built.
        if (sc == null) {
            log.fatal("Initialization failed due to invalid SystemConfiguration");                      
            UIUtil.alertNewFrame("SystemConfiguration配置文件读取失败");
            System.exit(TechConstant.EXIT_FAILURE);
        }

        // Each getInstance call here is made for its side effect of building the singleton.
        // LegacyEngine must exist before GlobalOrderFeeder, which reads its operators. Only a
        // BrokenJarException from this block is turned into an alert and an exit.
        try {
            // Initialize common service unit
            InqCommonRef.getInstance();

            // Load Mapping definition from excel file
            MainMapping.getInstance();
            FieldMapping.getInstance();

            // Prepare validation data and sequence
            Validation.getInstance();
            
            Version.instance();
            
            // Initialize Broadcast engine and session pool
            LegacyEngine.getInstance();
            
            // Display environment info to monitor window
            MainOperationDlg.getInstance().envNoValidation();
            
            // Initialize应答队列，便于GUI可以显示队列长度
            BroadcastQueue.getInstance();
            ResponseQueue.getInstance();
            
        } catch (BrokenJarException e) {
            log.fatal("Initialization failed due to broken jar");
            UIUtil.alertNewFrame(e.getMessage());
            System.exit(TechConstant.EXIT_FAILURE);
        }
        try {
        	SecurityMan.getInstance();	
        } catch(Exception ex) {
            log.fatal("Fail to initial security man: " + ex.getMessage());
            UIUtil.alertNewFrame("安全模块加载失败");
            System.exit(TechConstant.EXIT_FAILURE);
        }

        // 初始化委托量线程
        GlobalOrderFeeder.getInstance();
        
        // Initialize monitor entrance
        CommandProcessor.getInstance();
        
        // initialize the main daemon for business
        Daemon.getInstance();
        UIDaemon.getInstance();

        // setting for exception handling in swing
        System.getProperties().setProperty("sun.awt.exception.handler", "sse.ngts.val2legacy.exception.EventDispatchExceptionHandler");
        
        NTPTimeProcessor.instance();
    }

    
    /**
     * Marks a required jar as found when a classpath entry ends with its name and names an
     * existing regular file. Returns a message naming the first jar, in array order, that was
     * never found, or null when all four are present. Version numbers are part of the names, so a
     * jar with a different version counts as missing.
     */
    private static String checkClasspath() {
        String cp = System.getProperty("java.class.path");
        StringTokenizer tok = new StringTokenizer(cp, File.pathSeparator);
        String[] jars = {"log4j-1.2.16.jar",  "mina-core.jar", "slf4j-api-1.4.3.jar", "slf4j-log4j12-1.4.3.jar"};
        boolean[] res = new boolean[jars.length];
        Arrays.fill(res, false);
        String fileName = null;
        while (tok.hasMoreTokens()) {
            fileName = tok.nextToken();
            for (int i = 0; i < jars.length; i++) {
                if (fileName.endsWith(jars[i])) {
                    File file = new File(fileName);
                    if (file.exists() && file.isFile()) {
                        res[i] = true;
                        break;
                    }
                }
            }
        }

        for (int i = 0; i < res.length; i++) {
            if (!res[i]) {
                return "组件[" + jars[i] + "]不存在";
            }
        }

        return null;
    }
    
    public static int getOESMode() {
        return startupMode;
    }
    
    /**
     * Specify a string based upon input, which will be in CommonHeader.
     * @param pbu: (3B)mbu + （1B)setid
     * @param dbTyp (1B)
     */
    public static String getApplId(String pbu, int dbTyp) {
        // Total length of the id; the version text fills whatever the prefix leaves. For example,
        // a one-character app type, a four-character pbu and a one-digit dbTyp give an 8-character
        // prefix, which leaves 8 characters for the version.
        int dataLength = 16;
        Configuration conf = Configuration.getInstance();
        
        // group id(1B) + pbu + dbType(1B) + appType(1B)
        String prefix = (char) conf.getMissGroupId() + "~"
                + pbu + dbTyp + conf.getAppType();

        // Use the left bits to present versionAttr
        int vLen = dataLength - prefix.length();
        // A null version becomes UNKNOWN; in the 8-character example it ends up as UNKNOWN
        // followed by one space.
        String version = Version.instance().getVersionAttr();
        if (version == null) {
            version = "UNKNOWN";
        }
        // Pads with spaces to at least vLen characters, then the substring cuts the text to
        // exactly vLen, so a longer version is truncated on the right.
        for (int i = version.length() - 1; i < vLen; i++) {
            version = version + " ";
        }
        version = version.substring(0, vLen);
        return prefix + version;
    }
    
    /**
     * Collects every address of every interface, loopback and IPv6 included, in the order the JVM
     * reports them. Returns null when enumeration fails or no interface exists; interfaces that
     * have no addresses give an empty array.
     */
    public static String[] getAllLocalIPs() {
        Enumeration<NetworkInterface> enu = null;
        try {
            enu = NetworkInterface.getNetworkInterfaces();
        } catch (SocketException ex) {
            log.error("Fail to get all local ips: ", ex);
            return null;
        }
        if (!enu.hasMoreElements()) {
            return null;
        }
        ArrayList<InetAddress> list = new ArrayList<InetAddress>();
        while (enu.hasMoreElements()) {
            Enumeration<InetAddress> enu2 = enu.nextElement().getInetAddresses();
            while (enu2.hasMoreElements()) {
                list.add(enu2.nextElement());
            }
        }
        String[] result = new String[list.size()];
        for (int i = 0; i < result.length; i++) {
        	result[i] = list.get(i).getHostAddress();
        }
        return result;
    }
	
}
