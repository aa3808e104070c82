/*
 * Builds a LegacyTable from an XML legacy map, turning each field element into one legacy field
 * object added in document order. startElement decodes the attributes: the from code choosing the
 * value source, the default text, the decimal count and the decFormat mode, and then the type that
 * picks the field class. parse creates the table named after the URL path, wires this handler,
 * disables external entities, reads the document and logs timing. The table field is shared
 * between parse and the callbacks, so parse must run first, and one instance handles one document
 * at a time.
 */
package sse.ngts.val2legacy.data.parser;

import java.io.InputStream;
import java.net.URL;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

import sse.ngts.val2legacy.data.mapping.LegacyBinaryField;
import sse.ngts.val2legacy.data.mapping.LegacyField;
import sse.ngts.val2legacy.data.mapping.LegacyNumericalField;
import sse.ngts.val2legacy.data.mapping.LegacyRemarkField;
import sse.ngts.val2legacy.data.mapping.LegacyStatusField;
import sse.ngts.val2legacy.data.mapping.LegacyStringField;
import sse.ngts.val2legacy.data.mapping.LegacyTable;

public class LegacyParser extends DefaultHandler implements IParser {
	private Logger log = Logger.getLogger("LegacyParser");
	private int repetition = 1;
	private boolean memoryUsage = true;
	/**
	 * Created by parse and filled by startElement; before parse runs it is null, and a callback
	 * would then throw.
	 */
	private LegacyTable table = null;

	@Override
	public void startDocument() throws SAXException {
	}

	@Override
	public void startElement(String uri, String local, String raw,
			Attributes attrs) throws SAXException {
		if (attrs != null){
			// Only field elements are handled, at any nesting depth; all other elements are
			// ignored.
			if (local.equals("field")){
				String name = attrs.getValue("name");
				String type = attrs.getValue("type");
				String len = attrs.getValue("length");
				// Case-insensitive from codes. An absent or unrecognised code gives FROM_VALUES.
				int from = LegacyField.FROM_VALUES;
				String fromString = attrs.getValue("from");
				if (fromString != null){
					if (fromString.equalsIgnoreCase("D")){
						from = LegacyField.FROM_DEFAULT;
					} else if (fromString.equalsIgnoreCase("R")){
						from = LegacyField.FROM_REQ;
					} else if (fromString.equalsIgnoreCase("N")){
						from = LegacyField.FROM_NULL;
					} else if (fromString.equalsIgnoreCase("T")){
						from = LegacyField.FROM_TIME;
					} else if (fromString.equalsIgnoreCase("ED")){
						from = LegacyField.FROM_EXCH_DATE;
					}
				}

				String def = attrs.getValue("default");
				// A missing default becomes the empty string, so the field constructors never
				// receive null.
				def = (def == null) ? "" : def;

				int decimal = 0;
				String dec = attrs.getValue("decimal");
				if (dec != null){
					// A value that is not an integer, such as decimal="2.5", is logged and treated
					// as 0.
					try{
						decimal = Integer.parseInt(dec);
					}catch (Exception e){
						decimal = 0;
						log.error("The decimal length is not integer: ",e);
					}
				}

				String df = attrs.getValue("decFormat");
				// Case-sensitive decFormat codes. Anything else gives DEC_FORMAT_NO.
				int decFormat = LegacyNumericalField.DEC_FORMAT_NO;
				if (df != null){
					if (df.equals("T")){
						decFormat = LegacyNumericalField.DEC_FORMAT_TRUNCATE;
					} else if (df.equals("R")){
						decFormat = LegacyNumericalField.DEC_FORMAT_ROUND;
					} else if (df.equals("AT")){
						decFormat = LegacyNumericalField.DEC_FORMAT_ADAPTIVE_TRUNCATE;
					} else if (df.equals("AR")){
						decFormat = LegacyNumericalField.DEC_FORMAT_ADAPTIVE_ROUND;
					}
				}

				// Type names are matched case-insensitively. A missing type throws
				// NullPointerException, and a missing or non-numeric length throws
				// NumberFormatException. Either exception leaves startElement and ends the parse,
				// which logs it, keeping the fields added so far.
				if (type.equalsIgnoreCase("char") || type.equalsIgnoreCase("character")){
					// "char" and "character" build the same field. "charWithoutTrim" differs only
					// in the process-type constant passed.
					LegacyStringField lsf = new LegacyStringField(name,Integer.parseInt(len),from,def,LegacyStringField.PROCESSTYPE_TRIM);
					table.addField(lsf);
				}else if (type.equalsIgnoreCase("charWithoutTrim")){
					LegacyStringField lsf = new LegacyStringField(name,Integer.parseInt(len),from,def,LegacyStringField.PROCESSTYPE_NOT_TRIM);
					table.addField(lsf);
				}else if (type.equalsIgnoreCase("int") || type.equalsIgnoreCase("numeric")){
					// "int" and "numeric" differ from "numChar" only in the type constant. Only
					// numerical fields receive decimal and decFormat.
					LegacyNumericalField lnf = new LegacyNumericalField(name,Integer.parseInt(len),from,def,decimal,LegacyNumericalField.TYPE_NUM_ONLY,decFormat);
					table.addField(lnf);
				}else if (type.equalsIgnoreCase("numChar")){
					LegacyNumericalField lnf = new LegacyNumericalField(name,Integer.parseInt(len),from,def,decimal,LegacyNumericalField.TYPE_NUM_CHAR,decFormat);
					table.addField(lnf);
				}else if (type.equalsIgnoreCase("binary")){
					// Binary, status and remark fields take only name, length, source and default;
					// decimal and decFormat are ignored for them.
					LegacyBinaryField lbf = new LegacyBinaryField(name,Integer.parseInt(len),from,def);
					table.addField(lbf);
				}else if (type.equalsIgnoreCase("status")){
					LegacyStatusField lsf = new LegacyStatusField(name,Integer.parseInt(len),from,def);
					table.addField(lsf);
				}else if (type.equalsIgnoreCase("remark")){
					LegacyRemarkField lrf = new LegacyRemarkField(name,Integer.parseInt(len),from,def);
					table.addField(lrf);
				}else{
					// An unknown type is logged and that element is skipped; parsing continues
					// with the next element.
					log.error("Unknown Legacy Type: "+type);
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
		log.error("LegacyMap parse error: ", ex);
	}

	/**
	 * Returns null only when no reader can be created. Otherwise it returns the table, even after
	 * a parse failure, holding the fields added before it.
	 */
	public LegacyTable parse(final URL url) {
		XMLReader parser = null;
		if (parser == null) {
			try {
				parser = XMLReaderFactory.createXMLReader();
			} catch (Exception e) {
				log.fatal("Unable to instantiate parser: " + e.getMessage());
				return null;
			}
		}

		table = new LegacyTable(url.getPath());
		parser.setContentHandler(this);
		parser.setErrorHandler(this);
		ParserUtil.disableExternalEntities(parser);

		try {
			long timeBefore = System.currentTimeMillis();
			long memoryBefore = Runtime.getRuntime().freeMemory();

			// Each pass adds the fields to the same table again, so a repetition above 1 would add
			// every field more than once.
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
			// Long.MIN_VALUE tells printResults to leave out the memory part.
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
