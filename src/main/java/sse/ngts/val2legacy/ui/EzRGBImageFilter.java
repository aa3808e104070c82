package sse.ngts.val2legacy.ui;

import java.awt.Color;
import java.awt.image.ColorModel;
import java.awt.image.RGBImageFilter;

/**
 * 特定颜色透视过滤的类
 */
public class EzRGBImageFilter extends RGBImageFilter {
	private ColorModel dcm = ColorModel.getRGBdefault();
	// 取值0－255，0为完全透明
	private int alpha = 0;
	private Color color;

	/**
	 * 构造函数
	 * 
	 * @param alpha
	 *            alpha通道值
	 * @param color
	 *            指定颜色透视过滤
	 */
	public EzRGBImageFilter(int alpha, Color color) {
		this.alpha = alpha;
		this.color = color;
	}

	@Override
	public int filterRGB(int x, int y, int rgb) {
		int red = dcm.getRed(rgb);
		int green = dcm.getGreen(rgb);
		int blue = dcm.getBlue(rgb);
		// A pixel is kept only if all three channels equal the given color's channels.
		// With color (255,0,0), the pixel (255,200,200) is not kept.
		if ((red == color.getRed()) && (green == color.getGreen())
				&& (blue == color.getBlue())) {
			// Kept pixels get the configured alpha in place of their own; all other pixels become
			// fully transparent 0.
			return (alpha << 24) | red << 16 | (green << 8) | blue;
		}
		return 0;
	}
}
