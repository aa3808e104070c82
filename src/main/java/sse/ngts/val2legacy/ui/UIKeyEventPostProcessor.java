/*
 * A key post-processor singleton that handles no key and returns true for every event, which tells
 * AWT that no later post-processor needs to see it.
 */
package sse.ngts.val2legacy.ui;

import java.awt.KeyEventPostProcessor;
import java.awt.event.KeyEvent;

public class UIKeyEventPostProcessor implements KeyEventPostProcessor {
	private static UIKeyEventPostProcessor instance = null;

	@Override
	public boolean postProcessKeyEvent(KeyEvent e) {
		switch (e.getKeyCode()) {
		default:
			// do nothing
		}
		return true;
	}

	public static UIKeyEventPostProcessor getInstance() {
		if (null == instance) {
			instance = new UIKeyEventPostProcessor();
		}
		return instance;
	}
}
