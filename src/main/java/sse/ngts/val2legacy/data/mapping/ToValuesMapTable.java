/*
 * Named two-level string table: addField stores an inner key-to-value map under an outer key, and
 * getMap hands out that same outer map, so callers see later additions.
 */
package sse.ngts.val2legacy.data.mapping;

import java.util.HashMap;

public class ToValuesMapTable {
	private String mName;
	private HashMap<String, HashMap<String,String>> mFieldList;

	public ToValuesMapTable(String name){
		mName = name;
		mFieldList = new HashMap<String, HashMap<String,String>>();
	}

	public int getTableType(){
		return ITable.TABLE_TYPE_MAP_TO_VALUES;
	}

	public String getName(){
		return mName;
	}

	public HashMap<String, HashMap<String,String>> getMap(){
		return mFieldList;
	}

	public void addField(String key, HashMap<String,String> value){
		mFieldList.put (key,value);
	}
}
