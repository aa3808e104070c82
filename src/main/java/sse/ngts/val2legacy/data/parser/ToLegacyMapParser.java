package sse.ngts.val2legacy.data.parser;

import java.net.URL;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import sse.ngts.val2legacy.data.mapping.ToLegacyMapTable;

/**
 * SAX handler that builds the ToLegacyMapTable: each field element names a legacy field, and
 * its map elements give the tag to use per RID ("ALL", a RID, or "REST"). A tag is a source field
 * name or "SpecialType+arg1+arg2...".
 */
public class ToLegacyMapParser extends AbstractMapParser {
	private ToLegacyMapTable table = null;
	private HashMap<String, String> map = null;
	private String key = null;

	public ToLegacyMapParser() {
		super("ToLegacyMap");
	}

	@Override
	public void startElement(String uri, String local, String raw,
			Attributes attrs) throws SAXException {
		if (attrs != null) {
			// Each field starts a new map, keyed by its name attribute.
			if (local.equals("field")) {
				key = attrs.getValue("name");
				map = new HashMap<String, String>();
			} else if (local.equals("map")) {
				String rid = attrs.getValue("rid");
				String value = attrs.getValue("value");
				// Maps outside a field, or missing rid or value, are dropped.
				if (map != null && rid != null && value != null) {
					map.put(rid, value);
				}
			}
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		if (localName.equals("field")) {
			if (key != null) {
				table.addField(key, map);
			}
			key = null;
			map = null;
		}
	}

	/**
	 * Returns the table even after a parse failure, possibly partly filled. It returns null only
	 * when no reader can be created.
	 */
	public ToLegacyMapTable parse(final URL url) {
		table = new ToLegacyMapTable(url.getPath());
		return read(url) ? table : null;
	}
}
