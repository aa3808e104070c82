/*
 * BackendException that carries only a message and leaves the code at -1.
 */
package sse.ngts.val2legacy.exception;

public class TimeOutException extends BackendException {
	private static final long serialVersionUID = -8520480255398144759L;

	public TimeOutException(String msg) {
		super(msg);
	}

}
