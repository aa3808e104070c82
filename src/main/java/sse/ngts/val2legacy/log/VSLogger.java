/*
 * Records user-facing events of level INFO and above. Each event goes to the GUI listener and is
 * appended as a timed line to a per-day system file and to a per-session file, both in a
 * share-type subdirectory of the logs directory. The public methods differ only in the event type
 * character and error code they pass to write. The system writer, its date and the session writer
 * map are static state changed under the class lock. release and releaseFile close files, and the
 * next write reopens them on demand.
 */
package sse.ngts.val2legacy.log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

import sse.ngts.val2legacy.LegacyEngine;
import sse.ngts.val2legacy.configuration.Configuration;
import sse.ngts.val2legacy.ui.EventInfo;

/**
 * Logger
 */
public class VSLogger
{

    /**
     * Log Type Definition
     */
    public static final int VS_LOGGER_DEBUG = 0;
    public static final int VS_LOGGER_INFO = 1;
    public static final int VS_LOGGER_WARN = 2;
    public static final int VS_LOGGER_ERROR = 3;
    public static final int VS_LOGGER_FATAL = 4;

    private static final String ls = System.getProperty("line.separator");

    /**
     * SimpleDateFormat keeps internal state, so these two are only used inside a block
     * synchronized on the class.
     */
    private static SimpleDateFormat sdfDate = new SimpleDateFormat("yyyyMMdd");
    private static SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm:ss");

    private static String dir = Configuration.getInstance().getLogsDir();

    /**
     * Open per-session writers keyed by the untrimmed session id; getWriter fills it and
     * releaseFile removes one entry at a time.
     */
    private static Hashtable<String, FileWriter> logs = null;
    private static FileWriter fwSys = null;
    /**
     * The yyyyMMdd date of the open system file; a different date on a later write makes
     * systemWriter roll over to a new file.
     */
    private static String fwSysDate = null;

    private static int DEFAULT_ERROR_CODE = -1;

    static
    {
        // 创建日志目录，并按份额类型创建子目录
        try
        {
            File logDir = new File(dir);
            if (!logDir.exists() || !logDir.isDirectory())
            {
                logDir.mkdir();
            }

            // Example: a logs directory of logs and a share type of S give logs/S/; a configured
            // logs/ gets no second slash.
            dir = dir + (dir.endsWith("/") ? "" : "/") + Configuration.getInstance().getShareType() + "/";
            logDir = new File(dir);
            if (!logDir.exists() || !logDir.isDirectory())
            {
                logDir.mkdir();
            }
        } catch (Throwable t)
        {
            String msg = "无法创建日志目录" + dir + ": " + t.getMessage();
            // The failure goes out as a local 'L' event with no session id and error code -1, then
            // to standard error; class loading still completes.
            EventInfo event = EventInfo.createEvent('L', "", msg, null, -1);
            LegacyEngine.getInstance().getGuiListener().onEvent(event);
            System.err.println(msg);
        }

        logs = new Hashtable<String, FileWriter>();
    }

    /**
     * 写交易系统的事件日志,供用户(USER)阅读的信息,并记录在文件中
     * 
     * @param pLogType
     *            日志类型：
     *            VS_LOGGER_DEBUG,VS_LOGGER_INFO,VS_LOGGER_WARN,VS_LOGGER_ERROR,
     *            VS_LOGGER_FATAL
     * @param pLogInfo
     *            详细的日志信息
     * @param pShortInfo
     *            简要的日志信息
     * @param sessionId
     *            会话ID
     */
    public static void writeInfoLog(int pLogType, String pLogInfo, String pShortInfo, String sessionId)
    {
        write(pLogType, 'M', pLogInfo, pShortInfo, sessionId, DEFAULT_ERROR_CODE);
    }

    /**
     * 用户客户端事件写日志(供用户阅读,并记日志文件)
     * 
     * @param pLogType
     *            日志类型：
     *            VS_LOGGER_DEBUG,VS_LOGGER_INFO,VS_LOGGER_WARN,VS_LOGGER_ERROR,
     *            VS_LOGGER_FATAL
     * @param pLogInfo
     *            详细的日志信息
     * @param pShortInfo
     *            简要的日志信息
     * @param sessionId
     *            会话ID
     * @param errorCode
     *            错误编码
     */
    public static void writeLocalLog(int pLogType, String pLogInfo, String pShortInfo, String sessionId, int errorCode)
    {
        write(pLogType, 'L', pLogInfo, pShortInfo, sessionId, errorCode);
    }

    /**
     * 用户客户端事件写日志(供用户阅读,并记日志文件)
     * 
     * @param pLogType
     *            日志类型：
     *            VS_LOGGER_DEBUG,VS_LOGGER_INFO,VS_LOGGER_WARN,VS_LOGGER_ERROR,
     *            VS_LOGGER_FATAL
     * @param pLogInfo
     *            详细的日志信息
     * @param sessionId
     *            会话ID
     * @param pShortInfo
     *            简要的日志信息
     */
    public static void writeLocalLog(int pLogType, String pLogInfo, String pShortInfo, String sessionId)
    {
        write(pLogType, 'L', pLogInfo, pShortInfo, sessionId, DEFAULT_ERROR_CODE);
    }

    /**
     * 写交易主机响应的事件日志,供用户(USER)阅读,并记录在文件中
     * 
     * @param pLogType
     *            日志类型：
     *            VS_LOGGER_DEBUG,VS_LOGGER_INFO,VS_LOGGER_WARN,VS_LOGGER_ERROR,
     *            VS_LOGGER_FATAL
     * @param pLogInfo
     *            详细的日志信息
     * @param pShortInfo
     *            简要的日志信息
     * @param sessionId
     *            会话ID
     * @param errorCode
     *            错误编码
     */
    public static void writeHostLog(int pLogType, String pLogInfo, String pShortInfo, String sessionId, int errorCode)
    {
        write(pLogType, 'H', pLogInfo, pShortInfo, sessionId, errorCode);
    }

    private static void write(int pLogType, char eventType, String pLogInfo, String pShortInfo, String sessionId, int errorCode)
    {
        String date, time;
        String logging;

        // DEBUG does nothing, not even a GUI event; any value outside 0 to 4 is only reported on
        // standard output.
        switch (pLogType)
        {
        case VS_LOGGER_DEBUG:
            break;
        case VS_LOGGER_INFO:
        case VS_LOGGER_WARN:
        case VS_LOGGER_ERROR:
        case VS_LOGGER_FATAL:
            try
            {
                Date now = new Date();
                synchronized (VSLogger.class)
                {
                    date = sdfDate.format(now);
                    time = sdfTime.format(now);
                }

                // 输出不同类别的事件
                EventInfo event = EventInfo.createEvent(eventType, sessionId, pLogInfo, pShortInfo, errorCode);
                // The GUI event is sent before any file is touched and outside the lock; if it
                // throws, the catch below skips both file writes.
                LegacyEngine.getInstance().getGuiListener().onEvent(event);

                // 写通用日志
                logging = time + " [" + sessionId + "] " + pLogInfo;
                // One lock covers the date check, both writes and both flushes, so concurrent
                // callers' lines reach both files in the same order and fwSys cannot be swapped
                // between them.
                synchronized (VSLogger.class)
                {
                    FileWriter fw = systemWriter(date);
                    fw.write(logging + ls);
                    fw.flush();

                    // 写操作员的日志
                    fw = getWriter(sessionId, date);
                    fw.write(logging + ls);
                    fw.flush();
                }
            } catch (Throwable t)
            {
                // Any failure is only printed, including a null session id, which Hashtable
                // rejects; if the system write fails, the session write is skipped.
                System.out.println("Fail to save the log file: " + t.getMessage());
            }
            break;
        default:
            System.out.println("Invalid log type: " + pLogType);
        }
    }

    /**
     * Called with the class lock held. It opens a file on first use. When the date differs from
     * fwSysDate, it closes the current file through release, which is reentrant on the same lock,
     * and opens the new date's file.
     */
    private static FileWriter systemWriter(String date) throws IOException
    {
        if (fwSys == null)
        {
            fwSys = openSysWriter(date);
        } else
        {
            if (fwSysDate == null || !fwSysDate.equals(date))
            {
                release();
                fwSys = openSysWriter(date);
            }
        }

        return fwSys;
    }

    private static FileWriter openSysWriter(String date) throws IOException
    {
        // Append mode lets restarts on one day share a file; the dashed line here and the one from
        // release bracket each open period.
        String fileName = dir + "system" + date + ".log";
        FileWriter fw = new FileWriter(fileName, true);
        fw.write("--------------------" + ls);

        fwSysDate = date;
        return fw;
    }

    private static FileWriter getWriter(String sessionId, String date) throws IOException
    {
        if (logs.containsKey(sessionId))
        {
            return logs.get(sessionId);
        }

        String fileName = getFileName(sessionId, date);
        FileWriter fw = new FileWriter(fileName, true);
        logs.put(sessionId, fw);

        return fw;
    }

    private static String getFileName(String sessionId, String date)
    {
        // Only the file name uses the trimmed id. Ids that differ only in surrounding spaces get
        // separate map entries but write to the same file.
        return dir + date + "_" + sessionId.trim() + ".log";
    }

    public static synchronized void releaseFile(String sessionId)
    {
        if (logs.containsKey(sessionId))
        {
            try
            {
                logs.get(sessionId).close();
                logs.remove(sessionId);
            } catch (IOException ex)
            {
                System.out.println("Fail to release log file: " + ex.getMessage());
            }
        }
    }

    public static synchronized void release()
    {
        try
        {
            // fwSys is cleared only after a successful close, but fwSysDate is always cleared.
            // Either way, the next systemWriter call opens a fresh writer.
            if (fwSys != null)
            {
                fwSys.write("--------------------" + ls);
                fwSys.close();
                fwSys = null;
            }
        } catch (IOException ex)
        {
            System.out.println("Failed to release log file: " + ex.getMessage());
        }

        fwSysDate = null;
    }
}
