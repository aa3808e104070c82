/*
 * SAX handler that builds an AdvancedValidationTable from XML in which each request element groups
 * field elements carrying name, validation and errorCode attributes. parse creates a fresh table,
 * registers itself as content and error handler, turns off external entities and reads the URL.
 * startElement collects fields into the list for the current request, and endElement stores that
 * list under the request name and resets. The key and list fields are state shared between these
 * callbacks, so one instance must parse only one document at a time.
 */
package sse.ngts.val2legacy.data.parser;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

import sse.ngts.val2legacy.data.validation.AdvancedValidationElement;
import sse.ngts.val2legacy.data.validation.AdvancedValidationTable;

public class AdvancedValidationParser extends DefaultHandler implements IParser {
	private Logger log = Logger.getLogger("AdvancedValidationParser");

	/**
	 * Number of times parse reads the document; every pass adds to the same table.
	 */
	private int repetition = 1;
	private boolean memoryUsage = true;

	private AdvancedValidationTable table = null;
	private ArrayList<AdvancedValidationElement> list = null;
	/**
	 * Name of the request currently open; reset to empty after each request closes.
	 */
	private String key = "";

	@Override
	public void startDocument() throws SAXException {
	}

	@Override
	public void startElement(String uri, String local, String raw,
			Attributes attrs) throws SAXException {
		if (attrs != null) {
			// A request start always replaces the list, so any fields collected before the first
			// request are dropped here.
			if (local.equals("request")){
				key = attrs.getValue("name");
				list = new ArrayList<AdvancedValidationElement>();
			}else if (local.equals("field")){
				String name = attrs.getValue("name");
				String validation = attrs.getValue("validation");
				String errorCode = attrs.getValue("errorCode");

				// A field missing any of the three attributes is skipped without a log entry.
				if (name != null && validation != null && errorCode != null){
					AdvancedValidationElement ave = new AdvancedValidationElement(name,validation,errorCode);
					if (list == null){
						list = new ArrayList<AdvancedValidationElement>();
					}
					list.add(ave);
				}
			}
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		// Stores the collected list under the request name. A request with no valid fields stores
		// an empty list, and a request without a name attribute stores under a null key.
		if (localName.equals("request")){
			table.addFieldList(key, list);
			key = "";
			list = null;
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

	/**
	 * Every severity is logged at error level with the exception attached.
	 */
	protected void printError(String type, SAXParseException ex) {
		log.error("AdvancedValidationMap parse error: ", ex);
	}

	/**
	 * Returns null only when no reader can be created. Otherwise it returns the table, holding
	 * whatever requests were stored before any failure.
	 */
	public AdvancedValidationTable parse(final URL url) {
		XMLReader parser = null;
		if (parser == null) {
			try {
				parser = XMLReaderFactory.createXMLReader();
			} catch (Exception e) {
				log.fatal("Unable to instantiate parser: " + e.getMessage());
				return null;
			}
		}

		table = new AdvancedValidationTable();
		parser.setContentHandler(this);
		parser.setErrorHandler(this);
		ParserUtil.disableExternalEntities(parser);

		try {
			// Time and the drop in free heap are measured across all repetitions. The memory
			// figure can be negative if garbage collection runs in between.
			long timeBefore = System.currentTimeMillis();
			long memoryBefore = Runtime.getRuntime().freeMemory();

			for (int j = 0; j < repetition; j++) {
				InputStream in = url.openStream();
				try {
					parser.parse(new InputSource(in));
				} finally {
					in.close();
				}
			}

			long memoryAfter = Runtime.getRuntime().freeMemory();
			long timeAfter = System.currentTimeMillis();
			long time = timeAfter - timeBefore;
			// Long.MIN_VALUE is the value printResults treats as "no memory figure".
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
