/*
 * Accepts an insert only if the whole resulting text matches a Pattern, then applies
 * SimpleDocument's length cap; with no pattern, only the cap applies.
 */
package sse.ngts.val2legacy.ui;

import java.util.regex.Pattern;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;

public class SpecPatternDocument extends SimpleDocument {
	private static final long serialVersionUID = -5388392534923630984L;
	private Pattern pattern = null;

	public SpecPatternDocument() {

	}

	public SpecPatternDocument(Pattern ptn) {
		pattern = ptn;
	}

	public void insertString(int offset, String text, AttributeSet attributes)
			throws BadLocationException {
		if (null == pattern) {
			super.insertString(offset, text, attributes);
		} else {
			// The would-be text is built by splicing the insert into the current text at offset;
			// with pattern \d*, inserting "2a" into "1" is dropped whole.
			String preText = getText(0, getLength());
			StringBuffer buf = new StringBuffer();
			buf.append(preText);
			buf.insert(offset, text);

			if (!pattern.matcher(buf.toString()).matches()) {
				return;
			}
			super.insertString(offset, text, attributes);
		}
	}

	public void setPattern(Pattern pat) {
		pattern = pat;
	}
}
