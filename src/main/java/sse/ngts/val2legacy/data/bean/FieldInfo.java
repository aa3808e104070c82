package sse.ngts.val2legacy.data.bean;

/**
 * One column of a row written to the confirm or trade table: the column name and its value.
 */
public class FieldInfo {
	private String fieldName = null;
	private String fieldValue = null;

	public FieldInfo(String name, String value) {
		fieldName = name;
		fieldValue = value;
	}

	public String getFieldName() {
		return fieldName;
	}

	public String getFieldValue() {
		return fieldValue;
	}

	/**
	 * Name and value, e.g. "cjbh=00012345"; two fields print alike only when both match.
	 */
	@Override
	public String toString() {
		return fieldName + "=" + fieldValue;
	}
}
