package sse.ngts.common.swing;

/**
 * 标准按钮的标识常量
 */
public interface JEzPerformConst {

	/** Standby button id: Ok */
	public static final int SB_OK = 1 << 1;
	/** Standby button id: Save */
	public static final int SB_SAVE = 1 << 2;
	/** Standby button id: Cancel */
	public static final int SB_CANCEL = 1 << 3;
	/** Standby button id: Close */
	public static final int SB_CLOSE = 1 << 4;
	/** Standby button id: Apply */
	public static final int SB_APPLY = 1 << 5;
	
	/** Standby button id: Reserved1 */
	public static final int SB_RESERVED1 = 1 << 6;
	/** Standby button id: Reserved2 */
	public static final int SB_RESERVED2 = 1 << 7;
	/** Standby button id: Reserved3 */
	public static final int SB_RESERVED3 = 1 << 8;
	/** Standby button id: Reserved4 */
	public static final int SB_RESERVED4 = 1 << 9;
	
}
