/*
 * Builds a fixed Chinese message for a duplicated field at construction and keeps the field name
 * separately. For the operator or PBU field, the message names the configured short title as the
 * place where the same field must not be repeated; any other field gets its name followed by the
 * word for repeated.
 */
package sse.ngts.val2legacy.exception;

import sse.ngts.val2legacy.configuration.Configuration;

public class DuplicationException extends Exception {
	private static final long serialVersionUID = 1556476562247067139L;
	
	private String message = null;

	public static final String OPERATOR_DB_TABLE = "数据表";
	public static final String OPERATOR_FIELD = "交易员";
	public static final String PBU_FIELD = "PBU";
	
	private String field = null;

	public DuplicationException(String field) {
		// field must not be null; a null here throws NullPointerException.
		if (field.equals(OPERATOR_FIELD) || field.equals(PBU_FIELD)) {
			message = "不允许在同一个" + Configuration.getInstance().getShortTitle() + "上配置相同的" + field;
		} else {
			message = field + "重复";
		}
		this.field = field;
	}

	/**
	 * The message field shadows nothing in the parent, which has no message, so this override
	 * supplies the only text.
	 */
	public String getMessage() {
		return message == null ? "" : message;
	}

	public String getField() {
		return field;
	}

	/**
	 * Changes only the field; the message built in the constructor stays as it was.
	 */
	public void setField(String field) {
		this.field = field;
	}

}
