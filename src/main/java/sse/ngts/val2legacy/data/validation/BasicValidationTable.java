/*
 * Keeps basic rules in insertion order; getFieldList returns the live list itself, not a copy.
 */
package sse.ngts.val2legacy.data.validation;

import java.util.ArrayList;
import java.util.List;

public class BasicValidationTable {
	
	private ArrayList<BasicValidationElement>		fieldList = null;
	
	public BasicValidationTable() {
		fieldList = new ArrayList<BasicValidationElement>();
	}
	
	public void addField(BasicValidationElement bve) {
		fieldList.add(bve);
	}
	
	public List<BasicValidationElement> getFieldList() {
		return fieldList;
	}
}
