package com.welsavel.CFA;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One feed item, as RSSHandler reads it and as db4o stores it in My Library. An id of 0 marks an
 * item never saved. Items sort newest pubDate first; a date that does not parse sorts last.
 * Take 15 items have a type, Digest items none.
 */
public class CFAListItem implements Comparable<CFAListItem> {
	public long id = 0;

	String title;
	String description;
	String imgLink;
	String pubDate;
	String author;
	String myType;
	String speakerPic;
	String guid;
	String duration;
	String recDate;
	String bio;
	String originalArticle;
	String contributor;
	String encodedContent;

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getImgLink() {
		return imgLink;
	}

	public String getPubDate() {
		return pubDate;
	}

	public String getAuthor() {
		return author;
	}

	public String getMyType() {
		return myType;
	}

	public String getSpeakerPic() {
		return speakerPic;
	}

	public String getGuid() {
		return guid;
	}

	public String getDuration() {
		return duration;
	}

	public String getRecDate() {
		return recDate;
	}

	public String getBio() {
		return bio;
	}

	public String getOriginalArticle() {
		return originalArticle;
	}

	public String getContributor() {
		return contributor;
	}

	public String getEncodedContent() {
		return encodedContent;
	}

	/**
	 * The section header of the item's day, e.g. "Wednesday, December 16, 2026".
	 */
	public String getFormattedDate() {
		return formatDate(pubDate, "EEEE, MMMM d, yyyy");
	}

	/**
	 * The date on a row and in the article, e.g. "Dec 16, 2026".
	 */
	public String getListItemDate() {
		return formatDate(pubDate, "MMM d, yyyy");
	}

	public String getItemRecDate() {
		return formatDate(recDate, "MMM d, yyyy");
	}

	/**
	 * The feed gives the length as h:mm:ss or mm:ss, e.g. "1:05:09" reads "1 hr 5 min 9 sec" and
	 * "15:32" reads "15 min 32 sec".
	 */
	public String getFormattedDuration() {
		int seconds = getFormattedDurationInSeconds();
		String retVal = "";
		if (seconds >= 3600) {
			retVal += (seconds / 3600) + " hr ";
		}
		return retVal + ((seconds % 3600) / 60) + " min " + (seconds % 60) + " sec";
	}

	/**
	 * The length in seconds; 0 when the feed gives none or one that does not parse.
	 */
	public int getFormattedDurationInSeconds() {
		int seconds = 0;
		if (duration != null) {
			try {
				for (String part : duration.trim().split(":")) {
					seconds = seconds * 60 + Integer.parseInt(part.trim());
				}
			} catch (NumberFormatException e) {
				seconds = 0;
			}
		}
		return seconds;
	}

	public int compareTo(CFAListItem other) {
		return Long.compare(dateMillis(other.pubDate), dateMillis(pubDate));
	}

	private static Date parseDate(String rfc822Date) {
		if (rfc822Date == null) {
			return null;
		}
		try {
			return new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).parse(rfc822Date.trim());
		} catch (ParseException e) {
			return null;
		}
	}

	private static long dateMillis(String rfc822Date) {
		Date date = parseDate(rfc822Date);
		return date == null ? Long.MIN_VALUE : date.getTime();
	}

	/**
	 * A date that does not parse is shown as the feed gives it.
	 */
	private static String formatDate(String rfc822Date, String pattern) {
		Date date = parseDate(rfc822Date);
		return date == null ? rfc822Date : new SimpleDateFormat(pattern, Locale.US).format(date);
	}
}
