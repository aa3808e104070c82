/*
 * Checked exception with no message that records a record-number string, which callers read
 * through getRecNum.
 */
package sse.ngts.val2legacy.exception;

public class InvalidTradingPhaseException extends Exception {
	private static final long serialVersionUID = 8869833555375085148L;
	
	private String rec_num;

	/**
	 * No message is passed to the parent, so getMessage returns null.
	 */
	public InvalidTradingPhaseException(String rec_num) {
		this.rec_num = rec_num;
	}

	public String getRecNum() {
		return rec_num;
	}

}
