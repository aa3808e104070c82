/*
 * Loads Swing icons from classpath resources by name and keeps them in a static map shared by all
 * callers. Each name is resolved through the class loader once, and later calls return the same
 * ImageIcon instance. getImage goes through the same cache and returns the icon's AWT Image.
 */
package sse.ngts.common.swing.icon;

import java.awt.Image;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ImageIcon;

/**
 * 通用的图像工厂 <br>
 */
public class IconFactory {

    /**
     * icon数据
     */
    private static Map<String, ImageIcon> map = new HashMap<String, ImageIcon>();

    /**
     * 根据图片名称，获取图片 <br>
     */
    public static ImageIcon getImageIcon(String iconName) {

        if (iconName == null || iconName.length() == 0) {
            return null;
        }

        // A name whose resource was not found is stored with a null value, so this check fails for
        // it and the class loader lookup runs again on every call.
        if (map.get(iconName) != null) {
            return map.get(iconName);
        }

        ImageIcon icon = createImageIcon(iconName);
        map.put(iconName, icon);

        return icon;
    }

    /**
     * 获取IconImage <br>
     *
     * @param iconName icon的名称
     * @return
     */
    public static Image getImage(String iconName) {
        ImageIcon icon = getImageIcon(iconName);
        if (icon != null) {
            return icon.getImage();
        }

        return null;
    }

    /**
     * 创建ImageIcon <br>
     */
    private static ImageIcon createImageIcon(String iconName) {
        URL iconURL = IconFactory.class.getClassLoader().getResource(iconName);
        if (iconURL != null) {
            return new ImageIcon(iconURL);
        } else {
            return null;
        }
    }

    /**
     * 构造函数 <br>
     */
    private IconFactory() {
    }
}
