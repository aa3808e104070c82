/*
 * Derives the market phase and related times from the host clock, shifted by the configured time
 * gap, and from the phase boundaries in Configuration. Two time forms are used. getTradingPhase
 * compares milliseconds of the day against the millis phase arrays. The period, description and
 * close-time helpers compare HHmmssSSS integers, such as 93000000 for 09:30:00.000, against the
 * other phase arrays. GlobalOrderFeeder uses getTradingPhase to decide when to feed orders.
 */
package sse.ngts.val2legacy;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import sse.ngts.val2legacy.configuration.Configuration;

/**
 * Util to get Trading-phase/Trading-terminal status
 */
public final class ScheduleUtils {

    public static final int NOTREADY = -1;
    public static final int TRIAL = 1;
    public static final int TRADE = 2;
    public static final int BREAK = 3;
    public static final int ENDING = 4;
    public static final int CLOSED = 5;
    public static final int GTSNOTAVAILABLE = 6;
    
    public static final String TRADE_DESC = "开市";
    
    public static final String TRADE_BEFORE_DESC = "开市前";
    public static final String BREAK_DESC = "休市";
    public static final String CLOSED_DESC = "闭市";

    private static Configuration conf = Configuration.getInstance();
    /**
     * Shared formatters that use the JVM default time zone, which EZOES sets at startup.
     */
    private static SimpleDateFormat sdf = new SimpleDateFormat("HHmmssSSS");
    private static SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm:ss");

    /**
     * Nine zeros, one for each digit of the HHmmssSSS form that formatTimeDesc pads to.
     */
    private static final char[] ZERO_FILL_ARRAY = {'0', '0', '0', '0', '0', '0', '0', '0','0'};
    
    /**
     * 得到当前市场状态, -1-》开市前 1-》试撮合 2-》交易 3-》休市 4-》收盘前 5-》闭市 6-》无交易时段配置
     */
    public static int getTradingPhase() {
        int[] phasestart = conf.getPhaseStartMillis();
        int[] phaseend = conf.getPhaseEndMillis();
        if(phasestart == null || phaseend == null) {
            return GTSNOTAVAILABLE;
        }
        if(phasestart.length == 0) {
        	return GTSNOTAVAILABLE;
        }
        
        // cTime 为当日的毫秒数
        int cTime = getHostTimeMillis();
        if (cTime < phasestart[0]) {
            return NOTREADY;
        }
          
        // 时段开始后的试撮合周期内为TRIAL, 到phaseend之前为TRADE或ENDING;
        // 落在前一时段结束与下一时段开始之间则为休市;
        for (int i = 0; i < phasestart.length; i++) {
            // Phases are scanned in order. Take phases 09:30-11:30 and 13:00-15:00 with a
            // one-minute trial window: 12:00 matches nothing in phase 0, falls before phase 1
            // starts and gives BREAK, while 15:30 passes both phases and falls through to CLOSED.
            if(cTime >= phasestart[i]) {
                // The first trial-length-plus-ahead milliseconds after each phase start report
                // TRIAL, including the start of later phases after a break.
                if((cTime - phasestart[i]) < (conf.getTrialPeriodLength() + Configuration.getInstance().getTrialAhead())) {
                    return TRIAL;
                }else if(cTime <= phaseend[i]) {
                	// The last endingPeriodLength milliseconds up to and including phaseend report
                	// ENDING.
                	if(phaseend[i] - cTime < conf.getEndingPeriodLength()) {
                		return ENDING;
                	} else {
                		return TRADE;
                	}
                }
            } else if(i>0) {
                return BREAK;
            }
        }
        
        return CLOSED;
    }
    
    /**
     * 得到交易阶段描述
     */
    public static String getTradingPhaseDesc() {
        String phaseDesc = "";

        int phase = getTradingPhase();

        // GTSNOTAVAILABLE has no case, so it yields the empty string.
        switch (phase) {
            case NOTREADY:
                phaseDesc = ScheduleUtils.TRADE_BEFORE_DESC;
                break;
            case TRIAL:
            case TRADE:
            case ENDING:
            	phaseDesc = ScheduleUtils.TRADE_DESC;
                break;
            case BREAK:
                phaseDesc = ScheduleUtils.BREAK_DESC;
                break;
            case CLOSED:
                phaseDesc = ScheduleUtils.CLOSED_DESC;
                break;
        }
        return phaseDesc;
    }
    
    /**
     * 得到当前Host系统时间
     */
    public static int getHostTime() {
        Date date = new Date(System.currentTimeMillis() + Configuration.getInstance().getTimeGap());
        // Formatting as HHmmssSSS and parsing the result drops the leading zero, so 09:30:00.000
        // becomes 93000000. The largest value, 235959999, fits in an int.
        return Integer.parseInt(sdf.format(date));
    }
    
    /**
     * 得到当前Host系统时间在当日的毫秒数
     */
    public static int getHostTimeMillis() {
        Date date = new Date(System.currentTimeMillis() + Configuration.getInstance().getTimeGap());
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // The same shifted instant as milliseconds since local midnight; for example, 09:30:00.000
        // gives 34200000.
        return cal.get(Calendar.HOUR_OF_DAY)*60*60*1000 
            + cal.get(Calendar.MINUTE)*60*1000 
            + cal.get(Calendar.SECOND)*1000
            + cal.get(Calendar.MILLISECOND);
    }
    
    
    /**
     * 得到当前Host系统时间,格式为00:00:00
     */
    public static String getHostTimeDesc() {
        Date date = new Date(System.currentTimeMillis() + Configuration.getInstance().getTimeGap());
        return sdf2.format(date);
    }

    /**
     * 得到当前Host系统时间,格式为00:00:00
     */
    public static String getHostTimeDescForOrdwth2() {
        int[] phasestart = conf.getPhaseStart();
        int[] phaseend = conf.getPhaseEnd();
        if(phasestart == null || phaseend == null) {
            return "";
        }
        if(phasestart.length == 0) {
            return "";
        }
        
        int cTime = getHostTime();
        if (cTime < phasestart[0]) {
            return "";
        }

        int phaseCount = phasestart.length;
        // Inside a phase this shows the current time, in a gap it shows the end of the earlier
        // phase, and after the last phase it shows that phase's end. For example, with phases
        // 093000000-113000000 and 130000000-150000000, 12:00 shows 11:30:00.
        for (int i = 0; i < phaseCount - 1; i++) {
            if (cTime <= phaseend[i]) {
                return formatTimeDesc(cTime);
            }
            if (cTime < phasestart[i + 1]) {
                return formatTimeDesc(phaseend[i]);
            }
        }

        if (cTime <= phaseend[phaseCount - 1]) {
            return formatTimeDesc(cTime);
        } else {
        	return formatTimeDesc(phaseend[phaseCount - 1]);
        }
    }

    /**
     * 时间格式为hhmmssSSS，转换为 HH:MM:ss
     */
    private static String formatTimeDesc(int time) {
        String value = String.valueOf(time);

        // Restores the leading zeros so the substrings line up: 93000000 becomes 093000000 and
        // formats as 09:30:00, dropping the milliseconds.
        if (value.length() < 9) {
            StringBuffer sb = new StringBuffer();
            sb.append(ZERO_FILL_ARRAY, 0, 9 - value.length());
            sb.append(value);
            value = sb.toString();
        }
        
        StringBuffer sb = new StringBuffer();
        sb.append(value.substring(0, 2));
        sb.append(':');
        sb.append(value.substring(2, 4));
        sb.append(':');
        sb.append(value.substring(4 , 6));
        
        return sb.toString();
    }

    /**
     * 得到当前Host系统时间在交易date内的周期序号: 开市前为-1，开市集合为0, 交易阶段为1,2, 3
     */
    public static int getTradePeriodNum() {
        int periodNum = -1;
        
        int[] phasestart = conf.getPhaseStart();
        int[] phaseend = conf.getPhaseEnd();
        if(phasestart == null || phaseend == null) {
            return periodNum;
        }
        
        int cTime = getHostTime();

        // Both ends are inclusive. A time in a gap between phases returns -1, the same as a time
        // outside all phases.
        for (int i = 0; i < phasestart.length; i++) {
            if ((cTime >= phasestart[i]) && (cTime <= phaseend[i])) {
                return i;
            }
        }

        return periodNum;
    }
    
    /**
     * 判断系统当前时间是否处于交易过程中, 是则返回true,含 开市集合竞价
     */
    public static boolean isTradingPhase() {
        return (getTradePeriodNum() > -1);
    }
    
    /**
     * 判断系统当前时间是否处于连续竞价段, 是则返回true
     */
    public static boolean isCTTradingPhase() {
    	// Excludes period 0, so only the second and later phases count.
    	return getTradePeriodNum() > 0;
    }
    
    public static boolean timeout(long start, int timeout) {
        long gap = System.currentTimeMillis() - start;
        // A start in the future, as after the clock steps back, counts as timed out.
        if(gap < 0) {
            return true;
        }
        
        return gap >= timeout;
    }
    
    /**
     * 判断系统当前时间是否大于收市时间, 是则返回true
     */
    public static boolean isMarketClosed() {
        // The comparison is between plain integers, so the configured close time must use the same
        // HHmmssSSS form for the result to be meaningful.
        return getHostTime() > Configuration.getInstance().getMarketCloseTime();
    }

}
