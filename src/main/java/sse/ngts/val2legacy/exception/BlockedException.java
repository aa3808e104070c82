/*
 * Checked exception that carries only a message string.
 */
package sse.ngts.val2legacy.exception;

public class BlockedException extends Exception {
	private static final long serialVersionUID = -8104415650090458551L;

	public BlockedException(String message) {
		super(message);
	}

}
