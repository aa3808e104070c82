/*
 * Unchecked exception with a message, so callers need not declare it.
 */
package sse.ngts.val2legacy.exception;

public class BrokenJarException extends RuntimeException {

	private static final long serialVersionUID = -1307955897788656213L;

	public BrokenJarException(String message) {
		super(message);
	}

}
