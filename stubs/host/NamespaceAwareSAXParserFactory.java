/*
 * Host difference, not app code: Android's SAX parsers report localName by default, the JVM's only
 * when namespace-aware. The build names this factory in javax.xml.parsers.SAXParserFactory so that
 * the app's parser calls behave as on Android.
 */
package host;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

public class NamespaceAwareSAXParserFactory extends SAXParserFactory {
	/**
	 * newDefaultInstance skips the SAXParserFactory property lookup, so naming this class in that
	 * property does not make it wrap itself.
	 */
	private final SAXParserFactory inner = SAXParserFactory.newDefaultInstance();

	public NamespaceAwareSAXParserFactory() {
		inner.setNamespaceAware(true);
	}

	@Override
	public void setNamespaceAware(boolean awareness) {
		inner.setNamespaceAware(awareness);
	}

	@Override
	public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
		return inner.newSAXParser();
	}

	@Override
	public void setFeature(String name, boolean value) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
		inner.setFeature(name, value);
	}

	@Override
	public boolean getFeature(String name) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
		return inner.getFeature(name);
	}
}
