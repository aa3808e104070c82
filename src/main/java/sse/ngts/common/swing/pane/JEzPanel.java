/*
 * Panel base that gives each new instance the look-and-feel panel background and carries an
 * optional text and icon for callers. All four constructors pass their arguments to JPanel and
 * then run init. Both colour constants read the same UIManager key once, when the class loads, so
 * a later look-and-feel change does not update them.
 */
package sse.ngts.common.swing.pane;

import java.awt.Color;
import java.awt.LayoutManager;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.UIManager;

/**
 * 自定义JPanel
 */
public class JEzPanel extends JPanel {

    /**
     * serialVersionUID
     */
    private static final long serialVersionUID = 4673521560475162574L;

    /**
     * 默认的背景颜色。自定义不同外观组件默认背景颜色不一样。
     */
    public static final Color BACKGORUND = UIManager.getColor("Panel.background");

    public static final Color DEFAULT_PANEL_BACKGORUND = UIManager.getColor("Panel.background");

    /**
     * 文本
     */
    private String text;

    /**
     * 图片
     */
    private Icon icon;

    /**
     * 创建默认面板
     */
    public JEzPanel() {
        super();
        init();
    }

    /**
     * 创建Panel
     */
    public JEzPanel(boolean isDoubleBuffered) {
        super(isDoubleBuffered);
        init();
    }

    /**
     * 创建Panel
     */
    public JEzPanel(LayoutManager layout) {
        super(layout);
        init();
    }

    /**
     * 创建Panel
     */
    public JEzPanel(LayoutManager layout, boolean isDoubleBuffered) {
        super(layout, isDoubleBuffered);
        init();
    }

    /**
     * 恢复原先的背景 <br>
     */
    public void restoreDefaultBackground() {
        // Both constants come from the same key, so this restores the colour that init set and
        // undoes any setBackground call made since.
        setBackground(DEFAULT_PANEL_BACKGORUND);
    }

    /**
     * 初始化 <br>
     */
    private void init() {
        setBackground(BACKGORUND);
    }

    /**
     * @return Returns the text.
     */
    public String getText() {
        return text;
    }

    /**
     * @param text The text to set.
     */
    public void setText(String text) {
        // Text and icon are only stored here; nothing in this class paints or lays them out.
        this.text = text;
    }

    /**
     * @return Returns the icon.
     */
    public Icon getIcon() {
        return icon;
    }

    /**
     * @param icon The icon to set.
     */
    public void setIcon(Icon icon) {
        this.icon = icon;
    }
}
