/*
 * Checked exception that carries an integer error code and a time string along with its message;
 * both are set once at construction and can only be read afterwards.
 */
package sse.ngts.val2legacy.exception;

public class CmdException extends Exception {
    private static final long serialVersionUID = 2853640679136084528L;

    /**
     * Shared code value that callers can pass as errorCode.
     */
    public static final int ERRORCODE_ERR = 1;

    private int errorCode = 0;

    private String time = null;

    public CmdException(final int errorCode, final String message, final String time) {
        super(message);
        this.errorCode = errorCode;
        this.time = time;
    }

    public int getErrorCode() {
        return this.errorCode;
    }

    public String getTime() {
        return this.time;
    }
}
