package sse.ngts.val2legacy.data.parser;

import java.io.InputStream;
import java.net.URL;

import org.apache.log4j.Logger;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * What the map and validation parsers share: parse errors are logged under the map's name, and
 * read(URL) runs the file through the subclass's handler methods once, as LegacyParser does.
 */
public abstract class AbstractMapParser extends DefaultHandler implements IParser {
	protected final Logger log = Logger.getLogger(getClass().getSimpleName());

	private final String mapName;

	protected AbstractMapParser(String mapName) {
		this.mapName = mapName;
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

	/**
	 * A parse failure is only logged, so what was read so far stays. Returns false only when no
	 * reader can be created.
	 */
	protected boolean read(final URL url) {
		XMLReader parser = null;
		try {
			parser = XMLReaderFactory.createXMLReader();
		} catch (Exception e) {
			log.fatal("Unable to instantiate parser: " + e.getMessage());
			return false;
		}

		parser.setContentHandler(this);
		parser.setErrorHandler(this);
		ParserUtil.disableExternalEntities(parser);

		try {
			long timeBefore = System.currentTimeMillis();
			long memoryBefore = Runtime.getRuntime().freeMemory();

			try (InputStream in = url.openStream()) {
				parser.parse(new InputSource(in));
			}

			long memory = memoryBefore - Runtime.getRuntime().freeMemory();
			ParserUtil.printResults(url.getPath(), System.currentTimeMillis() - timeBefore, memory, 1);
		} catch (SAXParseException e) {
			log.error("Unable to parse xml file: ", e);
		} catch (Exception e) {
			log.warn("error: Parse error occurred - ", e);
		}
		return true;
	}
}
