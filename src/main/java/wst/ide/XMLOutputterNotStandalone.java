package wst.ide;

import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * XMLOutputter whose XML declaration carries version and encoding only, without a standalone
 * attribute. JDOM's own declaration already writes none, so the format is all it takes.
 */
public class XMLOutputterNotStandalone extends XMLOutputter {
	public XMLOutputterNotStandalone(Format format) {
		super(format);
	}
}
