/*
 * Builds Story objects from an RSS-style or Atom-style feed with SAX. The root element picks the
 * mode in feedType, and startElement and endElement follow separate rules per mode. An item or
 * entry start creates currentStory, and content, thumbnail, enclosure and link attributes record
 * candidate URLs in imageUrl, linkUrl and imageFound. Each end tag copies the text gathered in
 * textBuffer into a Story field. A link closed outside any item is kept in lastLink and becomes
 * the thumbnail of every later story; finished stories go into stories.
 */
package com.dradetia.hot97summerjam.forecast;

import android.text.Html;

import com.dradetia.hot97summerjam.models.Story;
import com.dradetia.hot97summerjam.util.StringUtils;

import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Handles parsing of an RSS or ATOM feed containing story items.
 */

public class StoryFeedHandler extends DefaultHandler {
    /**
     * Holds only the text since the most recent start tag, or since the last end tag inside an
     * item, because both reset it. Any text a parent has before a nested child is lost.
     */
    private StringBuilder textBuffer = null;
    /**
     * Created lazily when the first story finishes, so getStories returns null for a feed with no
     * completed item or entry.
     */
    private Vector<Story> stories = null;
    private Story currentStory = null;
    /**
     * Set by an item or entry start and cleared only by warning and fatalError, never when an item
     * closes. After the first item, later elements are therefore handled as inside one.
     */
    private boolean inItem = false;
    /**
     * Set from the type attribute of content or enclosure tags, or from an Atom link's rel. It is
     * not reset per item or per element, so its value carries over to later elements that do not
     * assign it.
     */
    private boolean imageFound = false;
    /**
     * When true, description and content text goes through Html.fromHtml and is kept as plain
     * text. disableHtmlStripping keeps the raw markup instead.
     */
    private boolean stripHtml = true;
    private String imageUrl;
    private String linkUrl;
    /**
     * Text of a link element closed while inItem is false. It is copied as the thumbnail into each
     * story created afterwards.
     */
    private String lastLink;
    /**
     * 0 means RSS-style handling and 1 means Atom-style. As an int field it starts at 0, so a root
     * other than rss, feed or ticker is handled as RSS.
     */
    private int feedType;
    /**
     * Copied into every story through setStoryId, so all stories from one parse share it.
     */
    private long feedId;
    private String feedName;

    public StoryFeedHandler(long fId, String fName) {
        feedId = fId;
        feedName = fName;
    }

    public Vector<Story> getStories() {
        return stories;
    }

    public void disableHtmlStripping() {
        stripHtml = false;
    }

    /**
     * If there is an error, we will end up starting over and
     * forgetting about everything we've done since the last
     * new item.
     */
    @Override
    public void warning(SAXParseException exception) {
        inItem = false;
    }

    /**
     * Recoverable errors are ignored, and parsing continues with the item state unchanged.
     */
    @Override
    public void error(SAXParseException exception) {

    }

    @Override
    public void fatalError(SAXParseException exception) {
        // Same reset as warning, so no later end tag writes into the interrupted story.
        inItem = false;
    }

    public void startDocument() {
    }

    public void endDocument() {
    }

    public void startElement(String namespaceURI, String localName,
                             String qName, Attributes atts) {
        // Element names are provided with namespace URI
        // and local name in case the file uses namespaces
        // and no element names are provided qualified name

        if (localName.equals("rss")) {
            // rss and ticker roots select RSS-style handling and feed selects Atom-style. These
            // root names are matched case-sensitively, while the element names below ignore case.
            feedType = 0;
        } else if (localName.equals("feed")) {
            feedType = 1;
        } else if (localName.equals("ticker")) {
            feedType = 0;
        } else if (feedType == 0) {
            // An item start replaces currentStory and clears imageUrl, so an image from the
            // previous item is not reused. The story is stored only at its end tag.
            if (localName.equalsIgnoreCase("item")) {
                inItem = true;
                currentStory = new Story();
                imageUrl = null;
                if (!StringUtils.isEmpty(lastLink)) {
                    currentStory.setThumbnail(lastLink);
                }
            }
            if (inItem) {
                // A content element counts as an image when its type is image/jpeg or image/jpg;
                // otherwise its url is kept in linkUrl. For example, url=a.jpg with
                // type=image/jpeg sets imageUrl to a.jpg, which the content end tag then stores.
                if (localName.equalsIgnoreCase("content")
                        && atts.getLength() > 0) {
                    String url = null;
                    for (int i = 0; i < atts.getLength(); i++) {
                        if (atts.getLocalName(i).equalsIgnoreCase("url")) {
                            url = atts.getValue(i);
                        }
                        if (atts.getLocalName(i).equalsIgnoreCase("type")) {
                            imageFound = (atts.getValue(i)).equalsIgnoreCase(
                                    "image/jpeg")
                                    || (atts.getValue(i))
                                    .equalsIgnoreCase("image/jpg");
                        }
                    }
                    if (!StringUtils.isEmpty(url)) {
                        if (imageFound) {
                            imageUrl = url;
                        } else {
                            linkUrl = url;
                        }
                    }
                }
                // A thumbnail url is taken as the image whatever its type. A later content or
                // enclosure in the same item may still overwrite it.
                if (localName.equalsIgnoreCase("thumbnail")
                        && atts.getLength() > 0) {
                    String url = null;
                    for (int i = 0; i < atts.getLength(); i++) {
                        if (atts.getLocalName(i).equalsIgnoreCase("url")) {
                            url = atts.getValue(i);
                        }
                    }
                    if (!StringUtils.isEmpty(url)) {
                        imageUrl = url;
                    }
                }
                // An enclosure url is used only when its type marks a JPEG; other enclosures leave
                // imageUrl unchanged.
                if (localName.equalsIgnoreCase("enclosure")
                        && atts.getLength() > 0) {
                    String url = null;
                    for (int i = 0; i < atts.getLength(); i++) {
                        if (atts.getLocalName(i).equalsIgnoreCase("url")) {
                            url = atts.getValue(i);
                        }
                        if (atts.getLocalName(i).equalsIgnoreCase("type")) {
                            imageFound = (atts.getValue(i)).equalsIgnoreCase(
                                    "image/jpeg")
                                    || (atts.getValue(i))
                                    .equalsIgnoreCase("image/jpg");
                        }
                    }
                    if (!StringUtils.isEmpty(url) && imageFound) {
                        imageUrl = url;
                    }
                }
            }
        } else if (feedType == 1) {
            // An entry start replaces currentStory and clears linkUrl but not imageUrl. The story
            // takes imageUrl only at a link end tag while imageFound is true.
            if (localName.equalsIgnoreCase("entry")) {
                inItem = true;
                currentStory = new Story();
                linkUrl = null;
                if (!StringUtils.isEmpty(lastLink)) {
                    currentStory.setThumbnail(lastLink);
                }
            }

            // Attribute values default to empty strings so the comparisons below never see null. A
            // link with no rel is treated like rel=alternate.
            if (inItem && localName.equalsIgnoreCase("link")
                    && atts.getLength() > 0) {
                String rel = "";
                String href = "";
                String type = "";
                for (int i = 0; i < atts.getLength(); i++) {
                    if (atts.getLocalName(i).equalsIgnoreCase("rel")) {
                        rel = atts.getValue(i);
                    } else if (atts.getLocalName(i).equalsIgnoreCase("href")) {
                        href = atts.getValue(i);
                    } else if (atts.getLocalName(i).equalsIgnoreCase("type")) {
                        type = atts.getValue(i);
                    }
                }
                // rel=image, or rel=enclosure with type image/jpeg, marks an image link, and
                // rel=alternate or no rel marks the story link. Any other rel, such as self,
                // changes nothing, so its end tag acts on the values left by the previous link.
                if (rel.equalsIgnoreCase("image")
                        || (rel.equalsIgnoreCase("enclosure") && type.equalsIgnoreCase("image/jpeg"))) {
                    imageFound = true;
                    imageUrl = href;
                } else if (rel.equalsIgnoreCase("alternate") || StringUtils.isEmpty(rel)) {
                    imageFound = false;
                    linkUrl = href;
                }
            }
        }

        // Runs for every start tag, in both modes and outside items, and discards any text
        // gathered so far.
        textBuffer = new StringBuilder("");
    }

    public void endElement(String namespaceUDL, String localName,
                           String qName) {
        // Element names are provided with namespace URI
        // and local name in case the file uses namespaces
        // and no element names are provided qualified name


        if (inItem) {
            // Story fields are set only while inItem is true. Each check is a separate if, so one
            // element name can match more than one rule.
            if (feedType == 0) {
                if (localName.equalsIgnoreCase("item")) {
                    // The story takes the feed's id and name and is appended even if it has no
                    // title or link.
                    currentStory.setStoryId(feedId);
                    currentStory.setHeadline(feedName);
                    if (stories == null) {
                        stories = new Vector<Story>();
                    }
                    stories.add(currentStory);
                }

                // Title text is stored through setAuthor. The qName check covers parsers that
                // report an empty local name.
                if (localName.equalsIgnoreCase("title")) {
                    currentStory.setAuthor(textBuffer.toString().trim());
                } else if (qName.equalsIgnoreCase("title")) {
                    currentStory.setAuthor(textBuffer.toString().trim());
                }
                // A text element fills the same field, so whichever of title and text closes last
                // wins.
                if (localName.equalsIgnoreCase("text")) {
                    currentStory.setAuthor(textBuffer.toString().trim());
                }
                // Html.fromHtml turns markup and entities into plain text. An exception is printed
                // and leaves the previous body in place.
                if (localName.equalsIgnoreCase("description")) {
                    try {
                        String body = stripHtml ? Html
                                .fromHtml(textBuffer.toString()).toString() : textBuffer.toString();
                        currentStory.setBody(body);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                // Link text is stored untrimmed, unlike the title.
                if (localName.equalsIgnoreCase("link")) {
                    currentStory.setLink(textBuffer.toString());
                }
                // pubdate text is passed on as the raw string, with no date parsing here.
                if (localName.equalsIgnoreCase("pubdate")) {
                    currentStory.setTimestamp(textBuffer.toString());
                }
                // Uses the imageUrl taken from this content tag's attributes when its type marked
                // a JPEG.
                if (localName.equalsIgnoreCase("content") && imageFound) {
                    currentStory.setImageUrl(imageUrl);
                }

                if ((localName.equalsIgnoreCase("enclosure")
                        || localName.equalsIgnoreCase("thumbnail") || localName
                        .equalsIgnoreCase("image")
                        || localName.equalsIgnoreCase("video-thumb"))
                        && StringUtils.isEmpty(currentStory.getImageUrl())) {
                    if (!StringUtils.isEmpty(imageUrl)) {
                        currentStory.setImageUrl(imageUrl);
                    } else {
                        currentStory.setImageUrl(textBuffer.toString());
                    }
                }

                // A sort id that is not an integer is printed and leaves the sort order unchanged.
                if (localName.equalsIgnoreCase("seedsortid")) {
                    try {
                        currentStory.setSortOrder(Integer.parseInt(textBuffer.toString().trim()));
                    } catch (NumberFormatException ex) {
                        ex.printStackTrace();
                    }
                }

                // guid and seedcustomatt1 to seedcustomatt5 fill category, tagline, source,
                // credit, share URL and updated-at, all untrimmed.
                if (localName.equalsIgnoreCase("guid")) {
                    currentStory.setCategory(textBuffer.toString());
                }

                if (localName.equalsIgnoreCase("seedcustomatt1")) {
                    currentStory.setTagline(textBuffer.toString());
                }

                if (localName.equalsIgnoreCase("seedcustomatt2")) {
                    currentStory.setSource(textBuffer.toString());
                }

                if (localName.equalsIgnoreCase("seedcustomatt3")) {
                    currentStory.setCredit(textBuffer.toString());
                }

                if (localName.equalsIgnoreCase("seedcustomatt4")) {
                    currentStory.setShareUrl(textBuffer.toString());
                }

                if (localName.equalsIgnoreCase("seedcustomatt5")) {
                    currentStory.setUpdatedAt(textBuffer.toString());
                }

            } else if (feedType == 1) {
                // Atom entries are completed the same way as RSS items, with the feed id and name
                // copied in.
                if (localName.equalsIgnoreCase("entry")) {
                    currentStory.setStoryId(feedId);
                    currentStory.setHeadline(feedName);
                    if (stories == null) {
                        stories = new Vector<Story>();
                    }
                    stories.add(currentStory);
                }

                if (localName.equalsIgnoreCase("title")) {
                    currentStory.setAuthor(textBuffer.toString().trim());
                }
                // Unlike the RSS branch, nothing here catches an exception from Html.fromHtml.
                if (localName.equalsIgnoreCase("description")) {
                    String body = stripHtml ? Html
                            .fromHtml(textBuffer.toString()).toString() : textBuffer.toString();
                    currentStory.setBody(body);
                }
                if (localName.equalsIgnoreCase("link")) {
                    if (imageFound) {
                        currentStory.setImageUrl(imageUrl);
                    } else if (!StringUtils.isEmpty(linkUrl)) {
                        currentStory.setLink(linkUrl);
                    } else {
                        currentStory.setLink(textBuffer.toString());
                    }
                }

                // An mp4-video element's text replaces the story link, so whichever of link and
                // mp4-video closes last wins.
                if (localName.equalsIgnoreCase("mp4-video")) {
                    currentStory.setLink(textBuffer.toString());
                }

                // Any of these four date tags sets the timestamp, and the last one to close wins.
                if (localName.equalsIgnoreCase("published")
                        || localName.equalsIgnoreCase("pubDate")
                        || localName.equalsIgnoreCase("updated")
                        || localName.equalsIgnoreCase("postdate")) {
                    currentStory.setTimestamp(textBuffer.toString());
                }
                // Element text becomes the image only when no image URL is set yet. Unlike the RSS
                // branch, enclosure is not in this list.
                if ((localName.equalsIgnoreCase("thumbnail")
                            || localName.equalsIgnoreCase("image")
                            || localName.equalsIgnoreCase("video-thumb"))
                            && StringUtils.isEmpty(currentStory.getImageUrl())) {
                    currentStory.setImageUrl(textBuffer.toString());
                }
                // content and description both set the body, so whichever closes later in an entry
                // wins.
                if (localName.equalsIgnoreCase("content")) {
                    String body = stripHtml ? Html
                            .fromHtml(textBuffer.toString()).toString() : textBuffer.toString();
                    currentStory.setBody(body);
                }
            }
            // Reset after every end tag inside an item, so text after a child's end tag starts a
            // fresh buffer for the parent's end tag.
            textBuffer = new StringBuilder("");
        } else {
            // Outside items only a link end tag is handled, and its text is kept as the thumbnail
            // for later stories. The buffer is not reset here, but the next start tag resets it.
            if (localName.equalsIgnoreCase("link")) {
                lastLink = textBuffer.toString();
            }
        }
    }

    /**
     * The Parser will call this method to respond to each
     * chunk of character data.
     */
    public void characters(char ch[], int start, int length) {
        // Chunks are appended because the parser may split one element's text across several
        // calls.
        String theString = new String(ch, start, length);
        textBuffer.append(theString);

    }
}
