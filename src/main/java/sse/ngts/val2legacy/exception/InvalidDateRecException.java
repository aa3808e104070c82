/*
 * Checked exception that carries only a message string.
 */
package sse.ngts.val2legacy.exception;

public class InvalidDateRecException extends Exception {

	public InvalidDateRecException(String message) {
		super(message);
	}

	private static final long serialVersionUID = 5066555881985145784L;

}
