package sse.ngts.val2legacy.data.parser;

/**
 * SAX handler that maps a legacy error code (code) to its text (text).
 */
public class LegacyErrorCodeMapParser extends ErrorCodeMapParser {
	public LegacyErrorCodeMapParser() {
		super("LegacyErrorCodeMap", "errorCode", "code", "text");
	}
}
