/*
 * Named legacy table that collects LegacyField entries in the order they are added; getFieldList
 * returns the live list, so callers see fields added later and can change them.
 */
package sse.ngts.val2legacy.data.mapping;

import java.util.ArrayList;
import java.util.List;

public class LegacyTable implements ITable {
	// fields
	private static final long serialVersionUID = 3073951946050388599L;
	private String mName;

	private ArrayList<LegacyField> mFieldList;

	public LegacyTable(String name) {// constructor requires only table name
		mName = name;
		mFieldList = new ArrayList<LegacyField>();
	}

	public int getTableType() {
		return TABLE_TYPE_LEGACY;
	}

	public String getName() {
		return mName;
	}

	public List<LegacyField> getFieldList() {
		return mFieldList;
	}

	public void addField(LegacyField lf) {
		mFieldList.add(lf);
	}
}
