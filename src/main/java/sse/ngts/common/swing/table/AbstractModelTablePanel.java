/*
 * Abstract base for a panel that shows Model objects in a JTable inside a scroll pane, with a
 * right-click menu for CSV export and printing. Subclasses supply column names, property codes and
 * widths. initTable must be called after construction, because it builds the model, the table, the
 * column widths and the listeners in that order. Public row methods take view indexes, convert
 * them to model indexes and delegate to ModelTableModel, so callers never handle that mapping.
 * Mouse, selection and key events go to protected hooks that subclasses override.
 */
package sse.ngts.common.swing.table;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import sse.ngts.common.model.Model;
import sse.ngts.common.swing.SwingCommon;
import sse.ngts.common.swing.UIConstant;
import sse.ngts.common.swing.dialog.EzDialogFactory;
import sse.ngts.common.swing.pane.JEzPanel;
import sse.ngts.common.swing.popupmenu.JEzPopupMenu;
import sse.ngts.common.swing.thread.TimeConsumeJob;
import sse.ngts.common.swing.thread.WaitDialogProgress;
import sse.ngts.common.util.CsvToolUtil;
import sse.ngts.common.util.ValidityUtil;

/**
 * 默认的表格内容显示面板 <br>
 */
public abstract class AbstractModelTablePanel<T extends Model> extends JEzPanel {

    /**
     * serialVersionUID
     */
    private static final long serialVersionUID = -3396182198931282340L;

    /**
     * 表格模型实例
     */
    private ModelTableModel<T> tableModel;

    /**
     * JTable实例
     */
    private JEzTable table;

    /**
     * JScrollPane实例
     */
    protected JScrollPane scrollpane;

    /**
     * 导出选中数据 <br>
     */
    private Action exportSelectedDataAction = new ExportSelectedDataAction();

    /**
     * 导出当前页数据
     */
    private Action exportCurrentPageDataAction = new ExportCurrentPageDataAction();

    /**
     * 清空
     */
    private Action clearAction = new ClearAction();

    /**
     * 构造函数
     */
    public AbstractModelTablePanel() {
        super();
    }

    /**
     * 初始化JTable <br>
     */
    public void initTable() {
        // Steps run in dependency order: the table needs the model, and column widths and
        // listeners need the table. Until this method runs, table and tableModel are null.
        setLayout(new BorderLayout());

        // tabel model
        tableModel = constructModelTableModel();

        // table
        table = new JEzTable(tableModel);
        table.setAutoResizeMode(getTableAutoResizeMode());

        // column width
        initColumnWidth();
        // events
        initEventAction();

        // Inside a scroll pane the table header is shown, and rows and wide columns can scroll.
        scrollpane = new JScrollPane(table);
        add(scrollpane, BorderLayout.CENTER);
    }

    /**
     * 构造表格模型 <br>
     */
    protected ModelTableModel<T> constructModelTableModel() {
        // init
        String[] columnNames = getColumnsNames();
        String[] columnCodes = getColumnsCodes();
        // The model starts with an empty row list, and a null names or codes array is passed on as
        // null, not as an empty list.
        ModelTableModel<T> tableModel = new ModelTableModel<T>(
                new ArrayList(),
                columnNames == null ? null : Arrays.asList(columnNames),
                columnCodes == null ? null : Arrays.asList(columnCodes));

        return tableModel;
    }

    /**
     * 设置选中的记录 <br>
     */
    public int setRowSelection(Model model) {
        // not find
        int modelIndex = tableModel.getRowIndex(model);
        // Returns -1 when the model is not found or its index is outside the table's row count,
        // and leaves the selection unchanged.
        int viewIndex = -1;
        if ((modelIndex < 0) || (modelIndex >= table.getRowCount())) {
            return viewIndex;
        }

        // Selection works on view rows, so the model index is converted first. If a row sorter
        // shows model row 3 at the top, view row 0 is selected and returned.
        viewIndex = table.convertRowIndexToView(modelIndex);
        table.setRowSelectionInterval(viewIndex, viewIndex);

        return viewIndex;
    }

    /**
     * getSelectedRow gives the first selected view row; getRowObjectModel then maps it to the
     * model.
     */
    public T getSelectRowModel() {
        int selectIndex = table.getSelectedRow();
        if ((selectIndex < 0) || (selectIndex >= table.getRowCount())) {
            return null;
        }
        return getRowObjectModel(selectIndex);
    }

    /**
     * Returns null, not an empty list, when nothing is selected. Otherwise the models come back in
     * ascending view order through getRowModels.
     */
    public List<T> getSelectRowsModels() {

        int[] selectIndex = table.getSelectedRows();
        if ((selectIndex == null) || (selectIndex.length == 0)) {
            return null;
        }
        return getRowModels(selectIndex);
    }

    /**
     * Returns the model's own list result, or null before initTable has run.
     */
    public List<T> getAllRowsModels() {

        if (tableModel == null) {
            return null;
        }
        return tableModel.getAllRowsModels();
    }

    /**
     * 获取Row对应的Model对象
     */
    public T getRowObjectModel(int rowIndex) {
        if (tableModel == null) {
            return null;
        }

        // 转换索引
        int modelIndex = table.convertRowIndexToModel(rowIndex);

        return tableModel.getRowObjectModel(modelIndex);
    }

    /**
     * 为Table添加一条记录(不进行重复校验)
     */
    public boolean addRow(T model) {
        // Before initTable each add, insert, remove and update returns false. After it, the result
        // is whatever ModelTableModel reports.
        if (tableModel == null) {
            return false;
        }

        return tableModel.addRowModel(model);
    }

    /**
     * 为Table添加一条记录
     */
    public boolean addRow(T model, boolean repeated) {
        if (tableModel == null) {
            return false;
        }

        return tableModel.addRowModel(model, repeated);
    }

    /**
     * 为Table添加多条记录(不进行重复校验)
     */
    public boolean addRows(List<T> models) {
        if (tableModel == null) {
            return false;
        }

        return tableModel.addRowsModels(models);
    }

    /**
     * 为Table添加多条记录
     */
    public boolean addRows(List<T> models, boolean repeated) {
        if (tableModel == null) {
            return false;
        }

        return tableModel.addRowsModels(models, repeated);
    }

    /**
     * 插入记录
     */
    public boolean insertRow(int row, T model) {
        if (tableModel == null) {
            return false;
        }

        return tableModel.insertRow(row, model);
    }

    /**
     * 删除指定行的记录
     */
    public boolean removeRow(int rowIndex) {
        // rowIndex is a view index, and negative values are rejected before conversion.
        if ((tableModel == null) || (rowIndex < 0)) {
            return false;
        }

        // 转换索引
        int modelIndex = table.convertRowIndexToModel(rowIndex);

        return tableModel.removeRow(modelIndex);
    }

    /**
     * 删除指定行的数据
     */
    public boolean removeRow(T model) {
        if (tableModel == null) {
            return false;
        }

        return tableModel.removeRow(model);
    }

    /**
     * 删除多条记录
     */
    public boolean removeRow(List<T> models) {
        if (tableModel == null) {
            return false;
        }

        return tableModel.removeRow(models);
    }

    /**
     * 删除多条数据
     */
    public boolean removeRows(int[] rowIndexs) {
        if ((tableModel == null) || (!ValidityUtil.isValid(rowIndexs))) {
            return false;
        }

        // Every view index is converted before anything is removed. Removing first would shift the
        // view rows and make later conversions point at the wrong model rows.
        int[] modelIndex = new int[rowIndexs.length];
        for (int i = 0; i < rowIndexs.length; i++) {
            // 转换索引
            modelIndex[i] = table.convertRowIndexToModel(rowIndexs[i]);
        }

        return tableModel.removeRows(modelIndex);
    }

    /**
     * 更新一行 <br>
     */
    public boolean updateRow(T model) {

        if (tableModel == null) {
            return false;
        }

        // An active cell edit is ended first. stopCellEditing writes the edited value into the
        // model, so it lands before this update instead of overwriting the new data afterwards.
        if (table.isEditing() && table.getCellEditor() != null) {
            table.getCellEditor().stopCellEditing();
        }
        return tableModel.updateRow(model);
    }

    /**
     * 更新单元格 <br>
     */
    public boolean updateCell(T model, int columnIndex, Object value) {

        if (tableModel == null) {
            return false;
        }

        // Same edit stop as in updateRow, so a pending edit cannot overwrite the new cell value.
        if (table.isEditing() && table.getCellEditor() != null) {
            table.getCellEditor().stopCellEditing();
        }
        return tableModel.updateCell(model, columnIndex, value);
    }

    /**
     * 更新多行 <br>
     */
    public boolean updateRow(List<T> models) {

        if (tableModel == null) {
            return false;
        }

        if (table.isEditing() && table.getCellEditor() != null) {
            table.getCellEditor().stopCellEditing();
        }

        return tableModel.updateRows(models);
    }

    /**
     * 清空所有数据
     */
    public void removeAllElement() {
        // There is no null check here, so initTable must have run before this is called.
        tableModel.removeAllElement();
    }

    // /////////////////////////////////////////////////////////////////////
    // 数据
    // /////////////////////////////////////////////////////////////////////

    /**
     * 获取Row对应的Model对象
     */
    public List<T> getRowModels(int[] rowIndexs) {
        // Returns null for a missing or invalid index array. Otherwise each view index is mapped
        // to its model index in the same order before the models are fetched.
        if ((tableModel == null) || (!ValidityUtil.isValid(rowIndexs))) {
            return null;
        }

        int[] modelIndex = new int[rowIndexs.length];
        for (int i = 0; i < rowIndexs.length; i++) {
            // 转换索引
            modelIndex[i] = table.convertRowIndexToModel(rowIndexs[i]);
        }

        return tableModel.getRowObjectModels(modelIndex);
    }

    /**
     * 添加事件
     */
    protected void initEventAction() {
        // mouse events
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // A right click adds the row under the pointer to the current selection instead of
                // replacing it, so popup actions see that row as selected. A click outside any row
                // gives -1 and leaves the selection as it is.
                if (SwingUtilities.isRightMouseButton(e)) {
                    int row = table.rowAtPoint(e.getPoint());
                    if (row >= 0) {
                        table.addRowSelectionInterval(row, row);
                    }
                    rightMouseClicked(e);
                }

                // This is checked for any button, so a right double click reaches this hook too. A
                // left double click first fires the single-click hook with a count of 1, then this
                // hook with a count of 2.
                if (e.getClickCount() >= 2) {
                    doubleMouseClickOnTable(e);
                }
                if (SwingUtilities.isLeftMouseButton(e)
                        && (e.getClickCount() == 1)) {
                    singleLeftMouseClicked(e);
                }
            }
        });

        // other events
        table.getSelectionModel().addListSelectionListener(
                new ListSelectionListener() {
                    // Fires on every selection change, including the one a right click makes.
                    public void valueChanged(ListSelectionEvent e) {
                        tableValueChange(e);
                    }
                });

        // events
        table.addKeyListener(new KeyListener() {
            // Key events are forwarded unchanged to the three hooks, which do nothing by default.
            public void keyPressed(KeyEvent e) {
                tableKeyPressed(e);
            }

            public void keyReleased(KeyEvent e) {
                tableKeyReleased(e);
            }

            public void keyTyped(KeyEvent e) {
                tableKeyTyped(e);
            }
        });
    }

    /**
     * Builds a placeholder panel with the message in red, filling the centre of a BorderLayout.
     */
    protected static JPanel constructNullPanel(String msg) {
        JPanel pane = new JPanel(new BorderLayout());
        JLabel label = new JLabel(msg);
        label.setForeground(Color.red);
        pane.add(label, BorderLayout.CENTER);
        return pane;
    }

    /**
     * 获取表头的名字
     */
    protected abstract String[] getColumnsNames();

    /**
     * 获取名称对应的列名(属性名) <br>
     */
    protected abstract String[] getColumnsCodes();

    /**
     * 获取默认的列宽
     */
    protected abstract int[] getColumnWidths();

    /**
     * 设置自动调整列宽模式(不自动调整)
     */
    protected int getTableAutoResizeMode() {
        // AUTO_RESIZE_OFF keeps the preferred widths as set, and the scroll pane scrolls sideways
        // when the columns are wider than the view.
        return JTable.AUTO_RESIZE_OFF;
    }

    /**
     * 初始化列宽 <br>
     */
    private void initColumnWidth() {
        // Without column names there is nothing to size.
        if ((getColumnsNames() == null) || (getColumnsNames().length == 0)) {
            return;
        }

        int[] widths = new int[getColumnsNames().length];
        // Each column defaults to 100 pixels. Subclass widths are used only when their count
        // equals the name count, so with three names and widths {50, 80} all three columns stay at
        // 100.
        Arrays.fill(widths, 100);// 默认宽度

        // 找到列名对应的宽度数据
        if ((getColumnWidths() != null)
                && (getColumnWidths().length == widths.length)) {
            widths = getColumnWidths();
        }

        // 设置
        for (int i = 0; i < getColumnsNames().length; i++) {
            // Assumes the table's column model has at least as many columns as there are names.
            table.getColumnModel().getColumn(i).setPreferredWidth(widths[i]);
        }
    }

    /**
     * 单击左键事件
     */
    protected void singleLeftMouseClicked(MouseEvent e) {

    }

    /**
     * 鼠标双击事件事件
     */
    protected void doubleMouseClickOnTable(MouseEvent e) {

    }

    /**
     * 右击事件
     */
    protected void rightMouseClicked(MouseEvent e) {

        // A new menu is built on every right click, and a null or empty menu means nothing is
        // shown.
        JEzPopupMenu popup = constructPopupMenu();
        if ((popup == null) || (popup.getSubElements().length == 0)) {
            return;
        }

        SwingCommon.showPopupMenu(popup, e);
    }

    /**
     * 改变table事件
     */
    protected void tableValueChange(ListSelectionEvent e) {

    }

    /**
     * 按键事件
     */
    protected void tableKeyTyped(KeyEvent e) {

    }

    /**
     * 按键事件
     */
    protected void tableKeyReleased(KeyEvent e) {

    }

    /**
     * 按键事件 <br>
     */
    protected void tableKeyPressed(KeyEvent e) {

    }

    /**
     * 构造弹出菜单 <br>
     */
    protected JEzPopupMenu constructPopupMenu() {

        // The clear action is not added here; subclasses can reach it through getClearAction.
        JEzPopupMenu menu = new JEzPopupMenu();
        // 导出
        menu.add(exportSelectedDataAction);
        menu.add(exportCurrentPageDataAction);
        menu.addSeparator();
        // getPrintAction creates a new print action for the table each time it is called.
        menu.add(getPrintAction());

        return menu;

    }

    @Override
    public void setEnabled(boolean enabled) {
        // Container.setEnabled does not cascade to child components, so the table is set
        // explicitly. This requires initTable to have run.
        super.setEnabled(enabled);
        table.setEnabled(enabled);
    }

    /**
     * 导出当前页记录
     */
    private void exportCurrentPageData() {
        // A null file name ends the export without writing anything.
        String fileName = CsvToolUtil.getFileName();
        if ((fileName == null) || (fileName.length() < 0)) {
            return;
        }

        // Exports every row the table model holds, with the defaults of the short exportToCsv
        // overload.
        exportToCsv(getTableModel().getData(), fileName);
    }

    /**
     * 导出选中记录
     */
    private void exportSelectedData() {
        // With no selected row, an information dialog is shown and no file name is asked for.
        if ((getTable().getSelectedRows() == null)
                || (getTable().getSelectedRows().length <= 0)) {
            JOptionPane.showMessageDialog(SwingCommon
                    .getParentWindow(AbstractModelTablePanel.this), "请选择需要导出的记录!",
                    "提示", JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        String fileName = CsvToolUtil.getFileName();
        if ((fileName == null) || (fileName.length() < 0)) {
            return;
        }

        exportToCsv(getTable().getSelectRows(), fileName);
    }

    /**
     * 导出csv文件 默认情况下使用当前表的列名作为字段名和顺序
     *
     * @param rowDatas csv数据
     * @param fileName csv文件名
     */
    public void exportToCsv(List<List<Object>> rowDatas, String fileName) {
        // Defaults: a header row, no ID column, overwrite instead of append, and a prompt on
        // success.
        exportToCsv(rowDatas, fileName, true, false, false, true);
    }

    /**
     * 导出csv文件 默认情况下使用当前表的列名作为字段名和顺序
     *
     * @param rowDatas       csv数据
     * @param fileName       csv文件名
     * @param showColumnName 是否导出列名
     * @param showID         是否导出隐藏的ID列
     * @param append         是否追加到文件
     * @param isPrompt       导出完成后是否立即提示
     */
    public void exportToCsv(List<List<Object>> rowDatas, final String fileName, final boolean showColumnName,
                            final boolean showID, final boolean append, final boolean isPrompt) {

        // Null input counts as no rows, so only the header, if requested, is written.
        if (rowDatas == null) {
            rowDatas = new ArrayList<List<Object>>();
        }

        // Rows are converted on the calling thread; only the file write runs inside the background
        // job.
        final List<String> columnName = convertTableColumnNametoExcelColumnName(getColumnsNames(), showID);
        final List<List<? extends Object>> data = new ArrayList<List<? extends Object>>(rowDatas.size());
        for (int i = 0; i < rowDatas.size(); i++) {
            // An empty source row becomes a null entry in data. A row shorter than the column
            // count throws here, before the job starts.
            data.add(convertTableRowToExcelDataRow(rowDatas.get(i), showID));
        }

        final WaitDialogProgress progress = new WaitDialogProgress();
        progress.startJob(new TimeConsumeJob() {
            @Override
            public Object doInBackground() {
                try {
                    if (showColumnName) {
                        // The header is inserted at index 0 inside the job, so it comes before
                        // every data row.
                        data.add(0, columnName);
                    }
                    CsvToolUtil.print(data, fileName, append);
                    return "SUCCESS";
                } catch (Exception e) {
                    // On failure the error is reported here and FAILURE is returned, so done skips
                    // the success prompt.
                    EzDialogFactory.createExcepitonDialog("异常", "保存文件出现异常:" + e.getMessage(), e);
                    e.printStackTrace();
                    return "FAILURE";
                }
            }

            @Override
            public void done() {
                // Any result other than the string SUCCESS, including null, ends here without a
                // message.
                if (!((progress.get() != null) && progress.get().toString().equals("SUCCESS"))) {
                    return;
                }

                if (isPrompt) {
                    JOptionPane.showMessageDialog(SwingCommon.getParentWindow(AbstractModelTablePanel.this),
                            "保存成功。位置是:" + fileName, "信息", JOptionPane.INFORMATION_MESSAGE);
                }
            }
        });
    }

    /**
     * table名称转换成excel表名(重点是名称) <br>
     *
     * @param columnNames 列名（table表头的名称）
     * @param showID      是否导出隐藏的ID列
     */
    protected List<String> convertTableColumnNametoExcelColumnName(String[] columnNames, boolean showID) {

        if (columnNames == null || columnNames.length == 0) {
            return null;
        }

        // Copies the names from getColumnsNames(); the extra capacity slot is for the optional ID
        // header.
        List<String> list = new ArrayList<String>(getColumnsNames().length + 1);
        for (int i = 0; i < getColumnsNames().length; i++) {
            list.add(getColumnsNames()[i]);
        }

        if (showID) {
            list.add("ID");
        }

        return list;
    }

    /**
     * table行数据转换成excel行数据(重点是ID需要从Model中提取出来) <br>
     *
     * @param tableRow table行数据
     * @param showID   是否导出隐藏的ID列
     */
    protected List<Object> convertTableRowToExcelDataRow(List<Object> tableRow, boolean showID) {

        if (tableRow == null || tableRow.size() <= 0) {
            return null;
        }

        // A row must hold at least one cell per named column. Extra cells are allowed, and the
        // last of them is read for the ID.
        if (tableRow.size() < getColumnsNames().length) {
            throw new IllegalArgumentException("The Table Row size(" + tableRow.size() + ") < column size(" + getColumnsNames().length + ")");
        }

        List<Object> excelRow = new ArrayList<Object>(getColumnsNames().length);
        // Only the first N cells are exported, where N is the number of column names.
        for (int i = 0; i < getColumnsNames().length; i++) {
            excelRow.add(tableRow.get(i));
        }

        if (showID) {
            // The ID comes from the last cell when that cell is a Model. For columns a, b and c,
            // the row [x, y, z, m] with showID gives [x, y, z, m.getId()]. A last cell that is not
            // a Model gives a placeholder text instead.
            if (tableRow.get(tableRow.size() - 1) instanceof Model) {
                excelRow.add(new Long(((Model) tableRow.get(tableRow.size() - 1)).getId()));// ID
            } else {
                excelRow.add("不存在ID");
            }
        }

        return excelRow;
    }

    /**
     * 导出选中数据 <br>
     */
    private class ExportSelectedDataAction extends AbstractAction {

        /**
         * serialVersionUID
         */
        private static final long serialVersionUID = 6625614060168162455L;

        public ExportSelectedDataAction() {
            super("导出选中");
        }

        /**
         * The inner actions call back into the outer panel, so they act on the table this panel
         * built.
         */
        public void actionPerformed(ActionEvent e) {
            exportSelectedData();
        }
    }

    /**
     * 导出当前页数据
     */
    private class ExportCurrentPageDataAction extends AbstractAction {

        /**
         * serialVersionUID
         */
        private static final long serialVersionUID = -4467785489238274129L;

        public ExportCurrentPageDataAction() {
            super("导出当前页");
        }

        public void actionPerformed(ActionEvent e) {
            exportCurrentPageData();
        }
    }

    /**
     * 清理数据 <br>
     */
    private class ClearAction extends AbstractAction {

        /**
         * serialVersionUID
         */
        private static final long serialVersionUID = 8572405532905302300L;

        public ClearAction() {
            super("清空列表", UIConstant.ICON_BUTTON_DELETE);
        }

        public void actionPerformed(ActionEvent e) {
            // Clears through the table model directly, with the same effect as removeAllElement.
            getTableModel().removeAllElement();
        }
    }

    /**
     * Null until initTable runs.
     */
    public JEzTable getTable() {
        return table;
    }

    public ModelTableModel<T> getTableModel() {
        return tableModel;
    }

    public Action getExportCurrentPageDataAction() {
        return exportCurrentPageDataAction;
    }

    public Action getExportSelectedDataAction() {
        return exportSelectedDataAction;
    }

    public Action getClearAction() {
        return clearAction;
    }

    public Action getPrintAction() {
        return JEzTableUtil.createTablePrintAction(table);
    }
}
