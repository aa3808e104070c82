/*
 * Carries a backend error code together with an optional message or cause, and turns that code
 * into a caller-facing code and a Chinese text. getCode folds a set of login and PBU errors into
 * the single code 1014. getText maps a code to a fixed text and puts any constructor message in
 * front of it. getMessage builds "code,text" when a code was set; otherwise it falls back to the
 * message, then the cause's message, then an empty string.
 */
package sse.ngts.val2legacy.exception;

import sse.ngts.val2legacy.configuration.TechConstant;

public class BackendException extends Exception {
	private static final long serialVersionUID = 8264456673039652209L;

	private static final int ERCD_MEMB_NOT_EXIST = 10270;

	private static final int ERCD_IP_WHITE_LIST = 13394;

	private static final int ERCD_INVALID_PWD = 10004;

	private static final int ERCD_USER_NOT_FOUND = 10002;

	private static final int ERCD_LOGIN_OPER_INACTIVE = 13374;

	private static final int ERCD_INVALID_NEW_PWD = 13408;

	/**
	 * -1 means no code was given; the cause-only constructor leaves it at -1.
	 */
	private int code = -1;

	public BackendException() {
		this(null, -1);
	}

	public BackendException(Throwable cause) {
		super(cause);
	}

	public BackendException(String msg, int code) {
		super(msg);
		this.code = code;
	}

	public BackendException(String msg) {
		this(msg, -1);
	}

	public BackendException(int code) {
		this(null, code);
	}

	public int getCode() {
		// For example, 10004 returns 1014, while 13408 is not listed here and so comes back
		// unchanged.
		switch (code) {
		case 6:
		case 19:
		case ERCD_USER_NOT_FOUND:
		case ERCD_INVALID_PWD:
		case ERCD_MEMB_NOT_EXIST:
		case ERCD_LOGIN_OPER_INACTIVE:
		case ERCD_IP_WHITE_LIST:
		case 17:
		case 18:
		case 16:
		case 12:
		case 20:
		case 14:
		case 4:
		case 8:
		case 10:
		case 2:
			return 1014;
		default:
			return code;
		}
	}

	public String getMessage() {
		String msg = null;

		// With code 10270 and no message, the result is "10270," followed by the PBU-not-found
		// text.
		if (code != -1) {
			msg = code + "," + getText();
		}

		if (msg == null) {
			if (super.getMessage() == null) {
				if (getCause() == null) {
					msg = "";
				} else {
					msg = getCause().getMessage();
				}
			} else {
				msg = super.getMessage();
			}
		}

		return msg;
	}

	public String getText() {
		String msg = "";
		switch (code) {
		case 14:
			msg = "非法请求";
			break;
		case 19:
		case 20:
			msg = "该用户已经登录";
			break;
		case 16:
			msg = "交易所服务不可用，请稍候重试";
			break;
		case 6:
		case 18:
			msg = "该用户已经登录，请稍候重试";
			break;
		case 17:
			msg = "非法终端";
			break;
		case 12:
			msg = "该PBU不可用";
			break;
		case ERCD_INVALID_NEW_PWD:
			msg = "新口令不合法";
			break;
		case ERCD_IP_WHITE_LIST:
			msg = "用户IP不在IP白名单内";
			break;
		case ERCD_LOGIN_OPER_INACTIVE:
			msg = "交易员未激活";
			break;
		case ERCD_MEMB_NOT_EXIST:
			msg = "PBU不存在";
			break;
		case ERCD_USER_NOT_FOUND:
			msg = "用户不存在";
			break;
		case ERCD_INVALID_PWD:
			msg = "口令不正确";
			break;
		// HOST_ERR_CODE must be a compile-time constant that differs from every other label, or
		// this switch will not compile.
		case TechConstant.HOST_ERR_CODE:
			msg = "与交易所的网络连接出错";
			break;
		default:
			msg = "";
			break;
		}

		// A constructor message is joined with a comma, so a code with no mapped text but with a
		// message yields "msg," with a trailing comma.
		return super.getMessage() != null ? super.getMessage() + "," + msg : msg;
	}

	/**
	 * Returns true only for the invalid-password and invalid-new-password codes.
	 */
	public boolean isBizPwdFail() {
		switch (code) {
		case ERCD_INVALID_PWD:
		case ERCD_INVALID_NEW_PWD:
			return true;
		}

		return false;
	}

}
