/*
 * Runs a loop about every 500 ms that calls the main dialog's time and trading-phase updates and
 * repaints its event table. On three separately configured intervals it also resets running
 * operators' order rates, pushes their sent, response and trade fields to the UI, and writes the
 * status file. Each interval keeps its own last-run time.
 */
package sse.ngts.val2legacy.ui;

import org.apache.log4j.Logger;

import sse.ngts.val2legacy.LegacyEngine;
import sse.ngts.val2legacy.ScheduleUtils;
import sse.ngts.val2legacy.configuration.Configuration;
import sse.ngts.val2legacy.configuration.GUIConstant;
import sse.ngts.val2legacy.data.bean.OperatorInfo;
import sse.ngts.val2legacy.monitor.StatusWriter;
import sse.ngts.val2legacy.session.Operator;

public class UIDaemon implements Runnable {
	private static Logger log = Logger.getLogger("UIDaemon");
	private static final int INTERVAL = 500;
	private long lastTime = 0;
	private long lastTimeRate = 0;
	private boolean running = false;
	private long lastTimeUIRefresh = 0;

	private static UIDaemon instance = null;

	/**
	 * Creating the instance starts the thread, so the first call starts the daemon.
	 */
	public static UIDaemon getInstance() {
		if (null == instance) {
			instance = new UIDaemon();
		}
		return instance;
	}

	private UIDaemon() {
		new Thread(this, "EZOES-UIDAEMON").start();
	}

	public void run() {
		// Keeps run from being entered a second time on the same object.
		if (running)
			return;
		running = true;
		for (;;) {
			try {
				mainLoop();
			} catch (Throwable t) {
				log.error("", t);
			}
			try {
				Thread.sleep(INTERVAL);
			} catch (Throwable t) {
				log.error("", t);
			}
		}
	}

	private void mainLoop() {
		if (ScheduleUtils.timeout(lastTimeRate, Configuration.getInstance().getOrderRateInterval())) {
			// The time is recorded before the work, so a slow pass does not delay the next one.
			lastTimeRate = System.currentTimeMillis();
			for (Operator oper : LegacyEngine.getInstance().getOpers()) {
				if (oper.getOperInfo().getState() == OperatorInfo.STATUS_RUNNING) {
					oper.resetOrdersRate();
					oper.updateUI(GUIConstant.FLD_CAPABILITY);
				}
			}
		}

		if (ScheduleUtils.timeout(lastTimeUIRefresh, Configuration.getInstance().getUiRefreshInterval())) {
			lastTimeUIRefresh = System.currentTimeMillis();
			for (Operator oper : LegacyEngine.getInstance().getOpers()) {
				if (oper.getOperInfo().getState() == OperatorInfo.STATUS_RUNNING) {
					oper.updateUI(GUIConstant.FLD_SENT);
					oper.updateUI(GUIConstant.FLD_RESPONSE);
					oper.updateUI(GUIConstant.FLD_TRADE);
				}
			}
		}

		// Errors from the GUI updates are caught here so they do not skip the status-file update
		// below.
		try {
			MainOperationDlg.getInstance().updateGUITime();
			String phaseDesc = ScheduleUtils.getTradingPhaseDesc();
			MainOperationDlg.getInstance().updateGUIPhaseDesc(phaseDesc);
		} catch (Throwable t) {
			log.error("Fail to process daemon task: ", t);
		}

		if (ScheduleUtils.timeout(lastTime, Configuration.getInstance().getMonitorRefreshInterval())) {
			lastTime = System.currentTimeMillis();
			try {
				StatusWriter.getInstance().updateStatus(Configuration.getInstance().getShareType(),
						LegacyEngine.getInstance().getOpers());
			} catch (Throwable ex) {
				log.warn("Fail to update status file: ", ex);
			}
		}

		MainOperationDlg.getInstance().getSysInfoTable().repaint();
	}
}
