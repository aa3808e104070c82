/*
 * Jide popup menu whose constructors, with or without a label, each end by passing the menu to a
 * new SimpleScrollPane.
 */
package sse.ngts.common.swing.popupmenu;

import com.jidesoft.swing.JidePopupMenu;
import com.jidesoft.swing.SimpleScrollPane;

/**
 * 自定义的JPopupMenu
 */
public class JEzPopupMenu extends JidePopupMenu {

    /**
     * serialVersionUID
     */
    private static final long serialVersionUID = 8864070041017377091L;

    /**
     * 构造函数
     */
    public JEzPopupMenu() {
        super();
        init();
    }

    /**
     * 构造函数
     */
    public JEzPopupMenu(String label) {
        super(label);
        init();
    }

    /**
     * 初始化
     */
    private void init() {
        // The scroll pane is not kept, so only what its constructor does to this menu lasts.
        new SimpleScrollPane(this);
    }
}
