package sse.ngts.val2legacy.configuration;

/**
 * Start modes are the ints 1 (normal) and 2 (monitor). "-M" is the command option that goes with
 * monitor mode.
 */
public interface CommonConstant
{
	//---核心和管理程序的启动模式---
	/*
	 响应式：核心程序只连接核心交易服务器、其他程序只连接管理交易服务
	 器，待核心交易服务器可以对外提供服务后，才接入管理交易服务器。
	 旁路式：连接管理交易服务器。其前，只连接核心交易服务器。
	 */
	/**
	 * 核心和管理程序的启动模式 ：正常模式：核心程序、其他程序都只连接核心交易服务器
	 */
	public static final int OES_STARTMODE_NORMAL = 1;
	/**
	 * 核心和管理程序的启动模式：监视模式：
	 核心程序仍然只连接核心交易服务器、其他程序只连接管理交易服务器，待核心交易服务器可以对外提供服务后，
	 才接入管理交易服务器。
	 */
	public static final int OES_STARTMODE_MONITOR = 2;
	/**
	 * 核心和管理程序的启动模式：监视模式：
	 选项
	 */
	public static final String OES_STARTMCMD_MONITOR = "-M";//选项
	
	
	
}
