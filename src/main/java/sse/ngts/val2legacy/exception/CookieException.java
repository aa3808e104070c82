/*
 * Checked exception that is either empty or wraps a cause.
 */
package sse.ngts.val2legacy.exception;

public class CookieException extends Exception {

	private static final long serialVersionUID = -7760131797239209186L;

	public CookieException() {
	}

	public CookieException(Throwable t) {
		super(t);
	}
	

}
