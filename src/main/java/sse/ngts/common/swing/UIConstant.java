/*
 * Shared UI constants: button and message label texts, the image resource folder, and icons loaded
 * from that folder. The String values are compile-time constants that get copied into the classes
 * using them, so changing one means recompiling those classes. Every icon other than ICON_UNKNOWN
 * is built through IconFactory from a path under IMAGE_FOLDER_PATH while the interface is being
 * initialised.
 */
package sse.ngts.common.swing;

import javax.swing.Icon;

import sse.ngts.common.swing.icon.IconFactory;

/**
 * ui通用常量
 */
public interface UIConstant {
	public static final String COMPANY_NAME = "示例公司";
	public static final String BUTTON_NAME_EXIT = "退出";
	public static final String BUTTON_NAME_OK = "确定";
	/**
	 * Some labels carry a letter in parentheses as part of the text itself, so callers show it
	 * exactly as written.
	 */
	public static final String BUTTON_NAME_CANCEL = "取消(C)";
	public static final String BUTTON_NAME_SAVE = "保存";
	public static final String BUTTON_NAME_APPLY = "应用";
	public static final String BUTTON_NAME_CLOSE = "关闭";
	public static final String BUTTON_NAME_DETAIL = "详细信息";
	public static final String BUTTON_NAME_RUN = "启动(S)";
	public static final String BUTTON_NAME_STOP = "停止(T)";
	public static final String BUTTON_NAME_MODIFY_PASSWORD = "修改密码(P)";
	public static final String BUTTON_NAME_CONFIGURATION = "配置维护(M)";
	public static final String MESSAGE_VERSION = "版本：";
	public static final String MESSAGE_SSE_RELEASE = "系列号：SSERelease";
	public static final String MESSAGE_SSE_RELEASE_TOOLTIP = "当前后台时间差超过10分钟时显示时间差";
	public static final String MESSAGE_START_USING = "启用时间：";
	/**
	 * Icon names are joined to this prefix by plain concatenation, so the trailing slash is
	 * required.
	 */
	public static final String IMAGE_FOLDER_PATH = "sse/ngts/common/swing/res/image/";

	public static final String TAB_NAME_MESSAGE = "信息";

	/**
	 * Stands for an unknown state with no icon, so code using it must accept a null Icon.
	 */
	public static final Icon ICON_UNKNOWN = null;
	/**
	 * Icon fields are not compile-time constants, so all of them are loaded together when the
	 * interface is first initialised; reading only the String constants does not trigger that
	 * loading.
	 */
	public static final Icon ICON_RED = IconFactory.getImageIcon(IMAGE_FOLDER_PATH + "red.gif");
	public static final Icon ICON_GREEN = IconFactory.getImageIcon(IMAGE_FOLDER_PATH + "green.gif");
	public static final Icon ICON_YELLOW = IconFactory.getImageIcon(IMAGE_FOLDER_PATH + "yellow.gif");
	public static final Icon ICON_LOADING_LARGE = IconFactory.getImageIcon(IMAGE_FOLDER_PATH + "loading_large.gif");
	public static final Icon ICON_LOADING_SMALL = IconFactory.getImageIcon(IMAGE_FOLDER_PATH + "loading_small.gif");
	public static final Icon ICON_LOADING_BAR = IconFactory.getImageIcon(IMAGE_FOLDER_PATH + "loading_bar.gif");
	
	public static final Icon ICON_BUTTON_EXIT = IconFactory.getImageIcon(IMAGE_FOLDER_PATH + "exit.gif");
	public static final Icon ICON_BUTTON_OK = IconFactory.getImageIcon(IMAGE_FOLDER_PATH + "ok.gif");
	public static final Icon ICON_BUTTON_CANCEL = IconFactory.getImageIcon(IMAGE_FOLDER_PATH + "cancel.gif");
	public static final Icon ICON_BUTTON_SAVE = IconFactory.getImageIcon(IMAGE_FOLDER_PATH + "save.gif");
	/**
	 * Extensions are mixed between gif and png and must match the resource names exactly.
	 */
	public static final Icon ICON_BUTTON_APPLY = IconFactory.getImageIcon(IMAGE_FOLDER_PATH + "apply.png");
	public static final Icon ICON_BUTTON_CLOSE = IconFactory.getImageIcon(IMAGE_FOLDER_PATH + "close.gif");
	public static final Icon ICON_BUTTON_RUN = IconFactory.getImageIcon(IMAGE_FOLDER_PATH + "run.png");
	/**
	 * Differs from ICON_BUTTON_RUN only by its extension, so the two resources must both exist
	 * under these exact names.
	 */
	public static final Icon ICON_BUTTON_RUN_ALL = IconFactory.getImageIcon(IMAGE_FOLDER_PATH + "run.gif");
	public static final Icon ICON_BUTTON_STOP = IconFactory.getImageIcon(IMAGE_FOLDER_PATH + "stop.png");
	/**
	 * The resource name differs from the constant name, so a rename must follow the path string
	 * rather than the constant.
	 */
	public static final Icon ICON_BUTTON_PASSWORD = IconFactory.getImageIcon(IMAGE_FOLDER_PATH + "view.png");
	public static final Icon ICON_BUTTON_CONFIGURATION = IconFactory.getImageIcon(IMAGE_FOLDER_PATH + "config.gif");
	
	public static final Icon ICON_BUTTON_ADD = IconFactory.getImageIcon(IMAGE_FOLDER_PATH + "add.png");
	public static final Icon ICON_BUTTON_DELETE = IconFactory.getImageIcon(IMAGE_FOLDER_PATH + "delete.gif");
	public static final Icon ICON_BUTTON_SEARCH = IconFactory.getImageIcon(IMAGE_FOLDER_PATH + "search.png");
	public static final Icon ICON_BUTTON_USER_CONFIG = IconFactory.getImageIcon(IMAGE_FOLDER_PATH + "user_config.gif");
	public static final Icon ICON_BUTTON_HELP = IconFactory.getImageIcon(IMAGE_FOLDER_PATH + "help.gif");
	//清理工具按钮图标
	public static final Icon ICON_BUTTON_TOOL_CLEAR = IconFactory.getImageIcon(IMAGE_FOLDER_PATH + "tool_clear.gif");
	/**
	 * This constant also loads a resource whose name differs from the constant name.
	 */
	public static final Icon ICON_BUTTON_TOOL_INSERT = IconFactory.getImageIcon(IMAGE_FOLDER_PATH + "query_condition.png");
	public static final Icon ICON_BUTTON_PRINT = IconFactory.getImageIcon(IMAGE_FOLDER_PATH + "print.png");
	public static final Icon ICON_BUTTON_FILTER = IconFactory.getImageIcon(IMAGE_FOLDER_PATH + "filter.png");
	
	public static final Icon ICON_MESSAGE_RED = IconFactory.getImageIcon(IMAGE_FOLDER_PATH + "message_red.png");
	
	/**
	 * The tree icons live in a tree subfolder under the same prefix.
	 */
	public static final Icon ICON_TREE_ROOT = IconFactory.getImageIcon(IMAGE_FOLDER_PATH+"tree/tree_root.png");
	public static final Icon ICON_TREE_FOLDER_OPEN = IconFactory.getImageIcon(IMAGE_FOLDER_PATH+"tree/tree_open.png");
	public static final Icon ICON_TREE_FOLDER_CLOSE = IconFactory.getImageIcon(IMAGE_FOLDER_PATH+"tree/tree_closed.png");
	public static final Icon ICON_TREE_LEAF = IconFactory.getImageIcon(IMAGE_FOLDER_PATH+"tree/tree_entity.png");
	public static final Icon ICON_TREE_LOADING = IconFactory.getImageIcon(IMAGE_FOLDER_PATH+"tree/loading.gif");
	
}
