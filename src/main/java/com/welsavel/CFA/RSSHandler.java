/*
 * Builds CFAListItems from an RSS stream: getLatestArticles opens the url and passes the stream to
 * getArticlesFromFile, which runs a SAX parser with this handler as its callback. startElement
 * opens an item and clears the text buffer, characters collects text, and endElement copies the
 * trimmed text into the field named by the element, adding the item to the list when its own
 * element closes.
 */
package com.welsavel.CFA;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for the Take 15 and Digest RSS 2.0 feeds: one CFAListItem per item element. Only
 * elements inside an item are read, so the channel's own title and description are skipped.
 */
public class RSSHandler extends DefaultHandler {

	private List<CFAListItem> items;
	private CFAListItem currentItem;
	private StringBuilder text = new StringBuilder();

	public List<CFAListItem> getArticlesFromFile(InputStream is) {
		// The list is replaced on each call, and a parse error replaces it again, so a broken feed
		// yields an empty list rather than the items read before the error.
		items = new ArrayList<CFAListItem>();
		try {
			SAXParserFactory.newInstance().newSAXParser().parse(is, this);
		} catch (Exception e) {
			// A feed that does not parse gives no items
			items = new ArrayList<CFAListItem>();
		}
		return items;
	}

	public List<CFAListItem> getLatestArticles(String url) {
		try {
			InputStream is = new URL(url).openStream();
			try {
				return getArticlesFromFile(is);
			} finally {
				is.close();
			}
		} catch (Exception e) {
			// A url that cannot be opened or read gives an empty list, never null.
			return new ArrayList<CFAListItem>();
		}
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		if (qName.equals("item")) {
			currentItem = new CFAListItem();
		}
		// Cleared at every start tag, so a leaf element's value holds only its own text and not
		// the whitespace before it.
		text.setLength(0);
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		// SAX may deliver one element's text in several chunks, so each chunk is appended.
		text.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		// Outside an item nothing is kept, which is how the channel's header elements are skipped.
		if (currentItem == null) {
			return;
		}
		String value = text.toString().trim();
		if (qName.equals("item")) {
			items.add(currentItem);
			currentItem = null;
		} else if (qName.equals("title")) {
			currentItem.title = value;
		} else if (qName.equals("description")) {
			currentItem.description = value;
		} else if (qName.equals("pubDate")) {
			currentItem.pubDate = value;
		} else if (qName.equals("guid")) {
			currentItem.guid = value;
		} else if (qName.equals("author")) {
			currentItem.author = value;
		} else if (qName.equals("content:encoded")) {
			currentItem.encodedContent = value;
		} else if (qName.equals("type")) {
			currentItem.myType = value;
		} else if (qName.equals("duration")) {
			currentItem.duration = value;
		} else if (qName.equals("recorded")) {
			currentItem.recDate = value;
		} else if (qName.equals("speakerpic")) {
			currentItem.speakerPic = value;
		} else if (qName.equals("bio")) {
			currentItem.bio = value;
		} else if (qName.equals("source")) {
			currentItem.originalArticle = value;
		} else if (qName.equals("contributor")) {
			currentItem.contributor = value;
		} else if (qName.equals("imglink")) {
			currentItem.imgLink = value;
		}
		text.setLength(0);
	}
}
