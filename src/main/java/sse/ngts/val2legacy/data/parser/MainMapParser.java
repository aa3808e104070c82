package sse.ngts.val2legacy.data.parser;

import java.net.URL;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

import sse.ngts.val2legacy.data.mapping.MainMapElement;
import sse.ngts.val2legacy.data.mapping.MainMapTable;

/**
 * SAX handler that builds the MainMapTable: keyField elements give, in document order, the order
 * fields joined into a function key, and entry elements map a function key to its RID and the
 * legacy and Values layout files.
 */
public class MainMapParser extends DefaultHandler implements IParser {
	private Logger log = Logger.getLogger("MainMapParser");
	private int repetition = 1;
	private boolean memoryUsage = true;
	private MainMapTable table = null;

	@Override
	public void startDocument() throws SAXException {
	}

	@Override
	public void startElement(String uri, String local, String raw,
			Attributes attrs) throws SAXException {
		if (attrs != null) {
			if (local.equals("keyField")) {
				String name = attrs.getValue("name");
				if (name != null) {
					table.addKeyField(name);
				}
			} else if (local.equals("entry")) {
				// funcKey and rid are required; an entry without either is logged and skipped. The
				// four file names may be absent and stay null.
				String funcKey = attrs.getValue("funcKey");
				String rid = attrs.getValue("rid");
				if (funcKey != null && rid != null) {
					MainMapElement mme = new MainMapElement(rid,
							attrs.getValue("legacyResp"),
							attrs.getValue("legacyRejResp"),
							attrs.getValue("valuesReq"),
							attrs.getValue("valuesResp"), funcKey);
					table.addField(funcKey, mme);
				} else {
					log.error("MainMap entry without funcKey or rid: " + funcKey);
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
		log.error("MainMap parse error: ", ex);
	}

	/**
	 * Returns the table even after a parse failure, possibly partly filled. It returns null only
	 * when no reader can be created.
	 */
	public MainMapTable parse(final URL url) {
		XMLReader parser = null;
		if (parser == null) {
			try {
				parser = XMLReaderFactory.createXMLReader();
			} catch (Exception e) {
				log.fatal("Unable to instantiate parser: " + e.getMessage());
				return null;
			}
		}

		table = new MainMapTable(url.getPath());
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
