/*
 * Groups the ConfigurationLine objects of one named section in file order, finds them by name
 * regardless of case, and renders the section back as text with the name line first. Lookups scan
 * the list and return the first match, so when a name repeats, later lines are never found or
 * updated.
 */
package sse.ngts.val2legacy.configuration;

import java.util.ArrayList;
import java.util.List;

public class ConfigurationParty
{
	private String name;
	private ArrayList<ConfigurationLine> propList;
	
	/**
	 * 构造函数
	 */
	public ConfigurationParty(String name)
	{
		this.name = name;
		this.propList = new ArrayList<ConfigurationLine>();
	}
	public void addLine(String line)
	{
		propList.add(new ConfigurationLine(line));
	}
	/**
	 * 获取类型
	 * @return 返回类型名字
	 */
	public String getName()
	{
		return name;
	}
	
	/**
	 * 设置类型
	 * @param name 类型名字
	 */
	protected void setName(String name)
	{
		this.name = name;
	}
	/**
	 * 通过关键字从中找到相应的值。
	 * @param key 关键字。
	 * @return 返回对应的值。
	 */
	public String getProperty(String key)
	{
		ConfigurationLine line = getLine(key);
		if (line == null)
			return null;
		else
			return line.getValue();
	}
	
	/**
	 * 由关键字找到相关的属性行，关键字不区分大小写。
	 * @param key 关键字。
	 * @return 返回属性行对象，若没找到,那么返回null。
	 */
	public ConfigurationLine getLine(String key)
	{
		for (ConfigurationLine cl : propList)
		{
			// The name is trimmed before comparing, so a line " Port =1" matches key "port"; lines
			// without '=' have a null name and are skipped.
			if (cl.getName() != null && cl.getName().trim().equalsIgnoreCase(key))
				return cl;
		}
		return null;
	}
	
	/**
	 * 增加或更新一条记录。
	 * @param key 关键字
	 * @param value 记录的值。
	 */
	public void addOrUpt(String key, String value)
	{
		ConfigurationLine line = getLine(key);
		if (line == null)
		{
			// A new key is appended at the end as "key = value", and getValue later trims the
			// leading space off the value.
			line = new ConfigurationLine(key+" = "+value);
			propList.add(line);	
		}
		else
			line.setNewValue(value);
	}
	
	/**
	 * 返回组件下面的行。
	 * @return 返回属性行的集合。
	 */
	public ConfigurationLine[] getLines()
	{
		// The array is new, so changing its slots does not change the section, but the line
		// objects themselves are shared.
		ConfigurationLine[] result = new ConfigurationLine[propList.size()];
		for (int i = 0; i < result.length; i++)
			result[i] = propList.get(i);
		return result;
	}
	
	/**
	 * 根据属性名前缀返回所有相关的行。
	 * @param prefix 属性名前缀，不区分大小写。
	 * @return 返回所查找到的属性行集合
	 */
	public List<ConfigurationLine> getLinesByPrefix(String prefix)
	{
		if (prefix == null)
			return null;
		ArrayList<ConfigurationLine> list = new ArrayList<ConfigurationLine>();
		for (ConfigurationLine line : propList)
		{
			if (line.getName() == null)
				continue;
			String key = line.getName().trim().toLowerCase();
			if (key.toLowerCase().startsWith(prefix.toLowerCase()))
				list.add(line);
		}
		return list;
		
	}
	
	/**
	 * 以字符串的形式返回组件中的所有项。
	 * @return 返回字符串的行。
	 */
	public String getPartyAsString() {
		String ls = System.getProperty("line.separator");
		// An empty or blank name writes no header line, so the property lines of an unnamed
		// section start the output directly.
		StringBuffer sb = new StringBuffer(name);
		if (name.trim().length() > 0)
			sb.append(ls);
		for (ConfigurationLine cl : propList)
			sb.append(cl).append(ls);
		return sb.toString();
	}

	/**
	 * 删除属性行。
	 * @param line 需要删除的属性行。
	 */
	protected void removeLine(ConfigurationLine line)
	{
		propList.remove(line);
	}
	
	/**
	 * @see java.lang.Object#toString()
	 */
	public String toString()
	{
		return getPartyAsString();
	}
}
