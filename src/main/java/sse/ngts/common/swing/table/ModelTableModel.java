/*
 * Table model whose rows are built from Model objects. convertModelToRow reads one field per
 * column code through CommonUtil.getValueByField, turns it into display form, and appends the
 * Model itself as a final extra cell. Lookup, removal and update recover the Model from that last
 * cell. They treat two rows as the same when they hold the same object, or share class name and
 * getId, so callers work with models instead of row indexes. Column codes must be set before rows
 * are converted, in the same order as the column text.
 */
package sse.ngts.common.swing.table;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import sse.ngts.common.model.Model;
import sse.ngts.common.model.ModelUtil;
import sse.ngts.common.util.CommonUtil;
import sse.ngts.common.util.ValidityUtil;

public class ModelTableModel<T extends Model> extends JEzTableModel {

	private static final long serialVersionUID = -4645107707642613323L;

	/**
	 * Field names read from each Model, one per column, parallel to the column text.
	 */
	private List<String> columnCodes;

	public ModelTableModel(List<T> content, List<String> columnText, List<String> columnCodes) {
		super(content, columnText);
		this.columnCodes = columnCodes;
	}

	public String getColumnCode(int column) {
		if (columnCodes == null || columnCodes.size() == 0) {
			return null;
		}
		// Missing codes or an out-of-range column give null rather than throwing.
		if (column >= 0 && column < columnCodes.size()) {
			return columnCodes.get(column).toString();
		} else {
			return null;
		}
	}

	public int getColumnIndex(String columnCode) {
		if (!ValidityUtil.isValid(columnCode)) {
			return -1;
		}
		if (columnCodes == null || columnCodes.size() == 0) {
			return -1;
		}
		for (int i = 0; i < columnCodes.size(); i++) {
			if (columnCode.equals(columnCodes.get(i))) {
				return i;
			}
		}
		return -1;
	}

	public int getRowIndex(Model model) {
		if (model == null) {
			return -1;
		}
		// The returned index is a model index, not a view index, and finding it builds the full
		// list of row models.
		List<T> models = getAllRowsModels();
		if (models == null || models.size() == 0) {
			return -1;
		}
		for (int i = 0; i < models.size(); i++) {
			Model tmpModel = models.get(i);
			if (model == tmpModel || (tmpModel != null && isSameTypeModel(tmpModel, model) && tmpModel.getId() == model.getId())) {
				return i;
			}
		}
		return -1;
	}

	@SuppressWarnings("unchecked")
	public T getRowObjectModel(int rowIndex) {
		List<Object> list = getRow(rowIndex);
		if (list == null || list.size() == 0) {
			return null;
		}
		// Rows added through the plain addRow carry no trailing Model and yield null here.
		if (!(list.get(list.size() - 1) instanceof Model)) {
			return null;
		}
		return (T) list.get(list.size() - 1);
	}

	@SuppressWarnings("unchecked")
	public List<T> getRowObjectModels(int[] rowIndexs) {
		if (rowIndexs == null || rowIndexs.length == 0) {
			return null;
		}
		List<T> modelList = new ArrayList<T>(rowIndexs.length);
		// Rows without a Model are skipped, so the result can be shorter than rowIndexs.
		for (int i = 0; i < rowIndexs.length; i++) {
			T model = getRowObjectModel(rowIndexs[i]);
			if (model != null) {
				modelList.add(model);
			}
		}
		return modelList;
	}

	@SuppressWarnings("unchecked")
	public List<T> getAllRowsModels() {
		// Null, not an empty list, when there are no rows; entries are null for rows without a
		// Model.
		if (getRowCount() == 0) {
			return null;
		}
		List<T> models = new ArrayList<T>(getRowCount());
		for (int i = 0; i < getRowCount(); i++) {
			models.add(getRowObjectModel(i));
		}
		return models;
	}

	public boolean addRowModel(T model) {
		return addRowModel(model, false);
	}

	public boolean addRowModel(T model, boolean repeated) {
		if (model == null) {
			return false;
		}
		if (repeated) {
			return addRow(convertModelToRow(model));
		}

		List<T> models = getAllRowsModels();
		if (models == null || models.size() == 0) {
			return addRow(convertModelToRow(model));
		}

		// This duplicate check compares getId only, without the class check used elsewhere; a
		// match adds nothing and returns false.
		for (int i = 0; i < models.size(); i++) {
			T tmpModel = models.get(i);
			if (tmpModel != null && tmpModel.getId() == model.getId()) {
				return false;
			}
		}
		return addRow(convertModelToRow(model));
	}

	public boolean addRowsModels(List<T> models) {
		return addRowsModels(models, false);
	}

	public boolean addRowsModels(List<T> models, boolean repeated) {
		if (models == null || models.size() == 0) {
			return false;
		}
		// True is returned even when every model was skipped as a duplicate.
		for (Iterator<T> i = models.iterator(); i.hasNext();) {
			T o = i.next();
			addRowModel(o, repeated);
		}
		return true;
	}

	public boolean insertRow(int row, T model) {
		// A null model converts to a null row, which makes insertRow return false.
		return insertRow(row, convertModelToRow(model));
	}

	public boolean removeRow(T model) {
		if (model == null) {
			return false;
		}
		boolean isRemoved = false;
		// Walking from the last row down means a removal never shifts a row not yet visited; every
		// matching row is removed.
		for (int i = getRowCount() - 1; i >= 0; i--) {
			T tmpModel = getRowObjectModel(i);
			if (model == tmpModel || (tmpModel != null && isSameTypeModel(tmpModel, model) && tmpModel.getId() == model.getId())) {
				removeRow(i);
				isRemoved = true;
			}
		}
		return isRemoved;
	}

	public boolean removeRow(List<T> models) {
		if (models == null || models.size() == 0) {
			return false;
		}
		boolean isRemoved = false;
		for (Iterator<T> i = models.iterator(); i.hasNext();) {
			T o = i.next();
			if (removeRow(o)) {
				isRemoved = true;
			}
		}
		return isRemoved;
	}

	public boolean removeRows(int[] rowIndexs) {
		return super.removeRows(rowIndexs);
	}

	public boolean updateRow(T model) {
		if (model == null) {
			return false;
		}
		boolean isUpdated = false;
		for (int rowIndex = getRowCount() - 1; rowIndex >= 0; rowIndex--) {
			T tmpModel = getRowObjectModel(rowIndex);
			if (tmpModel == model || (tmpModel != null && isSameTypeModel(tmpModel, model) && tmpModel.getId() == model.getId())) {
				List<Object> oldRowList = getRow(rowIndex);
				List<Object> newRowList = convertModelToRow(model);
				// Cells are copied into the existing row list so the row object stays the same;
				// the last cell becomes the new model. With three codes, four cells are copied.
				for (int columnIndex = 0; columnIndex < oldRowList.size(); columnIndex++) {
					oldRowList.set(columnIndex, newRowList.get(columnIndex));
				}
				fireTableRowsUpdated(rowIndex, rowIndex);
				isUpdated = true;
			}
		}
		return isUpdated;
	}

	public boolean updateCell(T model, int columnIndex, Object value) {
		if (model == null) {
			return false;
		}
		boolean isUpdated = false;
		for (int rowIndex = getRowCount() - 1; rowIndex >= 0; rowIndex--) {
			T tmpModel = getRowObjectModel(rowIndex);
			if (tmpModel == model || (tmpModel != null && isSameTypeModel(tmpModel, model) && tmpModel.getId() == model.getId())) {
				// Only the displayed cell changes; the Model object is left as it was, so a later
				// updateRow overwrites this value.
				setValueAt(value, rowIndex, columnIndex);
				isUpdated = true;
			}
		}
		return isUpdated;
	}

	public boolean updateRows(List<T> models) {
		if (models == null || models.size() == 0) {
			return false;
		}
		boolean isUpdated = false;
		for (Iterator<T> i = models.iterator(); i.hasNext();) {
			T o = i.next();
			if (updateRow(o)) {
				isUpdated = true;
			}
		}
		return isUpdated;
	}

	protected boolean isSameTypeModel(Model aModel, Model bModel) {
		if( aModel == null || bModel == null){
			throw new IllegalArgumentException("The two Model cannot be null!");
		}
		// Comparing names also matches the same class loaded by different class loaders.
		return (aModel.getClass() == bModel.getClass()) || (aModel.getClass().getName().equals(bModel.getClass().getName()));
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public List<Object> convertModelToRow(T model) {
		if (model == null) {
			return null;
		}
		List<Object> row = new ArrayList<Object>();
		Object value = "";
		for (Iterator i = getColumnCodes().iterator(); i.hasNext();) {
			value = "";
			value = CommonUtil.getValueByField(model, (String) i.next());
			// A null field shows as an empty string; a Model value shows by its display name and a
			// Date as yyyy/MM/dd HH:mm:ss text in 24-hour time.
			if (value == null) {
				row.add("");
			} else {
				if (value instanceof Model) {
					row.add(ModelUtil.getModelDisplayName((Model) value));
				} else if (value instanceof Date) {
					row.add(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format((Date) value));
				} else {
					row.add(value);
				}
			}
		}
		// the model itself is kept as the last element of the row
		row.add(model);
		return row;
	}

	public List<String> getColumnCodes() {
		return columnCodes;
	}

	public void setColumnCodes(List<String> columnCodes) {
		this.columnCodes = columnCodes;
	}

}
