package sse.ngts.val2legacy.data.parser;

import java.net.URL;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * SAX handler that maps an exchange completion code (complCod) to its legacy error code (legacyCode).
 * A later element with the same key replaces the earlier one. Subclasses read other code maps of
 * the same shape under their own element and attribute names.
 */
public class ErrorCodeMapParser extends AbstractMapParser {
	private final String element;
	private final String keyAttr;
	private final String valueAttr;

	private HashMap<String, String> map = null;

	public ErrorCodeMapParser() {
		this("ErrorCodeMap", "errorCode", "complCod", "legacyCode");
	}

	protected ErrorCodeMapParser(String mapName, String element, String keyAttr, String valueAttr) {
		super(mapName);
		this.element = element;
		this.keyAttr = keyAttr;
		this.valueAttr = valueAttr;
	}

	@Override
	public void startElement(String uri, String local, String raw,
			Attributes attrs) throws SAXException {
		if (attrs != null) {
			if (local.equals(element)){
				String key = attrs.getValue(keyAttr);
				String value = attrs.getValue(valueAttr);

				if (key != null && value != null){
					map.put(key, value);
				}
			}
		}
	}

	public HashMap<String, String> parse(final URL url) {
		map = new HashMap<String, String>();
		return read(url) ? map : null;
	}
}
