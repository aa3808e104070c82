/*
 * BackendException subclass whose constructors all pass through the message-and-code one, with -1
 * meaning no code.
 */
package sse.ngts.val2legacy.exception;

public class QueueOverflowException extends BackendException {
	private static final long serialVersionUID = 5137149259119810345L;

	public QueueOverflowException(String msg, int code) {
		super(msg, code);
	}

	public QueueOverflowException(String msg) {
		this(msg, -1);
	}

	public QueueOverflowException(int code) {
		this(null, code);
	}
}
