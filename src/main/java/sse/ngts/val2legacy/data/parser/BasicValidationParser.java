/*
 * parse makes a fresh table, and read feeds the file through startElement to fill it; the table
 * comes back even after a parse error, and null only when no reader can be created.
 */
package sse.ngts.val2legacy.data.parser;

import java.net.URL;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import sse.ngts.val2legacy.data.validation.BasicValidationElement;
import sse.ngts.val2legacy.data.validation.BasicValidationTable;

/**
 * SAX handler that builds a BasicValidationTable from field elements, in document order.
 */
public class BasicValidationParser extends AbstractMapParser {
	private BasicValidationTable table = null;

	public BasicValidationParser() {
		super("BasicValidationMap");
	}

	@Override
	public void startElement(String uri, String local, String raw,
			Attributes attrs) throws SAXException {
		if (attrs != null) {
			if (local.equals("field")){
				String name = attrs.getValue("name");
				String validation = attrs.getValue("validation");
				String errorCode = attrs.getValue("errorCode");

				// A field missing any of the three attributes is skipped without logging.
				if (name != null && validation != null && errorCode != null){
					table.addField(new BasicValidationElement(name,validation,errorCode));
				}
			}
		}
	}

	public BasicValidationTable parse(final URL url) {
		// A new table on each call keeps repeated parses apart; startElement needs it set before
		// reading.
		table = new BasicValidationTable();
		return read(url) ? table : null;
	}
}
