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

/**
 * SAX handler that maps an exchange completion code (complCod) to its legacy error code (legacyCode).
 * A later element with the same key replaces the earlier one. Subclasses read other code maps of
 * the same shape under their own element and attribute names.
 */
public class ErrorCodeMapParser extends DefaultHandler implements IParser {
	private Logger log;

	private final String mapName;
	private final String element;
	private final String keyAttr;
	private final String valueAttr;

	private int repetition = 1;
	private boolean memoryUsage = true;

	private HashMap<String, String> map = null;

	public ErrorCodeMapParser() {
		this("ErrorCodeMap", "errorCode", "complCod", "legacyCode");
	}

	protected ErrorCodeMapParser(String mapName, String element, String keyAttr, String valueAttr) {
		this.mapName = mapName;
		this.element = element;
		this.keyAttr = keyAttr;
		this.valueAttr = valueAttr;
		log = Logger.getLogger(mapName + "Parser");
	}

	@Override
	public void startDocument() throws SAXException {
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

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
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
		log.error(mapName + " parse error: ", ex);
	}

	public HashMap<String, String> parse(final URL url) {
		XMLReader parser = null;
		if (parser == null) {
			try {
				parser = XMLReaderFactory.createXMLReader();
			} catch (Exception e) {
				log.fatal("Unable to instantiate parser: " + e.getMessage());
				return null;
			}
		}

		map = new HashMap<String, String>();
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

		return map;
	}
}
