package sse.ngts.val2legacy.data.parser;

import java.net.URL;
import java.util.HashMap;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

import sse.ngts.val2legacy.data.mapping.ToLegacyMapTable;

/**
 * SAX handler that builds the ToLegacyMapTable: each field element names a legacy field, and
 * its map elements give the tag to use per RID ("ALL", a RID, or "REST"). A tag is a source field
 * name or "SpecialType+arg1+arg2...".
 */
public class ToLegacyMapParser extends DefaultHandler implements IParser {
	private Logger log = Logger.getLogger("ToLegacyMapParser");
	private int repetition = 1;
	private boolean memoryUsage = true;
	private ToLegacyMapTable table = null;
	private HashMap<String, String> map = null;
	private String key = null;

	@Override
	public void startDocument() throws SAXException {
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

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
	}

	@Override
	public void ignorableWhitespace(char[] ch, int start, int length)
			throws SAXException {
	}

	@Override
	public void processingInstruction(String target, String data)
			throws SAXException {
	}

	@Override
	public void warning(SAXParseException ex) throws SAXException {
		printError("Warning", ex);
	}

	@Override
	public void error(SAXParseException ex) throws SAXException {
		printError("Error", ex);
	}

	@Override
	public void fatalError(SAXParseException ex) throws SAXException {
		printError("Fatal Error", ex);
	}

	protected void printError(String type, SAXParseException ex) {
		log.error("ToLegacyMap parse error: ", ex);
	}

	/**
	 * Returns the table even after a parse failure, possibly partly filled. It returns null only
	 * when no reader can be created.
	 */
	public ToLegacyMapTable parse(final URL url) {
		XMLReader parser = null;
		if (parser == null) {
			try {
				parser = XMLReaderFactory.createXMLReader();
			} catch (Exception e) {
				log.fatal("Unable to instantiate parser: " + e.getMessage());
				return null;
			}
		}

		table = new ToLegacyMapTable(url.getPath());
		parser.setContentHandler(this);
		parser.setErrorHandler(this);
		ParserUtil.disableExternalEntities(parser);

		try {
			long timeBefore = System.currentTimeMillis();
			long memoryBefore = Runtime.getRuntime().freeMemory();

			for (int j = 0; j < repetition; j++) {
				parser.parse(new InputSource(url.openStream()));
			}

			long memoryAfter = Runtime.getRuntime().freeMemory();
			long timeAfter = System.currentTimeMillis();
			long time = timeAfter - timeBefore;
			long memory = memoryUsage ? (memoryBefore - memoryAfter)
					: Long.MIN_VALUE;

			ParserUtil.printResults(url.getPath(), time, memory, repetition);
		} catch (SAXParseException e) {
			log.error("Unable to parse xml file: ", e);
		} catch (Exception e) {
			log.warn("error: Parse error occurred - ", e);
		}

		return table;
	}
}
