/*
 * Static Swing helpers that walk container hierarchies, place windows and popup menus on the
 * screen, build message panels, size multi-line text and dispose Disposable components. The
 * hierarchy walks read each component's parent or child list and return a Frame, a summed offset
 * or a list of matching components. The disposal path runs from fireAllDisposable through
 * getContainerComponents and getAllComponents to isClassForComponet, which hands the type test to
 * CommonUtil. The class holds no mutable state, only a logger, and cannot be instantiated.
 */
package sse.ngts.common.swing;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToolTip;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import org.apache.log4j.Logger;

import sse.ngts.common.dispose.Disposable;
import sse.ngts.common.swing.pane.JEzPanel;
import sse.ngts.common.swing.popupmenu.JEzPopupMenu;
import sse.ngts.common.util.CommonUtil;

/**
 * 提供一些swing相关工具服务
 */
public class SwingCommon {
	/**
	 * Used only by getPreferredSize to record a failure while reading text lines.
	 */
	private static final Logger log = Logger.getLogger(SwingCommon.class);

	/**
	 * 向上遍历包含当前component的容器，获取第一个Frame类型的父窗口
	 *
	 * @param compOnApplet
	 *            要搜索的一个component
	 *
	 * @return java.awt.Frame，找不到或参数为null时返回null
	 */
	public static Frame getParentWindow(Component compOnApplet) {
		if (compOnApplet == null) {
			return null;
		}
		// The search starts at the parent, so a Frame passed in is not returned itself; the
		// nearest enclosing Frame is.
		Container con = compOnApplet.getParent();
		// 向上递归
		while (con != null) {
			if (con instanceof Frame) {
				return (Frame) con;
			}
			con = con.getParent();
		}
		return null;
	}

	/**
	 * 换算成与LayeredPanel的相对位置
	 *
	 * @param com
	 *            要换算成LayeredPanel相对位置的component
	 *
	 * @return java.awt.Point
	 */
	public static Point getPointOfLayeredPanel(Component com) {
		if (com == null) {
			throw new IllegalArgumentException("component is null!!");
		}
		int x = com.getX();
		int y = com.getY();

		// Adds each ancestor's offset up to, but not including, the first JLayeredPane; e.g. a
		// component at (5,10) in a panel at (20,30) that sits directly in the layered pane gives
		// (25,40). With no JLayeredPane above it, the sum runs through the top-level ancestor as
		// well.
		Container parent = com.getParent();
		while (!(parent == null || parent instanceof JLayeredPane)) {
			x += parent.getX();
			y += parent.getY();
			parent = parent.getParent();
		}
		return new Point(x, y);
	}

	/*
	 * 递归获取容器（含自身）中符合类型的组件
	 */
	private static List<Component> getAllComponents(Container con, Class<?> clazz) {
		if (con == null) {
			return null;
		}
		List<Component> components = new LinkedList<Component>();

		// Results are in pre-order: the container itself first, then its matching non-container
		// children, then each child container's subtree in child order, so a parent always comes
		// before its descendants.
		if (isClassForComponet(con, clazz)) {
			components.add(con);
		}
		if (con.getComponentCount() == 0) {
			return components;
		}

		List<Component> containers = new LinkedList<Component>();
		Component[] cs = con.getComponents();
		for (int i = 0; i < cs.length; i++) {
			Component c = cs[i];
			// Containers are not tested here, because the recursive call tests each one as its own
			// first step; testing here too would add them twice.
			if (c instanceof Container) {
				containers.add(c);
			} else {
				// 如果是需要过滤的类的话，进行添加
				if (isClassForComponet(c, clazz)) {
					components.add(c);
				}
			}
		}
		for (int i = 0; i < containers.size(); i++) {
			Container c = (Container) containers.get(i);
			List<Component> list = getAllComponents(c, clazz);
			if (list != null) {
				components.addAll(list);
			}
		}
		return components;
	}

	/*
	 * 判断component所属的类型, clazz可以是接口，也可以是实现类
	 */
	private static boolean isClassForComponet(Component con, Class<?> clazz) {
		// 如果是需要过滤的类的话，进行添加
		if (clazz.isInterface()) {
			// Interface types are matched by name against the component's runtime class through
			// CommonUtil; any other type goes through CommonUtil.isClass.
			if (CommonUtil.isInterface(con.getClass(), clazz.getName())) {
				return true;
			}
		} else { // 否则为类的筛选
			if (CommonUtil.isClass(con, clazz)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 递归查询容器（包括容器自身）中符合目标类型的component
	 *
	 * <br>
	 * 参数为接口或类 如果为接口的话 (例如ActionListener.class)
	 * 传入class的对象为对应的接口类型 如果为Component 继承下来的类,传入对应类.class
	 *
	 * @param con
	 *            要递归查询的容器
	 * @param cls
	 *            筛选目标类型，实体类则指实体类.class, 接口类则为 接口名.class
	 *
	 * @return java.awt.Component[]
	 */
	public static Component[] getContainerComponents(Container con, Class<?> cls) {
		// Null arguments are rejected here, whereas the private helper returns null for a null
		// container.
		if (con == null || cls == null) {
			throw new NullPointerException("con or cls is null");
		}
		List<Component> list = getAllComponents(con, cls);
		if (list == null) {
			return new Component[0];
		}
		return list.toArray(new Component[list.size()]);
	}

	/**
	 * 窗口屏幕居中
	 *
	 * @param dlg
	 */
	public static void centerWindow(Window dlg) {
		Dimension dialogSize = dlg.getSize();
		Dimension userScreen = Toolkit.getDefaultToolkit().getScreenSize();
		// The window must already have its final size; e.g. a 400x300 window on a 1920x1080 screen
		// is placed at (760,390), and a window larger than the screen gets a negative origin.
		int x = (userScreen.width / 2 - dialogSize.width / 2);
		int y = (userScreen.height / 2 - dialogSize.height / 2);
		dlg.setLocation(x, y);
	}

	/**
	 * 弹出菜单防止弹出时菜单超出屏幕界面
	 *
	 * @param popup
	 * @param evt
	 */
	public static void showPopupMenu(JEzPopupMenu popup, MouseEvent evt) {
		int minpos_tobottom = 40;
		int minpos_toright = 2;
		Point point = evt.getPoint();

		// x and y keep the click position in the source component's coordinates for show, while
		// point is converted in place to screen coordinates and is used only for the edge tests
		// below.
		int x = point.x;
		int y = point.y;

		// 得到屏幕尺寸
		Dimension scrSize = Toolkit.getDefaultToolkit().getScreenSize();
		SwingUtilities.convertPointToScreen(point, evt.getComponent());

		int menuHeight = popup.getComponent().getHeight();
		int menuWidth = popup.getComponent().getWidth();

		// 如果屏幕底部距离鼠标点小于弹出菜单高度，则向上弹出菜单
		// 设置40的偏差值，保持菜单底部不越过屏幕一定位置
		if (scrSize.height - point.y - menuHeight < minpos_tobottom) {
			// E.g. with screen height 1080, a click at screen y 1000 and a menu 100 high,
			// 1080-1000-100 = -20 is below the 40 margin, so the menu opens 100 pixels above the
			// click.
			y -= menuHeight;
		}
		// 如果屏幕右侧高度小于弹出菜单宽度，则向左弹出菜单
		// 设置2的偏差值，保持菜单右侧不越过屏幕一定位置
		if (scrSize.width - point.x - menuWidth < minpos_toright) {
			// The same test horizontally with a 2-pixel margin moves the menu left by its full
			// width.
			x -= menuWidth;
		}
		// 当菜单过高或其他异常情况，y向上弹出菜单后超过屏幕上方边界时
		if (y < 0) {
			// These clamps work in component coordinates, so they keep the offset non-negative
			// relative to the source component, not relative to the screen edge.
			y = 0;
		}
		if (x < 0) {
			x = 0;
		}
		popup.show(evt.getComponent(), x, y);
	}

	/**
	 * 构建信息提示面板
	 *
	 * @param msg
	 * @return JEzPanel
	 */
	public static JEzPanel constructMessagePanel(String msg) {
		// The red label is centred in its own inner panel, which fills the centre region of the
		// outer BorderLayout panel.
		JEzPanel pane = new JEzPanel(new BorderLayout());
		JLabel label = new JLabel(msg, JLabel.CENTER);
		label.setForeground(Color.red);
		JPanel centerPane = new JEzPanel();
		centerPane.add(label);
		pane.add(centerPane, BorderLayout.CENTER);
		return pane;
	}

	/**
	 * 构建信息提示面板(有背景阴影渐变效果)
	 * 
	 * @param msg
	 * @return JEzPanel
	 */
	public static JEzPanel constructBackgroundMessagePanel(String msg) {
		JEzPanel pane = new JEzPanel() {

			private static final long serialVersionUID = -3526789773450075070L;

			@Override
			public void paint(Graphics g) {
				// super.paint runs first so the message is drawn over the panel's own painting and
				// its children, not hidden by them.
				super.paint(g);
				Graphics2D g2d = (Graphics2D) g;
				// 设置抗锯齿
				g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				// 设置背景字体
				g2d.setFont(new Font("宋体", Font.ITALIC, 128));
				Color headColor = new Color(124, 157, 190);
				Color tailColor = new Color(124, 157, 190, 80);
				String backGroundStr = msg;
				// 设置背景渐变
				GradientPaint gp = new GradientPaint(
						getWidth() / 2
								- g2d.getFontMetrics().stringWidth(backGroundStr) / 2, getHeight() / 2,
						headColor, getWidth() / 2
								+ g2d.getFontMetrics().stringWidth(backGroundStr) / 2, getHeight() / 2,
						tailColor);
				g2d.setPaint(gp);
				// The text is centred horizontally, and its baseline lies on the vertical midline,
				// so the glyphs sit above the centre.
				g2d.drawString(backGroundStr, getWidth() / 2
						- g2d.getFontMetrics().stringWidth(backGroundStr) / 2, getHeight() / 2);
			}
		};
		return pane;
	}

	/**
	 * Method getPreferredSize. Calculates the preferred size of a
	 * <code>JLabel</code>, <code>JTextField</code> or <code>JToolTip</code>
	 * so it can show multiple lines.
	 * 
	 * @return Dimension
	 */

	public static Dimension getPreferredSize(JComponent c) {
		FontMetrics metrics = c.getFontMetrics(c.getFont());

		String tipText = "";
		// Only these three types are read; any other component gets an IllegalArgumentException
		// before anything is measured.
		if (c instanceof JLabel) {
			tipText = ((JLabel) c).getText();
		} else if (c instanceof JTextField) {
			tipText = ((JTextField) c).getText();
		} else if (c instanceof JToolTip) {
			tipText = ((JToolTip) c).getTipText();
		} else {
			throw new IllegalArgumentException("The Component is illegal.");
		}

		if (tipText == null) {
			tipText = "";
		}
		// Each line break starts a new line, and the width is taken from the widest line.
		BufferedReader br = new BufferedReader(new StringReader(tipText));
		String line;
		int maxWidth = 0;
		Vector<String> v = new Vector<String>();

		try {
			while ((line = br.readLine()) != null) {
				int width = SwingUtilities.computeStringWidth(metrics, line);
				maxWidth = (maxWidth < width) ? width : maxWidth;
				v.addElement(line);
			}
		} catch (IOException ex) {
			log.error("getPreferredSize error", ex);
		}

		int lines = v.size();
		int height = metrics.getHeight() * lines;
		return new Dimension(maxWidth + 6, height + 4);
	}

	/**
	 * <p>
	 * <strong>Title：	fire All Disposable</strong>
	 * <br><p>description：
	 * <br>	对component及其包含的所有实现Disposable的组件调用dispose方法
	 */
	public static void fireAllDisposable(Component component) {
		if (component == null) {
			return;
		}
		// 释放资源需要执行所有实现 Disposable的对象
		if (component instanceof Container) {
			// The collected array includes the container itself and is in parent-before-child
			// order, so a Disposable container is disposed before the Disposable components inside
			// it.
			Component[] coms = SwingCommon.getContainerComponents((Container) component, Disposable.class);
			for (int i = 0; i < coms.length; i++) {
				if (coms[i] instanceof Disposable) {
					((Disposable) (coms[i])).dispose();
				}
			}
		} else if (component instanceof Component) {
			// A component that is not a Container is disposed only when it implements Disposable
			// itself.
			if (component instanceof Disposable) {
				((Disposable) component).dispose();
			}
		}
	}
	/**
	 * 创建调试用的独立窗口，关闭窗口时退出程序
	 * @param title 窗口名称 
	 */
	public static JFrame createInternalUsedFrame(String title, JPanel pane) {
		if (pane == null) {
			throw new IllegalArgumentException("pane is null");
		}

		JFrame frame = new JFrame(title);
		frame.setContentPane(pane);
		try {
			// The look and feel is set globally through UIManager, so it affects every window of
			// the running program; if it cannot be loaded, the error is printed and the current
			// look and feel stays.
			UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
		} catch (ClassNotFoundException e1) {
			e1.printStackTrace();
		} catch (InstantiationException e1) {
			e1.printStackTrace();
		} catch (IllegalAccessException e1) {
			e1.printStackTrace();
		} catch (UnsupportedLookAndFeelException e1) {
			e1.printStackTrace();
		}
		// Reapplies the now current look and feel to the frame, which was created before the
		// change.
		SwingUtilities.updateComponentTreeUI(frame);
		// Closing this frame ends the whole JVM.
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setSize(new Dimension(300, 100));
		frame.setResizable(false);
		// Centring must come after setSize, because centerWindow reads the window's size.
		centerWindow(frame);
		// The frame is returned hidden; the caller must make it visible.
		return frame;
	}

	/**
	 * Private, so the class is used only through its static methods.
	 */
	private SwingCommon() {
	}

}
