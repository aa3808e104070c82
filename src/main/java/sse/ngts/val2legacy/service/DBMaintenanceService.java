/*
 * Backs up each chosen PBU's request, order-confirm and trade-confirm tables to per-session text
 * files named by trade date, then truncates those tables. The batch entry point checks that no PBU
 * is running, temporarily swaps each PBU's database password for the supplied one, and processes
 * the PBUs one at a time, backing up before clearing. Each per-PBU step opens its own maintenance
 * connection through the PBU's DatabaseAccessor and closes it in a finally block.
 */
package sse.ngts.val2legacy.service;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import sse.ngts.common.util.FileUtil;
import sse.ngts.connector.cs.ref.InqCommonRef;
import sse.ngts.val2legacy.configuration.Configuration;
import sse.ngts.val2legacy.dataaccess.jsql.DatabaseAccessor;
import sse.ngts.val2legacy.session.Operator;

public class DBMaintenanceService {
	private static final Logger log = Logger.getLogger(DBMaintenanceService.class);
	
	/**
	 * 传入要备份数据（可以是部分PBU）,在每个PBU中开一个数据库连接用于备份数据+清理数据，如果中间发生失败，
	 * 客户端需要手动回滚会话已经备份的PBU
	 * @param pbus 参与处理的pbu，可以是部分PBU
	 * @param password 操作数据库所使用的密码
	 * @throws Exception
	 */
	public void dailyBackupAndClear(List<Operator> pbus,String password) throws Exception{
		// Only null is rejected; an empty list passes and does nothing. Every PBU is checked
		// before any password is changed, so one running PBU aborts the whole call untouched.
		if(pbus==null){
			throw new Exception("请至少选择一个清理备份的PBU。");
		}else {
			for(Operator pbu:pbus){
				if(pbu.isRunning()){
					throw new Exception("PBU【"+pbu.getSessionId()+"】是运行状态的，不能执行数据库备份操作");
				}
			}
		}
		// Original passwords are keyed by session id, so the finally block can put them back
		// whether or not the work failed.
		Map<String,String> oldPassword = new HashMap<String,String>();
		try {
			for(Operator pbu:pbus){
				String old = pbu.getUserInfo().getDbPwd();
				oldPassword.put(pbu.getSessionId(), old);
				pbu.getUserInfo().setDbPwd(password);
			}
			// Backup and clear run as a pair per PBU; a failure stops at that PBU, leaving earlier
			// ones already cleared and later ones untouched.
			for(Operator pbu:pbus){
				dailyBackupOne(pbu);
				dailyClearOne(pbu);
			}
		}catch(Throwable e){
			log.error("执行日初备份操作失败:",e);
			// Any Throwable, including Errors, is rethrown as a checked Exception that keeps the
			// message and cause.
			throw new Exception(e.getMessage(),e);
		}finally {
			for(Operator pbu:pbus){
				// Only non-null saved passwords are written back.
				if(oldPassword.get(pbu.getSessionId())!=null){
					pbu.getUserInfo().setDbPwd(oldPassword.get(pbu.getSessionId()));
				}
			}
		}
	}
	/**
	 * 备份指定PBU下的落地数据为txt
	 * 
	 * @param oper 要备份的PBU
	 * @throws Throwable 用于捕获备份过程中的所有异常
	 */
	public void dailyBackupOne(Operator oper) throws Throwable {
		if(oper==null){
			throw new IllegalArgumentException("parm is null");
		}
		DatabaseAccessor dataAccessor = oper.getDataAccessor();
		String tradeDateStr = InqCommonRef.getInstance().getTradeDate();
		try {
			log.info(oper.getSessionId()+" 开始数据库备份");
			dataAccessor.connectDBMaintance();
			String filename = Configuration.getInstance().getRequestTableBackupFilePrexfix()
			+ oper.getSessionId() + "_" + tradeDateStr + ".txt";
			new File(filename).getParentFile().mkdirs();
			
			int maxID = dataAccessor.getMaxRecNumFromOrdWthViaDBMaintanceConn();
			// Number of batches is maxID divided by the batch size, rounded up: with maxID 2500
			// and a batch size of 1000 this gives 3.
			int count = maxID % Configuration.BACKUP_BATCH_SIZE == 0 ? maxID / Configuration.BACKUP_BATCH_SIZE : (maxID / Configuration.BACKUP_BATCH_SIZE) + 1;
			int fromReq=0;
			int toReq = 0;
			if(maxID==0) {
				//如果最大ID是0，则创建空的备份文件
				File f = new File(filename);
				if(!f.exists())
					f.createNewFile();
			}else {
				while(count>0&&maxID>0) {
					count--;
					fromReq = toReq;
					// Each batch starts where the last ended and is capped at maxID; for maxID
					// 2500 and size 1000 the bounds are 0–1000, 1000–2000, then 2000–2500.
					toReq = Configuration.BACKUP_BATCH_SIZE+toReq>maxID?maxID:Configuration.BACKUP_BATCH_SIZE+toReq;
					List<List<?>> list = dataAccessor.queryViaDBMaintanceConn(DatabaseAccessor.TableType.RequestTableType,fromReq,toReq);
					// Empty batches write nothing, so the file appears only once a batch returns
					// rows.
					if(list.size()>0)
							FileUtil.write(list, filename, true);
				}
			}
			log.info(oper.getSessionId()+" "+oper.getUserInfo().getRequestTable()+ " 备份成功");
			filename = Configuration.getInstance()
					.getOrderConfirmTableBackupFilePrexfix() + oper.getSessionId()
					+ "_" + tradeDateStr + ".txt";
			// Same batched scheme as the request table, applied to the order-confirm table.
			maxID = dataAccessor.getMaxRecNumFromOrd2WthViaDBMaintanceConn();
			count = maxID % Configuration.BACKUP_BATCH_SIZE == 0 ? maxID / Configuration.BACKUP_BATCH_SIZE : (maxID / Configuration.BACKUP_BATCH_SIZE) + 1;
			fromReq=0;
			toReq = 0;
			if(maxID==0) {
				//如果最大ID是0，则创建空的备份文件
				File f = new File(filename);
				if(!f.exists())
					f.createNewFile();
			}else {
				while(count>0&&maxID>0) {
					count--;
					fromReq = toReq;
					toReq = Configuration.BACKUP_BATCH_SIZE+toReq>maxID?maxID:Configuration.BACKUP_BATCH_SIZE+toReq;
					List<List<?>> list = dataAccessor.queryViaDBMaintanceConn(DatabaseAccessor.TableType.OrderConfirmTableType,fromReq,toReq);
					if(list.size()>0)
							FileUtil.write(list, filename, true);
				}
			}
			log.info(oper.getSessionId()+" "+oper.getUserInfo().getOrderConfirmTable()+ " 备份成功");
			filename = Configuration.getInstance().getTraderConfirmTableBackupFilePrexfix()
					+ oper.getSessionId() + "_" + tradeDateStr + ".txt";
			// The trade-confirm table is read in a single query with bounds 0 and 0 rather than in
			// batches.
			List<List<?>> list = dataAccessor.queryViaDBMaintanceConn(DatabaseAccessor.TableType.TradeConfirmTableType, 0, 0);
			if (list.size() <= 0) {
				//无记录时创建空的备份文件
				File f = new File(filename);
				if(!f.exists())
					f.createNewFile();
			} else if (list.size() > 0){
				FileUtil.write(list, filename, true);
			}
			log.info(oper.getSessionId()+" "+oper.getUserInfo().getTradeConfirmTable()+ " 备份成功");
			log.info(oper.getSessionId()+" 数据库备份成功");
		} catch (Throwable t) {
			// The session id is added to the message so a failure in a multi-PBU run names the
			// PBU.
			throw new Throwable(oper.getSessionId()+" 备份失败:" + t.getMessage(), t);
		} finally {
			try {
				// Close errors are only logged, so they never replace the exception from the
				// backup itself.
				dataAccessor.closeDBMaintanceConnection();
			} catch (Throwable e) {
				log.error(oper.getSessionId()+" Fail to close to database: ", e);
			}
		}
	}

	/** 清理指定PBU下的落地数据
	 * @param oper 要清理的PBU
	 * @throws Throwable
	 */
	public void dailyClearOne(Operator oper) throws Throwable {
		if(oper==null){
			throw new IllegalArgumentException("parm is null");
		}
		DatabaseAccessor dataAccessor = oper.getDataAccessor();
		try {
			log.info(oper.getSessionId()+" 开始数据库清理");
			// Backup closed its connection, so clearing opens a fresh one.
			dataAccessor.connectDBMaintance();
			dataAccessor
					.truncateViaDBMaintanceConn(DatabaseAccessor.TableType.RequestTableType);
			log.info(oper.getSessionId()+" "+oper.getUserInfo().getRequestTable()+" 清理成功");
			dataAccessor.truncateViaDBMaintanceConn(DatabaseAccessor.TableType.OrderConfirmTableType);
			log.info(oper.getSessionId()+" "+oper.getUserInfo().getOrderConfirmTable()+" 清理成功");
			dataAccessor.truncateViaDBMaintanceConn(DatabaseAccessor.TableType.TradeConfirmTableType);
			log.info(oper.getSessionId()+" "+oper.getUserInfo().getTradeConfirmTable()+" 清理成功");
			log.info(oper.getSessionId()+" 数据库清理成功");
		} catch (Throwable t) {
			throw new Throwable(oper.getSessionId()+"清理时失败:" + t.getMessage(), t);
		} finally {
			// As in backup, a close failure is logged and does not hide a truncation error.
			try {
				dataAccessor.closeDBMaintanceConnection();
			} catch (Throwable e) {
				log.error(oper.getSessionId()+" Fail to close to database: ", e);
			}
		}
	}
	
}
