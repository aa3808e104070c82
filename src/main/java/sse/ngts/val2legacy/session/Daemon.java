/*
 * Runs a background thread that loops every INTERVAL ms. Once the configured GTS inquiry interval
 * has passed, it sends one global time schedule inquiry through the first running operator. On
 * every pass it also checks trade confirmation status for each running operator that has CJHB
 * recovery selected.
 */
package sse.ngts.val2legacy.session;

import org.apache.log4j.Logger;

import sse.ngts.val2legacy.LegacyEngine;
import sse.ngts.val2legacy.ScheduleUtils;
import sse.ngts.val2legacy.configuration.Configuration;
import sse.ngts.val2legacy.data.bean.OperatorInfo;

/** The Daemon class runs repeatedly to inquire the Global Time Schedule. */
public class Daemon implements Runnable {

	private static Logger log = Logger.getLogger("Daemon");
	private static final int INTERVAL = 50;
	private static Daemon instance = null;

	/** the getInstance method.
	 * @return the Daemon object.
	 */
	public static Daemon getInstance() {
		if (instance == null) {
			instance = new Daemon();
		}
		return instance;
	}
	private long lastTime = 0L;
	private boolean running = false;

	/** the constructor.
	 */
	private Daemon() {
		// The constructor starts the thread, so the first getInstance call starts the polling.
		new Thread(this, "EZOES-DAEMON").start();
	}

	/** the run method. 
	 */
	@Override
	public void run() {
		if (running) {
			return;
		}

		running = true;
		lastTime = System.currentTimeMillis();

		// Errors are logged and the loop goes on, but a failed pass skips its sleep.
		while (true) {
			try {
				mainLoop();
				Thread.sleep(INTERVAL);
			} catch (Throwable t) {
				log.error("Fail to process daemon task: ", t);
			}
		}
	}

	private void mainLoop() {
		boolean flg = false;
		Configuration conf = Configuration.getInstance();

		if (ScheduleUtils.timeout(lastTime, conf.getGTSInquiryInterval())) {
			flg = true;
		}

		for (Operator oper : LegacyEngine.getInstance().getOpers()) {
			if (oper.getOperInfo().getState() == OperatorInfo.STATUS_RUNNING) {
				// flg is cleared after one use, so only one operator inquires per interval. If no
				// operator is running, lastTime stays unchanged and the inquiry is tried again on
				// the next pass.
				if (flg) {
					lastTime = System.currentTimeMillis();
					oper.getRequester().inquireGlobalTimeSchedule();

					flg = false;
				}

				try {
					if (oper.isCjhbRecoverySelected()) {
						oper.getRequester().checkTCStatus();
					}
				} catch (Exception ex) {
					log.error("Fail to check trade confirmation: " + ex.getMessage());
				}
			}
		}
	}
}
