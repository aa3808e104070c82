package sse.ngts.val2legacy.session;

import org.apache.log4j.Logger;

import sse.ngts.common.dispose.Disposable;
import sse.ngts.val2legacy.internalmonitor.InternalMonitorListener;
import sse.ngts.val2legacy.internalmonitor.InternalMonitorManager;

/**
 * The controllable class.  It implements the InternalMonitorListener, Disposable interfaces.
 */
public abstract class Controllable implements InternalMonitorListener, Disposable {

	/**
	 * Holds three independent flags: running (start/stop), blocked (pause/resume) and stopped
	 * (started/terminated). Initially it is not running, not blocked, and terminated.
	 */
	private static Logger log = Logger.getLogger("Controllable");
	private boolean running = false;
	private boolean blocked = false;
	private boolean stopped = true;

	public abstract String getName();

	public Controllable() {
	}

	/**
	 * To change this controlller to be blocked.
	 */
	public void pause() {
		// Logs only on an actual change; repeated calls are harmless.
		if (!blocked) {
			log.info(getName() + " paused");
		}

		blocked = true;

	}

	/** to change this controlller to be resumed.
	 */
	public void resume() {
		if (blocked) {
			log.info(getName() + " resumed");
		}

		blocked = false;
	}

	/** to change this controlller to be stopped.
	 */
	public void stop() {
		if (running) {
			log.info(getName() + " is changed to be NOT RUNNING");
		}

		running = false;
		// stop and start also remove and add the monitor listener.
		InternalMonitorManager.removeListener(this);
	}

	/** to change this controlller to be started.
	 */
	public void start() {
		if (!running) {
			log.info(getName() + " is changed to be RUNNING");
		}
		running = true;
		InternalMonitorManager.addListener(this);
	}

	/**@return true to indicate that it is running; false otherwise 
	 */
	public boolean isRunning() {
		return running;
	}

	/**@return true to indicate that it is blocked; false otherwise 
	 */
	public boolean isBlocked() {
		return blocked;
	}

	/**@return true to indicate that it is terminated; false otherwise 
	 */
	public boolean isTerminated() {
		// Reflects started/terminated only, not stop, so an object can be not running yet not
		// terminated.
		return stopped;
	}

	/** 
	 * to mark this controlller as no longer terminated.
	 */
	public void started() {
		if (stopped) {
			log.info(getName() + " started");
		}

		stopped = false;
	}

	/** to mark this controlller as terminated.
	 */
	public void terminated() {
		if (!stopped) {
			log.info(getName() + " terminated");
		}

		stopped = true;
	}

	/** to remove the listener */
	public void dispose() {
		InternalMonitorManager.removeListener(this);
	}
}
