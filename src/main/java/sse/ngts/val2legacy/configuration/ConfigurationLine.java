/*
 * Wraps one configuration text line, split at its first '=' into a name and a value; a value set
 * later replaces the original both when read and when the line is written back.
 */
package sse.ngts.val2legacy.configuration;

class ConfigurationLine
{
	private String line;
	private int pos;
	private String newValue = null;
	public ConfigurationLine(String line)
	{
		this.line = line;
		// A missing '=' gives -1 and a leading '=' gives 0; both count as pos < 1, so such lines
		// have no name or value and cannot be given a new one.
		this.pos = line.indexOf("=");
	}
	
	public void setNewValue(String newValue)
	{
		if (pos < 1)
			throw new RuntimeException("Line " + line + " can not be modified!");
		else
			this.newValue = newValue;
	}
	/**
	 * 得到属性名。
	 * @return 返回属性名
	 */
	public String getName()
	{
		if (pos < 1)
			return null;
		else
			return line.substring(0, pos);
	}
	/**
	 * 得到属性值。
	 * @return 返回属性值。
	 */
	public String getValue()
	{
		if (pos < 1)
			return null;
		else
			return  newValue == null ? line.substring(pos + 1).trim() : newValue.trim();
	}
	/**
	 * 以字符串的形式返回本行。
	 * @return 返回字符串的行。
	 */
	public String getLineAsString()
	{
		return newValue == null ? line : line.substring(0, pos).trim() + " = " + newValue;
	}
	
	/**
	 * @see java.lang.Object#toString()
	 */
	public String toString()
	{
		return getLineAsString();
	}
}
