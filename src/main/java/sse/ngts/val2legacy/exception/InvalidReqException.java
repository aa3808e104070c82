/*
 * Checked exception that carries a message and an integer error type, which callers can compare
 * against the ERR_TYP constants.
 */
package sse.ngts.val2legacy.exception;

public class InvalidReqException extends Exception {

	public static final int ERR_TYP_UNKNOWN = -1;
	public static final int ERR_TYP_NO_FUNC_KEY = 1;
	public static final int ERR_TYP_NO_MME = 2;
	public static final int ERR_TYP_WTH_COD = 3;

	private static final long serialVersionUID = -6145761230401365578L;

	/**
	 * The -1 default is always overwritten, because the only constructor assigns the type.
	 */
	private int errType = ERR_TYP_UNKNOWN;

	public InvalidReqException(String message, int type) {
		super(message);
		errType = type;
	}

	public int getErrorType() {
		return errType;
	}

}
