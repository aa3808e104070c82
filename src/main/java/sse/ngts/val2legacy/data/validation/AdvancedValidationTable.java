/*
 * Maps a rule-set key to its ordered list of advanced rules; putting an existing key replaces its
 * list, and an unknown key yields null.
 */
package sse.ngts.val2legacy.data.validation;

import java.util.HashMap;
import java.util.List;

public class AdvancedValidationTable {
	
	private HashMap<String, List<AdvancedValidationElement>> map = null;
	
	public AdvancedValidationTable() {
		map = new HashMap<String, List<AdvancedValidationElement>>();
	}
	
	public void addFieldList(String key, List<AdvancedValidationElement> list) {
		map.put(key, list);
	}
	
	public List<AdvancedValidationElement> getFieldList(String key) {
		return map.get(key);
	}
}
