/*
 * Collects RatedItem records from XML with SAX. An item element opens a new record, and its id,
 * type, favorites, votes and avgrating children fill string fields. The closing item tag appends
 * the record to the list. currentTag remembers the most recently opened element so characters
 * knows which field to extend. startDocument must run first because it creates the list.
 */
package com.dradetia.hot97summerjam.forecast;

import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class RatedItemHandler extends DefaultHandler {
	private String currentTag;
	private RatedItem currentItem;
	private boolean inItem;
	private Vector<RatedItem> items;

	public Vector<RatedItem> getItems() {
		return items;
	}

	public void startDocument() {
		this.items = new Vector<RatedItem>();
	}

	public void endDocument() {
	}

	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) {
		
		// currentTag is never cleared at end tags, so text after a closing tag still targets that
		// field. The trim in characters keeps such whitespace out.
		this.currentTag = localName;
		if (localName.equals("item")) {
			this.inItem = true;
			this.currentItem = new RatedItem();
		} else if (this.inItem) {
			if (localName.equals("id")) {
				// Each field starts as an empty string when its tag opens, so the appends in
				// characters never build on null. A field whose tag never appears stays null.
				this.currentItem.id = "";
			} else if (localName.equals("type")) {
				this.currentItem.type = "";
			} else if (localName.equals("favorites")) {
				this.currentItem.favorites = "";
			} else if (localName.equals("votes")) {
				this.currentItem.votes = "";
			} else if (localName.equals("avgrating")) {
				this.currentItem.avgRating = "";
			}
		}
	}

	public void endElement(String namespaceUDL, String localName, String qName) {
		if (localName.equals("item")) {
			this.inItem = false;
			this.items.add(this.currentItem);
		}
	}

	/**
	 * One element's text may arrive in several chunks, so chunks are appended rather than
	 * assigned; for example " 12" then "3 " gives "123".
	 */
	public void characters(char ch[], int start, int length) {
		// Append the trimmed text to the field of the current tag
		String theString = new String(ch, start, length).trim();

		if (this.currentTag.equals("id")) {
			this.currentItem.id += theString;
		} else if (this.currentTag.equals("type")) {
			this.currentItem.type += theString;
		} else if (this.currentTag.equals("favorites")) {
			this.currentItem.favorites += theString;
		} else if (this.currentTag.equals("votes")) {
			this.currentItem.votes += theString;
		} else if (this.currentTag.equals("avgrating")) {
			this.currentItem.avgRating += theString;
		}
	}

	public class RatedItem {
		public String id;
		public String type;
		public String favorites;
		public String votes;
		public String avgRating;
		
		/**
		 * The getters parse on every call. A field still null makes Integer.parseInt throw
		 * NumberFormatException and Double.parseDouble throw NullPointerException.
		 */
		public int getId() { return Integer.parseInt(this.id); }
		public int getTypeId() { return Integer.parseInt(this.type); }
		public int getFavoritesCount() { return Integer.parseInt(this.favorites); }
		public int getVotesCount() { return Integer.parseInt(this.votes); }
		public double getAvgRating() { return Double.parseDouble(this.avgRating); }
	}
}
