/*
 * Builds a ValuesTable from an XML values map, one field element per field, and records the total
 * byte width of the fixed section. startDocument resets a running total, each accepted field adds
 * its width in startElement, and endDocument writes the sum to the table. The table therefore gets
 * its length only once a document has ended. The type attribute selects a text field, a big- or
 * little-endian binary field, or a numeric field. An element named bcan is dropped unless
 * SystemConfiguration enables its transfer. parse handles reader setup, the timing log and error
 * handling, and returns the table even when parsing fails part way.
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

import sse.ngts.val2legacy.configuration.SystemConfiguration;
import sse.ngts.val2legacy.data.mapping.ValuesBinaryField;
import sse.ngts.val2legacy.data.mapping.ValuesNumericField;
import sse.ngts.val2legacy.data.mapping.ValuesStringField;
import sse.ngts.val2legacy.data.mapping.ValuesTable;

public class ValuesParser extends DefaultHandler implements IParser {
    private Logger log = Logger.getLogger("ValuesParser");
    /**
     * Running sum of the widths of the fields accepted so far in the current document.
     */
    private int totalLength;
    private int repetition = 1;
    private boolean memoryUsage = true;
    private ValuesTable table = null;

    @Override
    public void startDocument() throws SAXException {
        totalLength = 0;
    }

    @Override
    public void endDocument() {
        // Example: a bbinary field with cnt 4, a bbinary with cnt 4 and an lbinary with cnt 2 give
        // a fixed-section length of 10, because a binary field's width is its cnt.
        table.setFiexedSectionLength(totalLength);
    }

    @Override
    public void startElement(String uri, String local, String raw,
            Attributes attrs) throws SAXException {
        String name = "";

        if (attrs != null) {
            // The name is read before the element kind is checked, so the bcan rule applies to any
            // element named bcan, not only to field elements.
            name = attrs.getValue("name");

            // skip the bcan field when its transfer is disabled
            if (null != name
                    && name.equals("bcan")
                    && false == SystemConfiguration.getInstance()
                            .isSysTransferBcan()) {
                return;
            }

            // Type strings are compared case-sensitively here, unlike in LegacyParser.
            if (local.equals("field")) {
                String type = attrs.getValue("type");
                if (type != null) {
                    if (type.equals("char")) {
                        // A missing cnt skips the field silently. A non-numeric cnt throws
                        // NumberFormatException, which ends the whole parse.
                        String cnt = attrs.getValue("cnt");
                        if (cnt != null) {
                            ValuesStringField vsf = new ValuesStringField(name,
                                    Integer.parseInt(cnt));
                            table.addField(vsf);

                            totalLength += vsf.getFieldLength();
                        }
                    } else if (type.equals("bbinary")) {
                        String cnt = attrs.getValue("cnt");
                        if (cnt != null) {
                            // Any cnt is accepted here, but ValuesBinaryField encodes widths other
                            // than 1, 2, 4 or 8 as zero bytes and decodes them to null.
                            ValuesBinaryField vbf = new ValuesBinaryField(name,
                                    Integer.parseInt(cnt), true); // BigEndian
                            table.addField(vbf);

                            totalLength += vbf.getFieldLength();
                        }
                    } else if (type.equals("lbinary")) {
                        String cnt = attrs.getValue("cnt");
                        if (cnt != null) {
                            ValuesBinaryField vbf = new ValuesBinaryField(name,
                                    Integer.parseInt(cnt), false); // LittleEndian
                            table.addField(vbf);

                            totalLength += vbf.getFieldLength();
                        }
                    } else if (type.equals("int") || type.equals("__int64")
                            || type.equals("short")
                            || type.equals("unsigned __int64")
                            || type.equals("unsigned long")
                            || type.equals("unsigned short")) {
                        String cnt = attrs.getValue("cnt");
                        String signed = attrs.getValue("signed");
                        String decimals = attrs.getValue("decimals");

                        // Both cnt and signed are required. A missing or blank decimals becomes 0,
                        // and signed is true only for exactly "T", so "t" or "F" both give false.
                        if (cnt != null && signed != null) {
                            if (decimals == null || decimals.trim().length() == 0) {
                                decimals = "0";
                            }
                            ValuesNumericField vnf = new ValuesNumericField(
                                    name, Integer.parseInt(cnt),
                                    Integer.parseInt(decimals), signed
                                            .equals("T"));
                            table.addField(vnf);

                            totalLength += vnf.getFieldLength();
                        }
                    } else {
                        // Unrecognised types are logged only at debug level and contribute no
                        // field or width.
                        log.debug("type = " + type);
                    }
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
        log.error("ValuesMap parse error: ", ex);
    }

    /**
     * Returns null only when no reader can be created. Otherwise it returns the table, even after
     * a failure; in that case the fixed-section length may not have been set.
     */
    public ValuesTable parse(final URL url) {
        XMLReader parser = null;
        if (parser == null) {
            try {
                parser = XMLReaderFactory.createXMLReader();
            } catch (Exception e) {
                log.fatal("Unable to instantiate parser: " + e.getMessage());
                return null;
            }
        }

        table = new ValuesTable(url.getPath());
        parser.setContentHandler(this);
        parser.setErrorHandler(this);
        ParserUtil.disableExternalEntities(parser);

        try {
            long timeBefore = System.currentTimeMillis();
            long memoryBefore = Runtime.getRuntime().freeMemory();

            // Each pass appends fields to the same table, while startDocument restarts the width
            // sum for that pass.
            for (int j = 0; j < repetition; j++) {
                // try-with-resources closes the stream after each pass, including when parse
                // throws.
                try (InputStream in = url.openStream()) {
                    parser.parse(new InputSource(in));
                }
            }

            long memoryAfter = Runtime.getRuntime().freeMemory();
            long timeAfter = System.currentTimeMillis();
            long time = timeAfter - timeBefore;
            // Long.MIN_VALUE tells printResults to omit the memory figure.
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
