/*
 * A SAXException subtype, so SAX callbacks can throw it to abort a parse.
 */
package com.dradetia.hot97summerjam.forecast;

import org.xml.sax.SAXException;

public class CancelledException extends SAXException {
}
