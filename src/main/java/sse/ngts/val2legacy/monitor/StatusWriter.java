/*
 * Overwrites the monitor status file on each call with INI-style sections. [OESStatus] holds the
 * start mode, version, share type, operator count and overall warning level. One
 * [OperatorStatus.n] section follows per operator, numbered from 1, then [NOTICE] when the main
 * dialog has a notice, then [TIME]. The class also owns the date format shared with the command
 * files.
 */
package sse.ngts.val2legacy.monitor;

import java.io.FileOutputStream;
import java.io.IOException;
import java.text.FieldPosition;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

import sse.ngts.val2legacy.EZOES;
import sse.ngts.val2legacy.LegacyEngine;
import sse.ngts.val2legacy.configuration.Configuration;
import sse.ngts.val2legacy.configuration.Version;
import sse.ngts.val2legacy.data.bean.OperatorInfo;
import sse.ngts.val2legacy.session.Operator;
import sse.ngts.val2legacy.ui.MainOperationDlg;

/**
 * 写运行状态文件
 */
public class StatusWriter 
{
    /**
     * Shared format: an 8-digit date, a space, then the time with milliseconds after a comma. It
     * stamps the status and result files and parses command timestamps. SimpleDateFormat keeps
     * internal state, so all three uses share one instance, whose format and parse are synchronized.
     */
    public static final SimpleDateFormat sdf=new SimpleDateFormat("yyyyMMdd HH:mm:ss,SSS") {
        // DateFormat's one-argument format(Date) and parse(String) both delegate to these two
        // methods, so synchronizing them covers the calls made elsewhere.
        public synchronized StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition pos) {
            return super.format(date, toAppendTo, pos);
        }
        public synchronized Date parse(String text, ParsePosition pos) {
            return super.parse(text, pos);
        }
    };

    private static StatusWriter instance = null;

    private StatusWriter(){}
    
    public static synchronized StatusWriter getInstance() {
        if (instance == null) {
        	instance = new StatusWriter();
        }
        return instance;
    }
    
    /**
     * An instance field, so the configured path is read once, when getInstance first creates the
     * writer.
     */
    private String fileName = Configuration.getInstance().getMonitorStatusFile();
    
	private String ls = System.getProperty("line.separator");
	private String eq = " = ";
	
	/**
	 * users must be non-null with non-null entries; an empty array yields OperatorTotal = 0 and no
	 * operator sections.
	 */
	public void updateStatus(String shareType, Operator[] users) throws IOException {
		StringBuffer status = new StringBuffer();
		status.append("[OESStatus]").append(ls);
		status.append("StartMode").append(eq).append(EZOES.getOESMode()).append(ls);
		status.append("OESVersion").append(eq).append(Version.instance().getVersionAttr()).append(ls);
		status.append("OESType").append(eq).append(shareType).append(ls);
		status.append("OperatorTotal").append(eq).append(users.length).append(ls);
		status.append("WarningLevel").append(eq).append(LegacyEngine.getInstance().getWarningLevel()).append(ls);
		status.append(ls);

		OperatorInfo oi = null;
		for (int i = 0; i < users.length; i++) {
			oi = users[i].getOperInfo();
			status.append("[OperatorStatus.").append(i + 1).append("]").append(ls);
			// The identifier is pbu followed by operator with no separator, so P1 and 001 give
			// P1001; the same string is the session id looked up below.
			status.append("Operator").append(eq).append(oi.getPbu() + oi.getOperator()).append(ls);
			status.append("Status").append(eq).append(oi.getState()).append(ls);
			status.append("Work").append(eq).append(oi.getWork()).append(ls);
			status.append("CSIP").append(eq).append(oi.getCsip()).append(ls);
			status.append("LocalIP").append(eq).append(oi.getLocalip()).append(ls);
			status.append("OrdNumSubmitted").append(eq).append(oi.getOrderCount()).append(ls);
			status.append("OrdNumConfirmed").append(eq).append(oi.getConfirmCount()).append(ls);
			status.append("TradeNumber").append(eq).append(oi.getTradeCount()).append(ls);
			status.append("Capability").append(eq).append(oi.getCapability()).append(ls);
			status.append("ProcessRate").append(eq).append(users[i].getProcessRate()).append(ls);
			status.append("MaxOrderNumber").append(eq).append(oi.getMaxRecNum()).append(ls);
            // Requires the operator to be registered in LegacyEngine under that combined id, since
            // the result is used without a null check.
            Operator oper = LegacyEngine.getInstance().getOperBySesId(oi.getPbu()+oi.getOperator());
			status.append("WarningLevel").append(eq).append(oper.getWarningLevel()).append(ls);
			status.append(ls);
		}
		
		String notice = MainOperationDlg.getInstance().getNotice();
		// A null or empty notice leaves out the whole section.
		if(notice!=null && notice.length()>0){
	        status.append("[NOTICE]").append(ls);
	        status.append("Content").append(eq).append(notice).append(ls).append(ls);
		}

		status.append("[TIME]").append(ls);
		status.append("Time").append(eq).append(sdf.format(new Date(System.currentTimeMillis()))).append(ls);
		
		write(status.toString());
	}

	private void write(String str) throws IOException {
	    FileOutputStream fw = null;
		try {
			// With append set to false the whole file is replaced, and getBytes uses the platform
			// default charset. A failure closes the stream and rethrows to the caller.
			fw = new FileOutputStream(fileName, false);
			fw.write(str.getBytes());
			fw.flush();
			fw.close();
		} catch (IOException e) {
			if (fw != null)
				try {
					fw.close();
				} catch (IOException ioe) {
				}
			throw e;
		}
	}
}
