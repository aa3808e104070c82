/*
 * Keeps the local clock in step with an NTP server on one background thread. The constructor
 * starts that thread only when the configured interval is positive. The thread sets the client
 * timeout once, then repeats a sync and a sleep of that interval. Each sync reuses the last server
 * that answered. With no such server, it queries each candidate from the users' link pairs in turn
 * until one replies; a failed query clears the server so the next round searches again. On a
 * reply, the measured offset is added to the current time, and the result is applied with the
 * Windows date and time commands.
 */
package sse.ngts.val2legacy.time;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;
import org.apache.log4j.Logger;

import sse.ngts.val2legacy.configuration.Configuration;
import sse.ngts.val2legacy.configuration.SystemConfiguration;
import sse.ngts.val2legacy.data.bean.LinkPair;
import sse.ngts.val2legacy.data.bean.UserInfo;
import sse.ngts.val2legacy.exception.ConfigurationException;

/**
 * 简单的NTP校时处理器
 *
 */
public class NTPTimeProcessor {
	private static Logger log = Logger.getLogger("NTPTimeProcessor");
	
	private static NTPTimeProcessor instance = null;
	
	public static NTPTimeProcessor instance() {
		if (instance == null) {
			instance = new NTPTimeProcessor();
		}
		return instance;
	}
	
	private DateFormat df_date;
	private SimpleDateFormat df_time;
	
	/**
	 * Group 1 keeps the time up to two fractional digits and drops the third, so "09:30:15.123"
	 * becomes "09:30:15.12"; a formatted time of any other shape is only logged as invalid.
	 */
	private static Pattern patternTime = Pattern.compile("([0-9]{2}:[0-9]{2}:[0-9]{2}[.][0-9]{2})[0-9]");
	
	private NTPTimeProcessor() {
		// Short date in the default locale, passed as text to the date command, so its shape
		// follows that locale.
		df_date = DateFormat.getDateInstance(DateFormat.SHORT);
		df_time = new SimpleDateFormat("HH:mm:ss.SSS");
		
		// An interval of zero or less means no timer thread, so no sync is ever done.
		if (Configuration.getInstance().getNTPInterval() > 0) {
			new Thread(new NTPTimer(), "EzOES-NTP-Timer").start();
		}
	}
	
	private class NTPTimer implements Runnable {
		private InetAddress svrAddr = null;
		/**
		 * Filled only while empty, so the candidate list is built once and kept for every later
		 * search.
		 */
		private List<LinkPair> linkList = new ArrayList<LinkPair>();
		NTPUDPClient client = new NTPUDPClient();
		
		@Override
		public void run() {
			try {
				Configuration cfg = Configuration.getInstance();
				client.setDefaultTimeout(cfg.getNTPTimeout());
				// Ends only through a ConfigurationException or another Throwable; an interrupt
				// during the sleep is ignored and the loop goes on.
				while (true) {
					syncTime();
					try { Thread.sleep(cfg.getNTPInterval()); } catch (InterruptedException ex) {}
				}
			} catch (ConfigurationException ex) {
				//如果ConfigurationException异常，则NTPTimer中止，不再进行任何NTP时间同步处理
				log.error("Can not get operator information, timer stopped", ex);
			} catch (Throwable t) {
				//捕获所有不可预期的错误
				log.error("", t);
			}
		}
		
		private void syncTime() throws ConfigurationException {
			TimeInfo ti = null;
			if (svrAddr == null) {
				//寻找一台可用NTP Server
				if (linkList.isEmpty()) {
					UserInfo[] users = null;
					users = SystemConfiguration.getInstance().getAllUsers();
					for (UserInfo user : users) {
						linkList.addAll(user.getLinkPairLst());
					}
				}
				// Candidates are tried in user order, then link-pair order; the first that both
				// resolves and answers becomes the cached server.
				for (LinkPair link : linkList) {
					InetAddress addr = getAddr(link);
					if (addr == null) {
						continue;
					}
					ti = getTimeInfo(addr);
					if (ti == null) {
						continue;
					}
					svrAddr = addr;
					break;
				}
			} else {
				ti = getTimeInfo(svrAddr);
			}
			// Null here means no candidate answered or the cached server failed, so the next round
			// starts a new search.
			if (ti == null) {
				svrAddr = null;
			} else {
				updateSystemTime(ti);
			}
		}
		
		private void updateSystemTime(TimeInfo ti) {
			try {
				ti.computeDetails();
				// The offset is in milliseconds: with the clock at 10:00:00.000 and an offset of
				// 250, the new time is 10:00:00.250.
				Date beTime = new Date(System.currentTimeMillis() + ti.getOffset());
				String date = df_date.format(beTime);
				String time = df_time.format(beTime);
				//设置日期
				log.info("NEW TIME: " + date + " " + time);
				Process proc = Runtime.getRuntime().exec("cmd /c date " + date);
				InputStreamReader isr = new InputStreamReader(proc.getInputStream());
				BufferedReader br = new BufferedReader(isr);
				// Only the first output line of the command is read and logged.
				String res = br.readLine();
				br.close();
				isr.close();
				proc.getErrorStream().close();
				proc.getOutputStream().close();
				proc.waitFor();
				if (res != null && res.length() > 0) {
					log.info(res);
				}
				//设置时间，精确到0.01秒
				if (patternTime.matcher(time).matches()) {
					time = patternTime.matcher(time).replaceAll("$1");
					proc = Runtime.getRuntime().exec("cmd /c time " + time);
					isr = new InputStreamReader(proc.getInputStream());
					br = new BufferedReader(isr);
					res = br.readLine();
					br.close();
					isr.close();
					proc.getErrorStream().close();
					proc.getOutputStream().close();
					proc.waitFor();
					if (res != null && res.length() > 0) {
						log.info(res);
					}
				} else {
					log.warn("Invalid time " + time);
				}
			} catch (Exception e) {
				log.error("", e);
			}
		}
		
		/**
		 * An unknown host gives null, so the search loop skips that link.
		 */
		private InetAddress getAddr(LinkPair link) {
			long time = System.currentTimeMillis();
			try {
				InetAddress addr = InetAddress.getByName(link.getCsIP());
				log.debug("Got address by name " + addr + " " + (System.currentTimeMillis() - time) + "ms");
				return addr;
			} catch (UnknownHostException ex) {
				log.warn("Can not connect to " + link.getCsIP() + ": " + ex.getMessage());
				return null;
			}
		}
		
		/**
		 * Any IOException, including a timeout set from the configuration, gives null, and the
		 * caller treats that server as unavailable.
		 */
		private TimeInfo getTimeInfo(InetAddress addr) {
			long time = System.currentTimeMillis();
			try {
				TimeInfo info = client.getTime(addr);
				log.debug("Time received from " + addr + " " + (System.currentTimeMillis() - time) + "ms");
				return info;
			} catch (IOException ex) {
				log.warn(ex.getMessage() + ", server: " + addr);
				return null;
			}
		}
	}
}
