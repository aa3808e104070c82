/*
 * ConnException subclass with no state of its own; its constructors take a code, a message, or
 * both.
 */
package sse.ngts.val2legacy.exception;

public class MidManException extends ConnException {

	private static final long serialVersionUID = -6839749736499953415L;

	public MidManException(int code) {
		super(code);
	}

	public MidManException(String message) {
		super(message);
	}

	public MidManException(String msg, int code) {
		super(msg, code);
	}

}
