/*
 * Holds the ordered field list of one values record layout, named from its source path, together
 * with the fixed-section length. ValuesParser sets that length to the sum of the field widths when
 * a document ends.
 */
package sse.ngts.val2legacy.data.mapping;

import java.util.ArrayList;
import java.util.List;

public class ValuesTable implements ITable {
	private static final long serialVersionUID = -3793762907587307871L;
	private String mName;
	private ArrayList<ValuesField> mFieldList;
	private int mFixedSectionLength = 0;

	public ValuesTable(String name) {
		mName = name;
		mFieldList = new ArrayList<ValuesField>();
	}

	@Override
	public int getTableType() {
		return TABLE_TYPE_VALUES;
	}

	@Override
	public String getName() {
		return mName;
	}

	/**
	 * Returns the table's own list, so changes made through it alter the table.
	 */
	public List<ValuesField> getFieldList(){
		return mFieldList;
	}

	/**
	 * Fields are kept in insertion order, and duplicates are not rejected.
	 */
	public void addField(ValuesField vf) {
		mFieldList.add(vf);
	}

	public void setFiexedSectionLength(int fixedSectionLength) {
		mFixedSectionLength = fixedSectionLength;
	}	

	public int getFixedSectionLength() {
		return mFixedSectionLength;
	}
}
