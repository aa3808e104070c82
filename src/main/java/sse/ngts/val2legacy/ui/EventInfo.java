/*
 * Immutable event record shown in the system log view. createEvent stamps the current date and its
 * HH:mm:ss text; it is synchronized because the shared SimpleDateFormat is not thread-safe. The
 * other factories pass fixed types and fields to it, except createBeNoticeEvent, which stores the
 * given time text and leaves date null and the error code at -1.
 */
package sse.ngts.val2legacy.ui;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 事件对象，系统日志调用
 *
 */
public class EventInfo {

    public static final char INFORMATION_TYPE = 'M';//信息
    public static final char LOCAL_ERROR_TYPE = 'L';//本地资源错误
    public static final char HOST_ERROR_TYPE = 'H';//主机错误
    public static final char REC_GAP_PROMPT_INFO_TYPE = 'G';//收到的消息序号gap提示
    public static final char GLOBAL_TIME_SCHEDULE_UPDATE = 'U';//系统参数发生变化
    public static final char BE_NOTICE_TYPE = 'B';
    /**
     * Marks an event with no error code; getErrorCodeStr turns it into an empty string.
     */
    public static final int ERR_COD_EMPTY = -1;

    private static SimpleDateFormat fmt = new SimpleDateFormat("HH:mm:ss");

    private String time = null; //用字符串表示的时间(HH:mm:ss)，便于显示事件
    private Date date = null; //用Date表示的时间
    private String operator = null; //操作员
    private int errorCode = ERR_COD_EMPTY; //错误代码
    private String info = null; //提示信息
    private String shortInfo = null; //简短提示信息
    private char type; //'M'为信息,'L'为本地错误,'H'为主机错误

    private EventInfo() {
    }

    public static synchronized EventInfo createEvent(char type, String sessionId, String info, String shortInfo, int errorCode) {
        EventInfo eventInfo = new EventInfo();
        eventInfo.type = type;
        eventInfo.info = info;
        eventInfo.operator = sessionId;
        eventInfo.errorCode = errorCode;
        eventInfo.date = new Date();
        eventInfo.time = fmt.format(eventInfo.date);
        eventInfo.shortInfo = shortInfo;
        return eventInfo;
    }

    public static EventInfo createPromptGapEvent(String sessionId, int seqNo) {
        // The sequence number is kept as text in info, e.g. 57 gives "57".
        return createEvent(REC_GAP_PROMPT_INFO_TYPE, sessionId, seqNo + "", null, ERR_COD_EMPTY);
    }

    public static EventInfo createGTSUpdateEvent() {
        // Carries only its type; operator and both texts are null.
        return createEvent(GLOBAL_TIME_SCHEDULE_UPDATE, null, null, null, ERR_COD_EMPTY);
    }
    
    public static EventInfo createBeNoticeEvent(String sessionId, String info, String time) {
    	EventInfo operInfoEventInfo = new EventInfo();
        operInfoEventInfo.type = BE_NOTICE_TYPE;
        operInfoEventInfo.info = info;
        operInfoEventInfo.operator = sessionId;
        operInfoEventInfo.time = time;
        return operInfoEventInfo;
    }
    
    public static EventInfo createReqResendEvent(String sessionId, String info) {
    	return createEvent(INFORMATION_TYPE, sessionId, info, null, ERR_COD_EMPTY);
    }

    public int getErrorCode() {
        return errorCode;
    }

    /**
     * Code 0 gives "0", while -1 gives "".
     */
    public String getErrorCodeStr() {
        if (errorCode == ERR_COD_EMPTY) {
            return "";
        } else {
            return errorCode + "";
        }
    }

    public String getInfo() {
        return info;
    }

    public String getOperator() {
        return operator;
    }
    
    public String getTime() {
        return time;
    }

    public char getType() {
        return type;
    }

    public Date getDate() {
        return date;
    }

    public String getShortInfo() {
        return shortInfo;
    }
}
