/*
 * Legacy field that trims its value and, when it is longer than length, keeps only the last length
 * characters, so "  123456 " with length 4 gives "3456". Null becomes "".
 */
package sse.ngts.val2legacy.data.mapping;

public class LegacyBinaryField extends LegacyField
{
	private int length = -1;	
	
	public LegacyBinaryField(String name, int length, int from, String def) {
		super(name, LegacyField.LEGACY_TYPE_BINARY, from, def);
		this.length = length;
	}

	public String getFieldString(String value){
		if(value == null){
			return "";
		}
		value = value.trim();
		int len = value.length();
		if(len > length){
			return value.substring(len - length);
		}
		return value;
	}

	public int getFieldLength()
	{
		return length;
	}	
}
