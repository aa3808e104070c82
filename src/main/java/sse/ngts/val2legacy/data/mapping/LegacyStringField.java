package sse.ngts.val2legacy.data.mapping;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;

import org.apache.log4j.Logger;

public class LegacyStringField extends LegacyField {
	private int length = -1;
	private int processType;
	// Trimming in upstream process
	public final static int PROCESSTYPE_TRIM = 0;
	// No trimming in upstream process
	public final static int PROCESSTYPE_NOT_TRIM = 1;
	private static Logger log = Logger.getLogger("LegacyStringField");

	public LegacyStringField(String name, int length, int from, String def,
			int processType) {
		super(name, LegacyField.LEGACY_TYPE_STRING, from, def);
		this.length = length;
		this.processType = processType;
	}

	/**
	 * Null gives an empty string. Only PROCESSTYPE_TRIM values are trimmed before the length
	 * check.
	 */
	public String getFieldString(String value) {
		if (value == null)
			return "";
		// Trimming is necessary for many string field in upstream client
		// Use field processType to mark whether it is trimmed in upstream
		if (processType == PROCESSTYPE_TRIM)
			value = value.trim();
		// Length is counted in bytes of the platform default charset, not in characters.
		int len = value.getBytes().length;
		if (len > length) {
			log.warn("Incorrect format S" + length + ": " + value);
			byte[] bytes = value.getBytes();
			byte[] newbytes = new byte[length];
			// Keeps the first length bytes. A multibyte character split by the cut is dropped whole,
			// e.g. with length 5 a 6-byte value loses its last character.
			System.arraycopy(bytes, 0, newbytes, 0, length);
			try {
				return Charset.defaultCharset().newDecoder()
						.onMalformedInput(CodingErrorAction.IGNORE)
						.onUnmappableCharacter(CodingErrorAction.REPLACE)
						.decode(ByteBuffer.wrap(newbytes)).toString();
			} catch (CharacterCodingException e) {
				return new String(newbytes);
			}
		} else
			return value;

	}

	public int getFieldLength() {
		return length;
	}
}
