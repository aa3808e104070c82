/*
 * Shared constants for process exit codes, update result codes, default network ports, queue and
 * batch limits, external command names and look-and-feel class names.
 */
package sse.ngts.val2legacy.configuration;


public interface TechConstant {


  /**
   * Passed to System.exit by SystemConfiguration.getInstance when the startup configuration cannot
   * be loaded.
   */
  public static final int EXIT_FAILURE = -1;

  public static final int EXIT_SUCCESS = 0;


  public static final int ORDQUEUE_FULL_EVENT_SLEEP_INTERVAL = 50;

    public static final int KEY_DAT_CTRL_BLC_HIGH = 255;

  public static final int KEY_DAT_CTRL_BLC_LENGTH = 80;
  public static final int UPDATE_GTS_SUCCESSFUL = 0;

  public static final int UPDATE_GTS_ALREADY_LATEST = 1;

  public static final int UPDATE_GTS_FAIL = 2;

  public static final String GROUPID_PREFIX = "!~";


  public static final int DEFAULT_MD_NET_PORT = 10005;

  public static final int DEFAULT_UD_NET_PORT = 10006;

  public static final int HOST_ERR_CODE = 2000;
  public static final String VIRTUAL_SET_ID = "0991";

   public static final String NOTEPAD_CMD = "notepad";

  public static final String VIEWHELP_CMD = "hh";

  public static final String WINDOWS_SKIN = "com.sun.java.swing.plaf.windows.WindowsLookAndFeel";

  public static final String JAVA_SKIN = "";

    public static final int MAX_BCAST_BATCH_SIZE = 360; 
}
