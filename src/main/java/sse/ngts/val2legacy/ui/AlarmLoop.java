/*
 * Single shared alarm that loops a warning sound while a flag is set. The constructor loads the
 * sound file and starts a polling thread only if the file exists; otherwise the clip stays null
 * and doAlarm and stopAlarm just log. Callers change the volatile flag under the instance lock.
 * The thread checks it every 50 ms and starts or stops the loop only when the flag differs from
 * what is playing.
 */
package sse.ngts.val2legacy.ui;

import java.applet.Applet;
import java.applet.AudioClip;
import java.io.File;
import java.net.MalformedURLException;

import org.apache.log4j.Logger;

/**
 * EzOES报盘系统告警类
 * <br>设置告警标志后循环播放告警声音，直到告警标志被清除。
 *
 */
public class AlarmLoop {
	private static final int SLEEP_TIME = 50;
	private static Logger log = Logger.getLogger("AlarmLoop");
	private final String wavFile = "./misc/warning.wav";
	
	private static AlarmLoop al = null;
	
	private volatile boolean isAlarm = false;
	private AudioClip audioClip = null;
	/**
	 * Read and written only by the polling thread, to track whether the clip is playing now.
	 */
	private boolean isAlarmNow = false;
	
	private AlarmLoop() {
		try {
			File wav = new File(wavFile);
			if ( !wav.exists() ) {
				log.warn("警报文件不存在");
				return;
			}
			audioClip = Applet.newAudioClip(wav.toURI().toURL());
			// Without the wave file this line is never reached, so no thread exists.
			new Thread(new AlarmThread(), "AlarmThread").start();
		} catch (MalformedURLException ex) {
			log.warn("malformed URL of wave file");
		}
	}
	
	public static synchronized AlarmLoop getInstance() {
		if (al == null) {
			al = new AlarmLoop();
		}
		return al;
	}
	
	public synchronized void doAlarm() {
		log.debug("Try to set alarm flag from " + isAlarm + " to " + true);
		if (audioClip == null) {
			log.warn("No action to alarm flag since the audio clip is null");
			return;
		}
		if (isAlarm) {
			log.debug("Alarm flag has already been set to true, no action needed");
			return;
		}
		if (audioClip != null && !isAlarm) {
			isAlarm = true;
			log.debug("Alarm flag is set to true");
		}
	}
	
	public synchronized void stopAlarm() {
		log.debug("Try to set alarm flag from " + isAlarm + " to " + false);
		if (audioClip == null) {
			log.warn("No action to alarm flag since the audio clip is null");
			return;
		}
		if (!isAlarm) {
			log.debug("Alarm flag has already been set to false, no action needed");
			return;
		}
		isAlarm = false;
		log.debug("Alarm flag is set to false");
	}
	
	private class AlarmThread extends Thread {
		
		@Override
		public void run() {
			log.info("AlarmThread started");
			while (true) {
				try {
					mainLoop();
					Thread.sleep(SLEEP_TIME);
				} catch (Throwable t) {
					log.error("", t);
				}
			}
		}
		
		/**
		 * Acts only on a change: a flag set twice between polls still starts the loop once, and a
		 * set then clear within 50 ms may never play.
		 */
		private void mainLoop() {
			if (isAlarm) {
				if (!isAlarmNow) {
					log.debug("Try to do alarm");
					audioClip.loop();
					log.debug("Alarm is done");
					isAlarmNow = true;
				}
			} else {
				if (isAlarmNow) {
					log.debug("Try to stop alarm");
					audioClip.stop();
					log.debug("Alarm is stopped");
					isAlarmNow = false;
				}
			}
		}
	}
}
