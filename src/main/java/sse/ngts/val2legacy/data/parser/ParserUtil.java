/*
 * Static helpers shared by the map parsers: one formats and logs parse timing and memory at debug
 * level, the other switches off external entity resolution on an XMLReader before it parses.
 */
package sse.ngts.val2legacy.data.parser;

import org.apache.log4j.Logger;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class ParserUtil {
	private static Logger log = Logger.getLogger("ParserUtil");

	/**
	 * Example: time 120, memory 2048 and repetition 1 log "<uri>: 120 ms, 2048 bytes". Repetition
	 * 4 logs "<uri>: 120/4=30 ms", using integer division. A memory of Long.MIN_VALUE drops the
	 * bytes part.
	 */
	public static void printResults(String uri,long time,long memory,int repetition){
		StringBuffer sb = new StringBuffer();
		sb.append (uri).append (": ");
		if (repetition == 1) {
	        sb.append (time);
		} else { 
		    sb.append (time);
		    sb.append ('/');
		    sb.append (repetition);
		    sb.append ('=');
		    sb.append (time / repetition);
		}
		sb.append (" ms");
		if (memory != Long.MIN_VALUE) {
		    sb.append (", ");
		    sb.append (memory);
		    sb.append (" bytes");
		} 
		log.debug(sb.toString());
	}

	/**
	 * Stops the reader from resolving external entities; readers that do not
	 * support these features are left as they are.
	 */
	public static void disableExternalEntities(XMLReader parser){
		// If the first setFeature throws, the second is not attempted, and only a warning is
		// logged.
		try {
			parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (SAXException e) {
			log.warn("Unable to disable external entities: " + e.getMessage());
		}
	}
}
