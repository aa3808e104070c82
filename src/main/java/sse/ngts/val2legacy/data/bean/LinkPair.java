/*
 * Pairs a remote CS address with a local address and a timeout in seconds for one link.
 */
package sse.ngts.val2legacy.data.bean;

public class LinkPair {
	private String CsIP=null;		//CS IP
	private String localIP=null;	//客户端本机IP
	private int timeout=0;			//超时 sec
	public String getCsIP() {
		return CsIP;
	}
	public void setCsIP(String csIP) {
		CsIP = csIP;
	}
	public String getLocalIP() {
		return localIP;
	}
	public void setLocalIP(String localIP) {
		this.localIP = localIP;
	}
	public int getTimeout() {
		return timeout;
	}
	/**
	 * Converts the stored seconds to milliseconds, e.g. 5 gives 5000, and the unset default of 0
	 * gives 0.
	 */
	public int getTimeoutInMills(){
		return timeout*1000;
	}
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}
		
	
	
}
