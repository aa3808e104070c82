/*
 * BackendException subclass with no state of its own; each constructor forwards to the parent, so
 * the code, message and text rules are the ones defined there.
 */
package sse.ngts.val2legacy.exception;

public class ConnException extends BackendException {
	private static final long serialVersionUID = 4865193186427719824L;

	public ConnException() {
		super(null, -1);
	}

	public ConnException(int code) {
		super(null, code);
	}

	public ConnException(String message) {
		super(message);
	}

	public ConnException(String msg, int code) {
		super(msg, code);
	}

	public ConnException(Throwable cause) {
		super(cause);
	}

}
