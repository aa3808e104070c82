/*
 * A plain text document that can cap its length in characters. A negative limit means no cap, and
 * an insert that would overflow is cut to the remaining room instead of being rejected.
 */
package sse.ngts.val2legacy.ui;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class SimpleDocument extends PlainDocument {
	private static final long serialVersionUID = 7360215724388885603L;
	private int maxLength = -1;

	public void setMaxLength(int pMaxLength) {
		if (pMaxLength < 0) {
			maxLength = -1;
		} else {
			maxLength = pMaxLength;
		}
	}

	public void clearMaxLength() {
		maxLength = -1;
	}

	public void insertString(int offset, String text, AttributeSet attributes)
			throws BadLocationException {
		if (maxLength < 0) {
			super.insertString(offset, text, attributes);
		}
		if (text == null) {
			return;
		}

		// This check also ends the uncapped case, after the insert above, since any length is at
		// least -1. With a limit of 8 and 6 characters present, inserting "abcd" keeps only "ab".
		if (getLength() >= maxLength) {
			return;
		}

		if ((getLength() + text.length()) <= maxLength) {
			super.insertString(offset, text, attributes);
		} else {
			super.insertString(offset, text.substring(0, this.maxLength
					- getLength()), attributes);
		}
	}
}
