/*
 * Operator holds one user's trading session: it builds an OperatorInfo from the user's pbu and
 * oper code, two order queues, a DatabaseAccessor shared by a SessionReader and a SessionWriter,
 * and a Requester. login() connects the database, checks the bcan configuration and logs in
 * through the requester. init() checks and counts database records under a lock shared by all
 * operators, then fetches reference data. started() starts the writer and then the reader. Each
 * logout path moves the state to LOGOUTTING under statusLock, then runs terminate, the requester
 * logout and stopped, which waits for reader and writer, closes the connection and resets the
 * displayed info.
 */
package sse.ngts.val2legacy.session;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

import sse.ngts.connector.cs.ref.InqCommonRef;
import sse.ngts.val2legacy.LegacyEngine;
import sse.ngts.val2legacy.configuration.Configuration;
import sse.ngts.val2legacy.configuration.GUIConstant;
import sse.ngts.val2legacy.configuration.SystemConfiguration;
import sse.ngts.val2legacy.data.bean.OperatorInfo;
import sse.ngts.val2legacy.data.bean.OrderReq;
import sse.ngts.val2legacy.data.bean.UserInfo;
import sse.ngts.val2legacy.dataaccess.jsql.DatabaseAccessor;
import sse.ngts.val2legacy.dataaccess.jsql.SessionWriter;
import sse.ngts.val2legacy.exception.BackendException;
import sse.ngts.val2legacy.exception.ConfigurationException;
import sse.ngts.val2legacy.exception.ConnException;
import sse.ngts.val2legacy.exception.CookieException;
import sse.ngts.val2legacy.exception.InvalidDateRecException;
import sse.ngts.val2legacy.exception.InvalidRecNumException;
import sse.ngts.val2legacy.exception.QueueOverflowException;
import sse.ngts.val2legacy.exception.TimeOutException;
import sse.ngts.val2legacy.log.VSLogger;
import sse.ngts.val2legacy.ui.UIUtil;

public class Operator
{
	/**
	 * Reason codes for logout(int) and getCodDesc; any code other than NORMAL beeps in
	 * performLogout, and only KICKED_OUT and RECONNECT_FAIL raise an alert in stopped.
	 */
	public final static int LOGOUT_COD_NORMAL = 0;

	public final static int LOGOUT_COD_LOGIN_FAIL = 1;

	public final static int LOGOUT_COD_KICKED_OUT = 2;

	public final static int LOGOUT_COD_RECONNECT_FAIL = 3;
	
	public final static int RECONNECT_COD_NO_RESPONSE = 4;

	/**
	 * UNKNOWN maps to an empty description, so terminate writes no log line for it: msg becomes ""
	 * and the trimmed-length check fails.
	 */
	public final static int LOGOUT_COD_UNKNOWN = 99;

	private static Logger log = Logger.getLogger("Operator");

	/**
	 * Taken from the user name; used as the log key and returned by toString.
	 */
	private String sessionId = null;

	private int index = 0;

	private OperatorInfo operInfo = null;

	private UserInfo userInfo = null;

	/**
	 * Created without a capacity, so offer only fails once Integer.MAX_VALUE entries are held.
	 */
	private BlockingQueue<OrderReq> asynOrdQueue = null;
	
	/**
	 * Vector makes each single add or remove synchronized, but a check followed by a peek or poll
	 * is not atomic.
	 */
	private Vector<OrderReq> synOrdQueue = null;

	private SessionWriter sesWriter = null;

	private SessionReader sesReader = null;

	private Requester requester = null;

	private DatabaseAccessor dataAccessor = null;

	/**
	 * Guards the check-and-set of the operInfo state in login, logout and logoutByUserAction.
	 */
	private Object statusLock = null;

	/**
	 * Reset to false on every login; the setter synchronizes on this Operator, the getter does
	 * not.
	 */
	private boolean cjhbRecoverySelected = false;
	
	/**
	 * Set to YELLOW when login starts and to RED in stopped.
	 */
	private int warningLevel = 0;
	
	/**
	 * Static, so it is shared by every Operator and only one init at a time runs its database
	 * checks.
	 */
	private static Object dbQueryLock = new Object();
	
	private static final int MAX_DB_RETRY_COUNT = 3 ;
	
	/**
	 * Reset to 0 on login; needDbRetry turns false after three increases.
	 */
	private int dbRetryCount = 0;
	/**
	 * Filled by login from the column search; checkHkBcanConfig reads index 1 as bcan
	 * availability. It is null before the first login.
	 */
	private boolean[] branchIdAndBcanAvailable;
	

	/**
	 * Builds every helper once with this Operator; reader and writer share the same
	 * DatabaseAccessor. pUserInfo must be non-null because its user name is read at once.
	 */
	public Operator(UserInfo pUserInfo, int pIndex)
	{
		userInfo = pUserInfo;
		index = pIndex;
		sessionId = userInfo.getUserName();

		operInfo = new OperatorInfo(userInfo.getPbu(), userInfo.getOperCode());

		asynOrdQueue = new LinkedBlockingQueue<OrderReq>();
		synOrdQueue = new Vector<OrderReq>();

		statusLock = new Object();

		dataAccessor = new DatabaseAccessor(this);
		sesReader = new SessionReader(this, dataAccessor);
		sesWriter = new SessionWriter(this, dataAccessor);
		requester = new Requester(this);
	}

	/**
	 * Stops reader and writer, blanks both stored passwords and refreshes every UI field. For a
	 * non-NORMAL code the log text is the code's description, written to the local error log.
	 */
	private void terminate(int cod)
	{
		String msg = "开始注销操作员";
		String desc = null;
		if (cod != Operator.LOGOUT_COD_NORMAL)
		{
			msg = Operator.getCodDesc(cod);
		}
		else
		{
			desc = Operator.getCodDesc(cod);
			// With the codes shown, getCodDesc returns null for NORMAL, so nothing is appended to
			// the default text.
			if (desc != null && desc.trim().length() > 0)
			{
				msg += "(" + desc + ")";
			}
		}

		if (cod == Operator.LOGOUT_COD_NORMAL)
			VSLogger.writeInfoLog(VSLogger.VS_LOGGER_INFO, msg, "注销操作员", this.getSessionId());
		else if (msg != null && msg.trim().length() > 0)
			VSLogger.writeLocalLog(VSLogger.VS_LOGGER_ERROR, msg, "注销操作员", this.getSessionId());

		this.stopSession();

		// Clearing both passwords leaves no credentials on the UserInfo after logout.
		this.userInfo.setDbPwd("");
		this.userInfo.setPwd("");
		this.updateUI(GUIConstant.FLD_ALL);
	}

	/**
	 * Final teardown after the requester logout; only the synchronous queue is cleared, and
	 * asynchronous entries stay until clearAsynOrdQueue drains them.
	 */
	private void stopped(int cod)
	{
		VSLogger.releaseFile(sessionId);

		this.sesReader.stopped();
		this.sesWriter.stopped();
		this.requester.stopped();

		this.synOrdQueue.clear();

		// Polls every 50 ms until both reader and writer report terminated, re-issuing stop to
		// whichever still runs; there is no time limit, and the wait continues after an interrupt.
		while (!sesReader.isTerminated() || !sesWriter.isTerminated())
		{
			if (this.sesWriter.isRunning())
			{
				this.log.warn("Writer is still running while waiting for termination");
				sesWriter.stop();
			}

			if (sesReader.isRunning())
			{
				this.log.warn("Reader is still running while waiting for termination");
				sesReader.stop();
			}

			try
			{
				Thread.sleep(50);
			}
			catch (InterruptedException e)
			{
			}
		}

		/* close connection */
		dataAccessor.close();

		// Resets the displayed fields to STOP with empty strings and zero capability; STOP is also
		// the only state from which login proceeds.
		OperatorInfo operInfo = this.getOperInfo();
		operInfo.setState(OperatorInfo.STATUS_STOP);
		operInfo.setWork("");
		operInfo.setCapability(0);
		operInfo.setCsip("");
		operInfo.setLocalip("");

		this.setWarningLevel(GUIConstant.WARNING_LEVEL_RED);

		this.updateUI(GUIConstant.FLD_ALL);

		if (cod == LOGOUT_COD_KICKED_OUT || cod == LOGOUT_COD_RECONNECT_FAIL)
		{
			UIUtil.alert("操作员:" + sessionId + " " + Operator.getCodDesc(cod));
		}

		VSLogger.writeInfoLog(VSLogger.VS_LOGGER_INFO, "操作员已退出", "", this.sessionId);
	}

	/**
	 * Returns null for NORMAL and for unlisted codes, and an empty string for UNKNOWN. NO_RESPONSE
	 * converts the timeout from milliseconds with integer division: 30000 gives 30 seconds, 2500
	 * gives 2.
	 */
	static public String getCodDesc(int cod)
	{
		String msg = null;

		switch (cod)
		{
		case Operator.LOGOUT_COD_LOGIN_FAIL:
			msg = "交易员登录失败";
			break;
		case Operator.LOGOUT_COD_KICKED_OUT:
			msg = "通过其他接入点正在登录，后台强制断开";
			break;
		case Operator.LOGOUT_COD_RECONNECT_FAIL:
			msg = "与后台的连接已断开";
			break;
		case Operator.RECONNECT_COD_NO_RESPONSE:
			msg = "CS长时间（" + Configuration.getInstance().getCsRdrTimeOut() / 1000 + "秒）无响应";
			break;
		case Operator.LOGOUT_COD_UNKNOWN:
			msg = "";
			break;
		default:
			break;
		}
		return msg;
	}

	/**
	 * Logs the code's description under the host-connection label; for NORMAL the message is null.
	 */
	public void displayMessage(int cod)
	{
		VSLogger.writeInfoLog(VSLogger.VS_LOGGER_INFO, Operator.getCodDesc(cod), "连接交易主机", this.getSessionId());
	}

	/**
	 * Sets INITIALIZING, stores the exchange trade date, then runs the database steps in a fixed
	 * order under dbQueryLock. Any SQLException or InvalidRecNumException logs the error and
	 * returns false without changing the state again. It returns true only if the reference data
	 * fetch and the time schedule inquiry also succeed.
	 */
	public boolean init() throws InvalidDateRecException
	{
		operInfo.setState(OperatorInfo.STATUS_INITIALIZING);
		this.updateUI(GUIConstant.FLD_STATE);
		VSLogger.writeInfoLog(VSLogger.VS_LOGGER_INFO, OperatorInfo.getStateStr(OperatorInfo.STATUS_INITIALIZING), null,
				getSessionId());
		
		InqCommonRef.getInstance().setTradeDate(requester.getExchDate());
						

		VSLogger.writeInfoLog(VSLogger.VS_LOGGER_INFO, "开始数据库检查", "检查数据库", this.getSessionId());
		

		synchronized (dbQueryLock)
		{
			int iTmp;
			
			try
			{
				getSesReader().checkDatabase();
			}
			catch (SQLException sqle)
			{
				log.error("Fail to check database while login: ", sqle);
				logLocalException(sqle);
				return false;
			}
			catch (InvalidRecNumException irne){
				log.error("inseqencial rec_num: ",irne);
				VSLogger.writeLocalLog(VSLogger.VS_LOGGER_INFO, irne.getMessage(), null, sessionId, irne.getCode());
				
				return false;
			}

			try
			{
				// The returned count is only logged.
				iTmp = dataAccessor.synOrdwth();
			}
			catch (SQLException sqle)
			{
				log.error("Fail to sync database while login: ", sqle);
				logLocalException(sqle);
				return false;
			}

			log.info(sessionId + " OrdWth: " + iTmp + " records synchronized");

			try
			{
				// Each following query feeds one counter and refreshes its field: processed
				// records become the order count (SENT), OrdWth2 rows the confirm count
				// (RESPONSE), CJHB rows the trade count (TRADE), max rec_num MAXREC.
				iTmp = dataAccessor.getProcessedRecNumFromOrdWth();
			}
			catch (SQLException sqle)
			{
				log.error("Fail to get sent count while login: ", sqle);
				logLocalException(sqle);
				return false;
			}
			log.info(sessionId + " OrdWth: " + iTmp + " records processed");
			this.getOperInfo().setOrderCount(iTmp);
			this.updateUI(GUIConstant.FLD_SENT);

			try
			{
				iTmp = dataAccessor.getRecNumFromOrdWth2();
			}
			catch (SQLException sqle)
			{
				log.error("Fail to get processed count while login: ", sqle);
				logLocalException(sqle);
				return false;
			}

			log.info(sessionId + " OrdWth2: " + iTmp + " records in");
			this.getOperInfo().setConfirmCount(iTmp);
			this.updateUI(GUIConstant.FLD_RESPONSE);

			try
			{
				iTmp =  dataAccessor.getRecNumFromCJHB();
			}
			catch (SQLException sqle)
			{
				log.error("Fail to get trade count while login: ", sqle);
				logLocalException(sqle);
				return false;
			}

			log.info(sessionId + " CJHB: " + iTmp + " records in");
			this.getOperInfo().setTradeCount(iTmp);
			this.updateUI(GUIConstant.FLD_TRADE);

			try
			{
				iTmp = dataAccessor.getMaxRecNumFromOrdWth();
			}
			catch (SQLException sqle)
			{
				log.error("Fail to get max rec_num: ", sqle);
				logLocalException(sqle);
				return false;
			}

			log.info(sessionId + " MaxRecNum: " + iTmp);
			this.getOperInfo().setMaxRecNum(iTmp);
			this.updateUI(GUIConstant.FLD_MAXREC);

			try
			{
				// Seeds the reader's sequence number with the current rec_num read from the
				// database.
				this.getSesReader().setSeqNum(this.getSesReader().getCurrentRecnum());
			}
			catch (SQLException sqle)
			{
				log.error("Fail to get current rec_num: ", sqle);
				logLocalException(sqle);
				return false;
			}

			try
			{
				// The writer's CJHB caches are initialized last, after the counters, still inside
				// the lock.
				this.getSesWriter().initCachedCJBHinCJHB();
			}
			catch (SQLException sqle)
			{
				log.error("Fail to initial cjbh in cjhb table: ", sqle);
				logLocalException(sqle);
				return false;
			}

			try
			{
				this.getSesWriter().initSeqNoInCJHB();
			}
			catch (SQLException sqle)
			{
				log.error("Fail to initial seqNo in cjhb table: ", sqle);
				logLocalException(sqle);
				return false;
			}
		}

		// fetch ref data
		if (!this.getRequester().fetchRefData())
		{
			this.log.error(this.getSessionId() + " failed to fetch reference data");
			VSLogger.writeHostLog(VSLogger.VS_LOGGER_INFO, "获取参考数据失败", null, this.sessionId, 4001);
			return false;
		}

		// inquire global time schedule
		if (!this.getRequester().inquireGlobalTimeSchedule())
		{
			VSLogger.writeHostLog(VSLogger.VS_LOGGER_INFO, "登录主机失败", null, this.sessionId, 1005);
			return false;
		}
		else
		{
			this.log.info(sessionId + " inquire Global Time Schedule successfully");
		}

		return true;
	}

	/**
	 * Shows the SQL message in the local log only when the accessor asks for it; otherwise it goes
	 * to the log4j error log alone.
	 */
	private void logLocalException(SQLException sqle)
	{
		if (needShowSQLExceptionMsg())
		{
			VSLogger.writeLocalLog(VSLogger.VS_LOGGER_INFO, "数据库访问失败[" + sqle.getMessage() + "]", null,
					this.sessionId);
		}
		else
		{
			this.log.error(this.getSessionId() + " " + sqle.getMessage());
		}
	}

	/**
	 * Proceeds only from STOP; the check-and-set under statusLock lets only one of two concurrent
	 * calls go on, and the other returns with a warning. Exceptions from connect, the column
	 * search, the config check or the requester propagate to the caller.
	 */
	public void login() throws SQLException, BackendException, CookieException, ClassNotFoundException , ConfigurationException
	{
		synchronized (this.statusLock)
		{
			if (this.operInfo.getState() != OperatorInfo.STATUS_STOP)
			{
				log.warn("Login is supported ONLY when the status is STOP");
				return;
			}
			else
			{
				operInfo.setState(OperatorInfo.STATUS_LOGINING);
			}
		}

		this.updateUI(GUIConstant.FLD_STATE);

		this.setWarningLevel(GUIConstant.WARNING_LEVEL_YELLOW);
		this.updateUI(GUIConstant.FLD_ICON);
		
		VSLogger.writeInfoLog(VSLogger.VS_LOGGER_INFO, "开始进行登录", null, this.getSessionId());

		/*
		 * reset the retry control flags
		 */
		this.dbRetryCount = 0;
		
		VSLogger.writeInfoLog(VSLogger.VS_LOGGER_INFO, "开始连接数据库", "连接数据库", this.getSessionId());
		// The connection must exist before the column search, and checkHkBcanConfig reads the
		// array that search returns.
		dataAccessor.connect();
		
		branchIdAndBcanAvailable = dataAccessor.searchBranchIdAndBcanColumn();
		checkHkBcanConfig();
		
		requester.login(false);
		
		setCjhbRecoverySelected(false);
		this.updateUI(GUIConstant.FLD_ALL);

	}
	
	/**
	 * Throws when bcan transfer is enabled in the system configuration but the database lacks the
	 * bcan column; it depends on branchIdAndBcanAvailable having just been set.
	 */
	private void checkHkBcanConfig() throws ConfigurationException
	{              
		if (SystemConfiguration.getInstance().isSysTransferBcan()
				&& !branchIdAndBcanAvailable[1])
		{
			throw new ConfigurationException(sessionId + " 配置 ["
					+ "HKEX.SysTransferBcan"
					+ "] 打开，但数据库委托/委托确认表中缺少 ["
					+ "bcan"
					+ "]");	
		}
	}

	/**
	 * The writer is started before the reader.
	 */
	public void started() throws SQLException
	{
		this.sesWriter.startSessionWriter();
		sesReader.startSessionReader();
	}

	public void pauseReader()
	{
		this.sesReader.pause();
	}

	public boolean isReaderBlocked()
	{
		return sesReader.isBlocked();
	}

	public boolean isRequesterBlocked()
	{
		return requester.isBlocked();
	}

	public void resumeReader()
	{
		this.sesReader.resume();
	}

	/**
	 * Only requests a stop and does not wait; stopped() performs the waiting.
	 */
	public void stopSession()
	{
		this.sesWriter.stop();
		this.sesReader.stop();
	}

	/**
	 * Only from RUNNING; any other state is ignored with a warning, and the code is always NORMAL.
	 */
	public void logoutByUserAction()
	{
		synchronized (this.statusLock)
		{
			int state = this.operInfo.getState();
			if (state != OperatorInfo.STATUS_RUNNING)
			{
				log.warn("Logout by user action is supported ONLY when the status is RUNNING");
				return;
			}
			else
			{
				this.operInfo.setState(OperatorInfo.STATUS_LOGOUTTING);
				this.updateUI(GUIConstant.FLD_STATE);
			}
		}

		this.performLogout(Operator.LOGOUT_COD_NORMAL);
	}

	public void logout()
	{
		this.logout(Operator.LOGOUT_COD_NORMAL);
	}

	/**
	 * Any state other than STOP or LOGOUTTING proceeds, so a second logout while one is already
	 * running returns at once.
	 */
	public void logout(int cod)
	{
		synchronized (this.statusLock)
		{
			int state = this.operInfo.getState();
			if (state == OperatorInfo.STATUS_STOP || state == OperatorInfo.STATUS_LOGOUTTING)
			{
				log.info("No need to logout because the status is LOGGOUTING or STOP");
				return;
			}
			else
			{
				this.operInfo.setState(OperatorInfo.STATUS_LOGOUTTING);
				this.updateUI(GUIConstant.FLD_STATE);
			}
		}

		this.performLogout(cod);
	}

	/**
	 * Order: terminate, requester logout (its exceptions are logged so teardown goes on), a beep
	 * for abnormal codes, then stopped.
	 */
	private void performLogout(int cod)
	{
		terminate(cod);

		try
		{
			requester.logout();
		}
		catch (Exception e)
		{
			log.error("Fail to logout: ", e);
		}

		if (cod != LOGOUT_COD_NORMAL) UIUtil.beep();

		stopped(cod);
	}

	/**
	 * Only logs out through the requester; it changes no operator state.
	 */
	public void logoutCS()
	{
		log.info("logout cs...");
		try
		{
			requester.logoutCS();
		}
		catch (Exception e)
		{
			log.error("Fail to logout: ", e);
		}
	}

	/**
	 * The stored password is replaced only if the requester call returns without throwing.
	 */
	public synchronized void changePassword(String oldPass, String newPass) throws QueueOverflowException,
			TimeOutException, BackendException, ConnException
	{
		requester.changePassword(oldPass, newPass);
		userInfo.setPwd(newPass);
	}

	public void updateUI(int field)
	{
		LegacyEngine.getInstance().getGuiListener().updateGUIOperInfo(this, field);
	}

	public OperatorInfo getOperInfo()
	{
		return operInfo;
	}

	public Requester getRequester()
	{
		return requester;
	}

	public SessionReader getSesReader()
	{
		return sesReader;
	}

	public String getSessionId()
	{
		return this.sessionId;
	}

	public UserInfo getUserInfo()
	{
		return userInfo;
	}

	public int getIndex()
	{
		return index;
	}

	public SessionWriter getSesWriter()
	{
		return sesWriter;
	}

	public boolean isWriterRunning()
	{
		return sesWriter.isRunning();
	}

	public boolean isAsynOrdQueueEmpty()
	{
		return asynOrdQueue.isEmpty();
	}

	/**
	 * drainTo keeps FIFO order; an empty queue yields a zero-length array.
	 */
	public OrderReq[] clearAsynOrdQueue()
	{
		// The array holds exactly the entries taken from the queue. Entries are drained, not handed
		// to the writer.
		List<OrderReq> drained = new ArrayList<OrderReq>();
		this.asynOrdQueue.drainTo(drained);
		return drained.toArray(new OrderReq[drained.size()]);
	}

	public int getAsynOrdQueueSize()
	{
		return this.asynOrdQueue.size();
	}

	/**
	 * Returns null when the queue is empty, as does pollAsynOrdQueue.
	 */
	public OrderReq peekAsynOrdQueue()
	{
		return asynOrdQueue.peek();
	}

	public OrderReq pollAsynOrdQueue()
	{
		return asynOrdQueue.poll();
	}

	public boolean offerAsynOrdQueue(OrderReq req)
	{
		return asynOrdQueue.offer(req);
	}
	
	public boolean isSynOrdQueueEmpty(){
		return synOrdQueue.isEmpty();
	}
	
	/**
	 * Throws ArrayIndexOutOfBoundsException on an empty queue, as does pollSynOrdQueue; check
	 * isSynOrdQueueEmpty first.
	 */
	public OrderReq peekSynOrdQueue(){
		return synOrdQueue.get(0);
	}
	
	public OrderReq pollSynOrdQueue(){
		return synOrdQueue.remove(0);
	}
	
	public void offerSynOrdQueue(OrderReq req){
		synOrdQueue.add(req);
	}
	
	/**
	 * Inserts at the head, so the next peek or poll returns this request.
	 */
	public void jumpSynOrdQueue(OrderReq req){
		synOrdQueue.add(0, req);
	}

	/**
	 * Returns a copy, so later changes to the queue do not affect the list.
	 */
	public List<OrderReq> getCurrentSynOrdList(){
		return new ArrayList<OrderReq>(synOrdQueue);
	}

	public int getDbType()
	{
		return dataAccessor.getDbType();
	}

	public boolean isCjhbRecoverySelected()
	{
		return cjhbRecoverySelected;
	}

	public synchronized void setCjhbRecoverySelected(boolean cjhbRecoverySelected)
	{
		this.cjhbRecoverySelected = cjhbRecoverySelected;
	}

	public boolean needShowSQLExceptionMsg()
	{
		return dataAccessor.needShowSQLExceptionMsg();
	}

	public int getProcessRate()
	{
		return this.dataAccessor.getOrdersRate();
	}

	public void resetOrdersRate()
	{
		this.dataAccessor.reset();
	}

	public int getWarningLevel()
	{
		return warningLevel;
	}

	public void setWarningLevel(int warningLevel)
	{
		this.warningLevel = warningLevel;
	}
	
	public void increaseDbRetryCount()
	{
		dbRetryCount ++;
	}
	
	/**
	 * True for counts 0, 1 and 2; false from 3 on.
	 */
	public boolean needDbRetry()
	{
		return dbRetryCount < MAX_DB_RETRY_COUNT;
	}

	public boolean[] getBranchIdAndBcanAvailable()
	{
		return this.branchIdAndBcanAvailable;
	}

	/**
	 * Reflects only the reader thread, not the writer.
	 */
	public boolean isRunning() {
		return this.sesReader.isRunning();
	}

	public String toString(){
		return this.sessionId;
	}
	/**
	 * 
	 * @return object of DatabaseAccessor
	 */
	public DatabaseAccessor getDataAccessor() {
		return this.dataAccessor;
	}
}
