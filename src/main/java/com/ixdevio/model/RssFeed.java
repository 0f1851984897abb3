/*
 * Describes one RSS feed read from JSON: its url, display flags, sort order and a list of articles
 * that callers set after fetching. parseJson fills the fields on top of the ModuleContainer base
 * and fails with a JSONException on any missing flag or unknown sort text. setArticles orders the
 * list by date unless the feed has been flagged with an invalid url.
 */
package com.ixdevio.model;

import com.ixdevio.stuff_from_passport_lib.util.JsonUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RssFeed extends ModuleContainer<FeedArticle> {
	public enum SORT_TYPE {
		DATE_NEWEST("desc"), DATE_OLDEST("asc");

		private String text;

		/**
		 * Assigns the string text to this enum.
		 * 
		 * @param text
		 *            the text to be assigned
		 */
		SORT_TYPE(final String text) {
			this.text = text;
		}

		public String getText() {
			return this.text;
		}

		/**
		 * Retrieve an enum from a string
		 * 
		 * @param text
		 *            the string to be converted
		 * @return the enum matching text If there is none a IllegalArgumentException is thrown
		 */
		public static SORT_TYPE fromString(String text) throws IllegalArgumentException {
			if (text != null) {
				for (SORT_TYPE b : SORT_TYPE.values()) {
					// The comparison ignores case, so "DESC" also maps to DATE_NEWEST. Null text
					// falls through to the exception.
					if (text.equalsIgnoreCase(b.text)) {
						return b;
					}
				}
			}
			throw new IllegalArgumentException("No constant with text " + text + " found");
		}
	}

	private String url;
	private boolean showOriginalFormat;
	private boolean hideLinkToOriginal;
	private boolean parseForThumb;
	private boolean titlesOnly;
	private List<FeedArticle> entries = new ArrayList<FeedArticle>();
	private SORT_TYPE sortType;
	private boolean invalidUrl = false;

	public RssFeed(JSONObject rssJSON) throws JSONException {
		super(rssJSON);
		parseJson(rssJSON);
	}

	public static RssFeed newFeedWithTitleandUrl(String title, String url) {
		JSONObject feedJson = new JSONObject();
		// Stays null if building the JSON or parsing it throws, so callers must handle a null
		// result.
		RssFeed retVal = null;
		try {
			feedJson.put("title", title);
			feedJson.put("url", url);
			feedJson.put("show_original_format", true);
			feedJson.put("hide_link", false);
			feedJson.put("parse_for_thumbs", true);
			feedJson.put("titles_only", false);
			feedJson.put("sort", "desc");
			retVal  =new RssFeed(feedJson);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return retVal;
	}
	@Override
	public void parseJson(JSONObject rssJSON) throws JSONException {
		super.parseJson(rssJSON);
		url = JsonUtils.getStringIfExists(rssJSON, "url", "");
		// getBoolean throws when a flag is missing, so all four flags are required even though
		// "url" is optional.
		showOriginalFormat = rssJSON.getBoolean("show_original_format");
		hideLinkToOriginal = rssJSON.getBoolean("hide_link");
		parseForThumb = rssJSON.getBoolean("parse_for_thumbs");
		titlesOnly = rssJSON.getBoolean("titles_only");
		try {
			sortType = SORT_TYPE.fromString(rssJSON.getString("sort"));
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			// An unknown sort text is rethrown as a JSONException, so callers only deal with one
			// failure type.
			throw new JSONException("Bad sort type");
		}
		// a completed parse clears the invalid flag
		invalidUrl = false;
	}

	public String getUrl() {
		return url;
	}

	public boolean isShowOriginalFormat() {
		return showOriginalFormat;
	}

	public boolean isHideLinkToOriginal() {
		return hideLinkToOriginal;
	}

	public boolean isParseForThumb() {
		return parseForThumb;
	}

	public boolean isTitlesOnly() {
		return titlesOnly;
	}

	public void setArticles(List<FeedArticle> articles) {
		// The list is kept by reference and sorted in place, so the caller's list is reordered
		// too.
		entries = articles;
		if (invalidUrl == false) {
			// Sorts with FeedArticle's natural order, which ascending gives DATE_OLDEST. It is
			// reversed for DATE_NEWEST and left unsorted when invalidUrl is set.
			Collections.sort(articles);
			if (sortType == SORT_TYPE.DATE_NEWEST) {
				Collections.reverse(articles);
			}
		}
	}

	public FeedArticle getArticle(int index) {
		return entries.get(index);
	}

	@Override
	public int size() {
		return entries == null ? 0 : entries.size();
	}

	public void setInvalidUrl(boolean b) {
		invalidUrl = b;
	}

	public boolean isInvalidUrl() {
		return invalidUrl;
	}
}
