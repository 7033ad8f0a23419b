/*
 * Builds a list of Day records from forecast XML as a SAX parser walks it. startDocument creates
 * the list, and a <day> start tag opens a new Day. Each recognised child start tag resets its
 * field to an empty string, and characters appends trimmed text to the field the latest start tag
 * named. The </day> end tag adds the Day to the list that getDays returns. Because currentTag,
 * currentDay and inDay carry state between callbacks, one handler serves one parse at a time.
 */
package com.dradetia.hot97summerjam.forecast;

import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class ForecastXmlHandler extends DefaultHandler {


	// ===========================================================
	// Fields
	// ===========================================================

	private Vector<Day> days;

	private Day currentDay;
	/**
	 * Set between <day> and </day>; child tags reset their field only while it is true.
	 */
	private boolean inDay;
	/**
	 * End tags never clear it, so whitespace after a child's end tag still reaches characters
	 * under that child's name. Trimming makes that whitespace empty, so nothing is appended.
	 */
	private String currentTag;

	// ===========================================================
	// Getter & Setter
	// ===========================================================

	public Vector<Day> getDays() {
		// Null until a parse starts; afterwards holds the days in document order.
		return days;
	}

	// ===========================================================
	// Methods
	// ===========================================================
	@Override
	public void startDocument() {
		// A fresh list per parse, so a reused handler does not mix documents; a list taken earlier
		// from getDays keeps its contents.
		this.days = new Vector<Day>();
	}

	@Override
	public void endDocument() {

	}

	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) {

		/* Remember the current tag. */
		this.currentTag = localName;

		// Matching uses localName and is case-sensitive, so the parser must report local names and
		// the XML must spell tags exactly, such as skyicon and Active.
		if (localName.equals("day")) {
			/* On element <day>. */
			this.inDay = true;
			this.currentDay = new Day();
		} else if (this.inDay) {
			/* Children of 'day' are the following. Set empty String. */
			if (localName.equals("instanceID")) {
				// Starting from "" matters because characters appends with +=, and appending to
				// null would produce text such as "null85". A child with no text leaves "", while
				// an absent child leaves null.
				this.currentDay.instanceId = "";
			} else if (localName.equals("date")) {
				this.currentDay.date = "";
			} else if (localName.equals("location")) {
				this.currentDay.location = "";
			} else if (localName.equals("image")) {
				this.currentDay.image = "";
			} else if (localName.equals("icon")) {
				this.currentDay.icon = "";
			} else if (localName.equals("skyicon")) {
				this.currentDay.skyIcon = "";
			} else if (localName.equals("tempHigh")) {
				this.currentDay.tempHigh = "";
			} else if (localName.equals("tempLow")) {
				this.currentDay.tempLow = "";
			} else if (localName.equals("precipitation")) {
				this.currentDay.precipitation = "";
			} else if (localName.equals("heatIndex")) {
				this.currentDay.heatIndex = "";
			} else if (localName.equals("windChill")) {
				this.currentDay.windChill = "";
			} else if (localName.equals("summary")) {
				this.currentDay.summary = "";
			} else if (localName.equals("detail")) {
				this.currentDay.detail = "";
			} else if (localName.equals("Active")) {
				this.currentDay.active = "";
			}
		}
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName) {

		// Child end tags are ignored; the next start tag overwrites currentTag instead.
		if (localName.equals("day")) {
			this.inDay = false;
			days.add(currentDay);
		}

	}

	@Override
	public void characters(char[] ch, int start, int length) {
		// SAX may split one element's text over several calls, hence appending. Example:
		// <tempHigh>85</tempHigh> sets tempHigh to "" in startElement, and this call appends "85".
		String theString = new String(ch, start, length).trim();

		/* All children of 'day'. */
		if (this.currentTag.equals("instanceID")) {
			this.currentDay.instanceId += theString;
		} else if (this.currentTag.equals("date")) {
			this.currentDay.date += theString;
		} else if (this.currentTag.equals("location")) {
			this.currentDay.location += theString;
		} else if (this.currentTag.equals("image")) {
			this.currentDay.image += theString;
		} else if (this.currentTag.equals("icon")) {
			this.currentDay.icon += theString;
		} else if (this.currentTag.equals("skyicon")) {
			this.currentDay.skyIcon += theString;
		} else if (this.currentTag.equals("tempHigh")) {
			this.currentDay.tempHigh += theString;
		} else if (this.currentTag.equals("tempLow")) {
			this.currentDay.tempLow += theString;
		} else if (this.currentTag.equals("precipitation")) {
			this.currentDay.precipitation += theString;
		} else if (this.currentTag.equals("heatIndex")) {
			this.currentDay.heatIndex += theString;
		} else if (this.currentTag.equals("windChill")) {
			this.currentDay.windChill += theString;
		} else if (this.currentTag.equals("summary")) {
			this.currentDay.summary += theString;
		} else if (this.currentTag.equals("detail")) {
			this.currentDay.detail += theString;
		} else if (this.currentTag.equals("Active")) {
			this.currentDay.active += theString;
		}

	}

	/**
	 * Non-static inner class, so creating one needs an enclosing handler. extra has no XML tag and
	 * no getter and is set only by the full constructor.
	 */
	public class Day {
		public String extra;
		public String instanceId;
		public String date;
		public String location;
		public String image;
		public String icon;
		public String skyIcon;
		public String tempHigh;
		public String tempLow;
		public String precipitation;
		public String heatIndex;
		public String windChill;
		public String summary;
		public String detail;
		public String active;

		// ===========================================================
		// Constructors
		// ===========================================================

		/**
		 * Creates a day with no values set.
		 */
		public Day() {}

		public Day(String extra, String instanceId, String date,
				String location, String image, String icon, String skyIcon,
				String tempHigh, String tempLow, String precipitation,
				String heatIndex, String windChill, String summary,
				String detail, String active) {
			super();
			this.extra = extra;
			this.instanceId = instanceId;
			this.date = date;
			this.location = location;
			this.image = image;
			this.icon = icon;
			this.skyIcon = skyIcon;
			this.tempHigh = tempHigh;
			this.tempLow = tempLow;
			this.precipitation = precipitation;
			this.heatIndex = heatIndex;
			this.windChill = windChill;
			this.summary = summary;
			this.detail = detail;
			this.active = active;
		}



		// ===========================================================
		// Getter & Setter
		// ===========================================================

		public String getInstanceId() {
			return instanceId;
		}

		public String getDate() {
			return date;
		}

		public String getLocation() {
			return location;
		}

		public String getImage() {
			return image;
		}

		public String getIcon() {
			return icon;
		}

		public String getSkyIcon() {
			return skyIcon;
		}

		public String getTempHigh() {
			return tempHigh;
		}

		public String getTempLow() {
			return tempLow;
		}

		public String getPrecipitation() {
			return precipitation;
		}

		public String getHeatIndex() {
			return heatIndex;
		}

		public String getWindChill() {
			return windChill;
		}

		public String getSummary() {
			return summary;
		}

		public String getDetail() {
			return detail;
		}

		public String getActive() {
			return active;
		}

	}
}
