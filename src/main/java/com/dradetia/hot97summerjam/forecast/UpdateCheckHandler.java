/*
 * Reads an update-check response into a ListRequest with SAX. A response element creates the
 * result. updatemessage and message elements set flags that scope their version and messagetext
 * children. Each end tag copies the buffered text into the matching ListRequest setter, and
 * getResponse returns null if no response element was seen.
 */
package com.dradetia.hot97summerjam.forecast;

import com.dradetia.hot97summerjam.models.ListRequest;

import org.xml.sax.Attributes;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class UpdateCheckHandler extends DefaultHandler {
    private boolean inResponse;
    private boolean inUpdateMessage;
    private boolean inMessage;
    /**
     * Reset at every start tag and, inside a response, at every end tag, so it holds the text of
     * the innermost element just closed.
     */
    private StringBuilder textBuffer;
    private ListRequest response;

    public UpdateCheckHandler() {
        inResponse = false;
        inUpdateMessage = false;
        inMessage = false;
        textBuffer = null;
    }

    public ListRequest getResponse() {
        return response;
    }

    @Override
    public void warning(SAXParseException exception) {
        // After a warning or fatal error no further fields are written until another response
        // start tag.
        inResponse = false;
    }

    @Override
    public void error(SAXParseException exception) {
    }

    @Override
    public void fatalError(SAXParseException exception) {
        inResponse = false;
    }

    public void startDocument() {
    }

    public void endDocument() {
    }

    public void startElement(String namespaceURI, String localName,
                             String qName, Attributes atts) {
        textBuffer = new StringBuilder();
        // Element names here are matched case-sensitively, and a second response element replaces
        // the earlier result.
        if (localName.equals("response")) {
            response = new ListRequest();
            inResponse = true;
        }

        if (localName.equals("updatemessage")) {
            inUpdateMessage = true;
        }

        if (localName.equals("message")) {
            inMessage = true;
        }
    }

    public void endElement(String namespaceUDL, String localName,
                           String qName) {
        if (inResponse) {
            if (inUpdateMessage) {
                // Inside updatemessage, version goes to setPageNumber, updateurl to setFilterText
                // and messagetext to setTitle. Version text that is not an integer throws
                // NumberFormatException out of the parse.
                if (localName.equals("version")) {
                    response.setPageNumber(Integer.valueOf(textBuffer.toString()));
                }
                if (localName.equals("updateurl")) {
                    response.setFilterText(textBuffer.toString());
                }

                if (localName.equals("messagetext")) {
                    response.setTitle(textBuffer.toString());
                }
            }

            // Inside message, version goes to setPageSize and messagetext to setDescription. The
            // flag checks are independent, so nested scopes would fill both sets.
            if (inMessage) {
                if (localName.equals("version")) {
                    response.setPageSize(Integer.valueOf(textBuffer.toString()));
                }
                if (localName.equals("messagetext")) {
                    response.setDescription(textBuffer.toString());
                }
            }

            if (localName.equals("updatemessage")) {
                inUpdateMessage = false;
            }

            if (localName.equals("message")) {
                inMessage = false;
            }

            textBuffer = new StringBuilder();
        }
    }

    public void characters(char ch[], int start, int length) {
        String theString = new String(ch, start, length);
        textBuffer.append(theString);
    }
}
