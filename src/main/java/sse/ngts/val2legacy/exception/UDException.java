/*
 * ConnException subclass built from a message and, optionally, complCod, which is passed on as the
 * backend code.
 */
package sse.ngts.val2legacy.exception;

public class UDException extends ConnException {
	private static final long serialVersionUID = 1760778139215443130L;

	public UDException(String message, int complCod) {
		super(message, complCod);
	}

	public UDException(String message) {
		super(message);
	}

}
