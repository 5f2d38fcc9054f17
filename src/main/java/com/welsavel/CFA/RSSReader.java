package com.welsavel.CFA;

import android.text.Html;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class provides an easy way to get parsed RSS feeds and parse static XML files.
 * Each method returns a list of {@link CFAListItem}.
 */
public class RSSReader {

	private static final String BREAK = "<BR>";
	private static final String BOLD_OPEN = "<B>";
	private static final String BOLD_CLOSE = "</B>";
	private static final String SMALL_OPEN = "<SMALL>";
	private static final String SMALL_CLOSE = "</SMALL>";
	private static final String ITALIC_OPEN = "<I>";
	private static final String ITALIC_CLOSE = "</I>";


	/**
	 * This method returns a list of parsed {@link CFAListItem}s
	 * from the given RSS feed.
	 */
	public static List<CFAListItem> getLatestRssFeed(String feed) {
		RSSHandler rh = new RSSHandler();
		List<CFAListItem> items = rh.getLatestArticles(feed);
		return items;
	}

	/**
	 * This method returns a list of parsed {@link CFAListItem}s
	 * from a static RSS XML stream.
	 * 
	 * @param is   -   stream of the XML file
	 */
	public static List<CFAListItem> getRssFeedFromFile(InputStream is) {
		RSSHandler rh = new RSSHandler();
		List<CFAListItem> items = rh.getArticlesFromFile(is);
		return items;
	}
	
	private static List<JSONObject> fillData(List<CFAListItem> CFAitems){
		List<JSONObject> items = new ArrayList<JSONObject>();
		
		for (CFAListItem item: CFAitems) {
			JSONObject current = new JSONObject();
			try {
				buildJsonObject(item, current);
			}
			catch (JSONException e) {

			}
			// The object is added even when building it threw, so the result has one entry per
			// input item, in input order.
			items.add(current);
		}
		
		return items;
	}
	
	private static void buildJsonObject(CFAListItem item, JSONObject current) throws JSONException {
		String title = item.getTitle();
		String description = item.getDescription();
		String imgLink = item.getImgLink();
		String pubDate = item.getPubDate();
		
		StringBuffer sb = new StringBuffer();
		// A null title, description or date is appended as the text "null".
		sb.append(BOLD_OPEN).append(title).append(BOLD_CLOSE);
		sb.append(BREAK);
		sb.append(description);
		sb.append(BREAK);
		sb.append(SMALL_OPEN).append(ITALIC_OPEN).append(pubDate).append(ITALIC_CLOSE).append(SMALL_CLOSE);
		
		// The markup is parsed into a styled Spanned value before storing, not kept as a string.
		// For title "T", description "D" and date "P" it reads
		// "<B>T</B><BR>D<BR><SMALL><I>P</I></SMALL>".
		current.put("text", Html.fromHtml(sb.toString()));
		current.put("imageLink", imgLink);
	}

}
