package sse.ngts.val2legacy.exception;

/**
 * Thrown when the rec_num column of the request table is not a gapless run starting above 0. The
 * code is written to the operator's log with the message.
 */
public class InvalidRecNumException extends Exception {

	private static final long serialVersionUID = 4377086502618390561L;

	private int code = -1;

	public InvalidRecNumException(String message, int code) {
		super(message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}

}
