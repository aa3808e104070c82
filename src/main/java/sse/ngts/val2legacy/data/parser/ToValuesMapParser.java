package sse.ngts.val2legacy.data.parser;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import sse.ngts.val2legacy.data.mapping.ToLegacyMapTable;
import sse.ngts.val2legacy.data.mapping.ToValuesMapTable;

/**
 * Builds the ToValuesMapTable: each field element names a Values field, and its map elements give
 * the tag to use per RID ("ALL", a RID, or "REST"). A tag is a source field name or
 * "SpecialType+arg1+arg2...". The file has the shape of ToLegacyMap.xml, so ToLegacyMapParser
 * reads it.
 */
public class ToValuesMapParser {

	/**
	 * Returns null only when no reader can be created, as ToLegacyMapParser does.
	 */
	public ToValuesMapTable parse(final URL url) {
		ToLegacyMapTable read = new ToLegacyMapParser().parse(url);
		if (read == null) {
			return null;
		}
		ToValuesMapTable table = new ToValuesMapTable(read.getName());
		for (Map.Entry<String, HashMap<String, String>> e : read.getMap().entrySet()) {
			table.addField(e.getKey(), e.getValue());
		}
		return table;
	}
}
