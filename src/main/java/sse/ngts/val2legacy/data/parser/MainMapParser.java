package sse.ngts.val2legacy.data.parser;

import java.net.URL;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import sse.ngts.val2legacy.data.mapping.MainMapElement;
import sse.ngts.val2legacy.data.mapping.MainMapTable;

/**
 * SAX handler that builds the MainMapTable: keyField elements give, in document order, the order
 * fields joined into a function key, and entry elements map a function key to its RID and the
 * legacy and Values layout files.
 */
public class MainMapParser extends AbstractMapParser {
	private MainMapTable table = null;

	public MainMapParser() {
		super("MainMap");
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

	/**
	 * Returns the table even after a parse failure, possibly partly filled. It returns null only
	 * when no reader can be created.
	 */
	public MainMapTable parse(final URL url) {
		table = new MainMapTable(url.getPath());
		return read(url) ? table : null;
	}
}
