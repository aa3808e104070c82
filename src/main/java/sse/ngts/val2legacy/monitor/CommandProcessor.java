/*
 * Polls a monitor command file on its own thread and carries out LOGIN, LOGOUT or STOP, answering
 * through CmdResultWriter. Creating the singleton starts the thread. run returns at once unless
 * the program is in monitor start mode and monitoring is enabled. At most once per refresh
 * interval, a pass loads the file into a Command and drops stale, future or repeated timestamps
 * before dispatching. A CmdException from loading or checking becomes an error entry in the result
 * file, while LOGIN runs on a LogonAction thread that writes its own result.
 */
package sse.ngts.val2legacy.monitor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Date;
import java.util.Properties;

import org.apache.log4j.Logger;

import sse.ngts.val2legacy.EZOES;
import sse.ngts.val2legacy.LegacyEngine;
import sse.ngts.val2legacy.ScheduleUtils;
import sse.ngts.val2legacy.configuration.CommonConstant;
import sse.ngts.val2legacy.configuration.Configuration;
import sse.ngts.val2legacy.configuration.TechConstant;
import sse.ngts.val2legacy.data.bean.UserInfo;
import sse.ngts.val2legacy.exception.CmdException;
import sse.ngts.val2legacy.exception.DuplicationException;
import sse.ngts.val2legacy.log.VSLogger;
import sse.ngts.val2legacy.security.SecurityMan;
import sse.ngts.val2legacy.session.Operator;

/**
 * 读取并执行监控命令文件中的命令
 */
public class CommandProcessor implements Runnable {
    
	private static Logger log = Logger.getLogger("CommandProcessor");
	private static CommandProcessor instance = null;

	private long lastRunTime = -1; // 上次执行时间
	/**
	 * Millisecond timestamp of the last accepted command; -1 means none, which any parsed
	 * timestamp exceeds.
	 */
	private long lastCmdTime = -1; // 上次命令时间
	private boolean running = false;

	/**
	 * The loop wakes every second, but the file is read only once the configured refresh interval
	 * has passed.
	 */
	private static final int CHK_INTERVAL = 1000;

    private static final int CMD_SUCCESS = 0;
    private static final int CMD_ERR_FORMAT = 1;
    private static final int CMD_ERR_UNSUPPORTED = 2;
    private static final int CMD_ERR_TIME = 3;
	private static final int CMD_ERR_LOGIN = 4;
	private static final int CMD_ERR_LOGOUT = 5;

	private static final String CMD_LOGIN = "LOGIN";
	private static final String CMD_LOGOUT = "LOGOUT";
	private static final String CMD_STOP = "STOP";

	public static CommandProcessor getInstance() {
		if (instance == null) {
			instance = new CommandProcessor();
		}
		return instance;
	}

	private CommandProcessor() {
		new Thread(this, "CommandProcessor").start();
	}

	public void run() {
	    if(EZOES.getOESMode()!=CommonConstant.OES_STARTMODE_MONITOR){
	        return;
	    }
	    
		if (running) {
			return;
		}
		
		running = Configuration.getInstance().getMonitorSupported();
		while (running) {
			try {
				if (ScheduleUtils.timeout(lastRunTime, Configuration.getInstance().getMonitorRefreshInterval())) {
					processCommandFile();
					lastRunTime = System.currentTimeMillis();
				}
				Thread.sleep(CHK_INTERVAL);
			} catch (Throwable e) {
				log.error("Fail to process command file: ", e);
			}
		}
		running = false;
	}

	private void processCommandFile() throws FileNotFoundException, DuplicationException, IOException {
		try {
			Command command = loadCmdFile();
			processCommand(command);
		} catch (CmdException ce) {
			// Only CmdException becomes a result entry here; I/O and other failures propagate to
			// run and are only logged.
			dumpToCmdResultFile(ce.getErrorCode(), ce.getMessage(), ce.getTime());
		}
	}


    /**
     * 处理命令
     * @param command
     * @throws CmdException
     */
    private void processCommand(Command command) throws CmdException {
        if(command==null){ //未收到命令
            return;
        }
        
        //判断命令时间戳
        String time = command.getTime();
        Date dTime;
        try {
            // The time must match the yyyyMMdd HH:mm:ss,SSS layout of StatusWriter.sdf; a missing
            // Time key gives an empty string, which fails here with CMD_ERR_FORMAT.
            dTime = StatusWriter.sdf.parse(time);
        } catch (ParseException ex) {
            throw new CmdException(CMD_ERR_FORMAT, "TimeStamp error", time);
        }
        long currentCmdTime = dTime.getTime();
       
        long now = System.currentTimeMillis();
        // Example: a command stamped 12 s ago gives a gap of 12000 and is dropped without a
        // result, and one stamped 15 s ahead gives -15000. A gap of exactly 10000 either way is
        // still accepted.
        long gap = now - currentCmdTime;
        //命令时间戳早于当前时间超过10秒，视为过期命令，不作处理
        if(gap > 10000){
            return;
        }
        
        //命令时间戳晚于当前时间超过10秒，重置保存的上一条命令的时间戳
        if(gap < -10000){
            // With the stored timestamp back at -1, the next command within the window passes the
            // ordering check even if it is older than one accepted before.
            lastCmdTime = -1;
            return;
        }
        
        //新命令时间比上一条命令早
        if(currentCmdTime < lastCmdTime){
            throw new CmdException(CMD_ERR_TIME, "TimeStamp is earlier than expected.", time);
        }
        
        //新命令时间与上一条命令时间相同，不作处理
        if(currentCmdTime == lastCmdTime){
            return;
        }
        
        //更新上一条命令的时间戳
        lastCmdTime = currentCmdTime;
        
        //取出命令并执行
        String cmd = command.getCmd();
        // Matching is exact and case-sensitive on the trimmed value; a missing Command key gives
        // an empty string and ends in CMD_ERR_UNSUPPORTED.
        if (cmd.equals(CMD_LOGIN)) {
            Operator oper = LegacyEngine.getInstance().getOperBySesId(command.getOpt());
            if (oper == null) {
                throw new CmdException(CMD_ERR_LOGIN, "operator " + command.getOpt() + " not found", time);
            }
            // Login runs on its own thread, so the poll loop returns right away; the result file
            // is written by LogonAction, not here.
            new Thread(new LogonAction(oper, command), "CMD_LOGIN-"+oper.getSessionId()).start();
        }else if (cmd.equals(CMD_LOGOUT)) {
            Operator oper = LegacyEngine.getInstance().getOperBySesId(command.getOpt());
            if (oper == null) {
                throw new CmdException(CMD_ERR_LOGOUT, "operator " + command.getOpt() + " not found", time);
            }
            oper.logoutByUserAction();

            dumpSuccToCmdResultFile(time);
        }else if (cmd.equals(CMD_STOP)) {
            // The success result is written first because System.exit does not return.
            dumpSuccToCmdResultFile(time);
            log.info("OES closed!");
            System.exit(TechConstant.EXIT_SUCCESS);
        }else{
            throw new CmdException(CMD_ERR_UNSUPPORTED, "Command not supported", time);
        }
    }
	

    private void dumpSuccToCmdResultFile(String time) {
        dumpToCmdResultFile(CMD_SUCCESS, "Command accepted", time);
    }
    
    private void dumpToCmdResultFile(int code, String message, String time) {
        try {
            CmdResultWriter.getInstance().UpdateCmdResult(code, message, time);
		} catch (IOException ex) {
		    log.warn("Fail to update the result file: ", ex);
		}
    }
    
	private Command loadCmdFile() throws CmdException {
		Properties prop = new Properties();
		File file = new File(Configuration.getInstance().getMonitorCmdFile());
		if (!file.exists()) {
			return null;
		}

		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
			prop.load(fis);
			fis.close();
		} catch (Exception e) {
			if (fis != null) {
				try {
					fis.close();
				} catch (Exception ex) {
				}
			}

			throw new CmdException(CMD_ERR_FORMAT, e.getMessage(), "");
		}

		String cmd = prop.getProperty("Command");
		String opt = prop.getProperty("OPT");
		String pwd = prop.getProperty("PWD");
		String pwd2 = prop.getProperty("PWD2");
		String time = prop.getProperty("Time");

		return new Command(cmd, opt, pwd, pwd2, time);
	}

	/**
	 * Holds the raw property values. Each getter trims the value and maps a missing key to an
	 * empty string, and toString leaves out both passwords.
	 */
	private class Command {
		private String cmd = null;
		private String opt = null;
		private String pbuPW = null;
		private String dbPW = null;
		private String time = null;

		public Command(String cmd, String opt, String pwd, String pwd2, String time) {
			this.cmd = cmd;
			this.opt = opt;
			this.pbuPW = pwd;
			this.dbPW = pwd2;
			this.time = time;
		}

		public String getCmd() {
			return cmd == null ? "" : cmd.trim();
		}

		public String getOpt() {
			return opt == null ? "" : opt.trim();
		}

		public String getPBUPwd() {
			return pbuPW == null ? "" : pbuPW.trim();
		}

		public String getDBPwd() {
			return dbPW == null ? "" : dbPW.trim();
		}

		public String getTime() {
			return time == null ? "" : time.trim();
		}

		public String toString() {
			return "cmd=" + cmd + ",operator=" + opt + ",time=" + time;
		}
	}

	/**
	 * Performs a monitor-triggered login. On SQLException the database message reaches the user
	 * log only when the operator allows it, otherwise only log4j. Every failure writes
	 * CMD_ERR_LOGIN to the result file and logs the operator out with the login-failure code.
	 */
	class LogonAction implements Runnable {
		private Operator oper;
		private Command cmd;

		private LogonAction(Operator oper, Command command) {
			this.oper = oper;
			this.cmd = command;
		}

		public void run() {
			try {
				UserInfo ui = oper.getUserInfo();
				// PWD (operator password) and PWD2 (DB password) from the command file are
				// decrypted and trimmed before being set on the user info.
				ui.setPwd(SecurityMan.getInstance().decrypt(cmd.getPBUPwd()).trim());
				ui.setDbPwd(SecurityMan.getInstance().decrypt(cmd.getDBPwd()).trim());
				// 登录
				oper.login();
			} catch (SQLException sqle) {
				log.error("Fail to connect to database while login: ", sqle);
				String msg = "数据库连接失败(" + sqle.getMessage() + ")";
				if (oper.needShowSQLExceptionMsg()) {
				    VSLogger.writeLocalLog(VSLogger.VS_LOGGER_ERROR, msg, null, oper.getSessionId());
				} else {
					log.error(oper.getSessionId() + " " + msg);
				}
				dumpToCmdResultFile(CMD_ERR_LOGIN, msg, cmd.getTime());
				oper.logout(Operator.LOGOUT_COD_LOGIN_FAIL);
				return;
			} catch (Throwable ex) {
				log.error("Fail to login: ", ex);
				String msg = "登录失败（"+ex.getMessage() +"）";
				// Other failures always reach the user log as a host event, while the result file
				// gets only the bare exception message.
				VSLogger.writeHostLog(VSLogger.VS_LOGGER_ERROR, msg, null, oper.getSessionId(), 1014);
				dumpToCmdResultFile(CMD_ERR_LOGIN, ex.getMessage(), cmd.getTime());
				oper.logout(Operator.LOGOUT_COD_LOGIN_FAIL);
				return;
			}

			dumpSuccToCmdResultFile(cmd.getTime());
		}
	}

	public boolean isRunning() {
		return running;
	}

	public void stop() {
		this.running = false;
	}
}
