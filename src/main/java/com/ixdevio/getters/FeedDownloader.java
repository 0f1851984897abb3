/*
 * Walks an RSS or Atom stream with a pull parser: download scans for item or entry start tags and
 * hands each to readArticle, which consumes events up to that article's closing tag and fills the
 * fields it recognises. Tags it does not know are skipped, missing fields fall back to one
 * another, and dates are tried against several formats before being left null.
 */
package com.ixdevio.getters;

import android.util.Xml;

import com.ixdevio.model.FeedArticle;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads the articles of an RSS 2.0 (item) or Atom (entry) feed.
 */
public class FeedDownloader {
    /**
     * Tried in order: RFC 822 with and without seconds (RSS), then ISO 8601 without and with
     * milliseconds (Atom).
     */
    private static final String[] DATE_FORMATS = {
            "EEE, dd MMM yyyy HH:mm:ss Z", "EEE, dd MMM yyyy HH:mm Z", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss.SSSXXX"};

    public List<FeedArticle> download(InputStream in) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        // With namespaces off, prefixed tags keep their prefix in getName, so "media:thumbnail"
        // and "content:encoded" match as plain strings.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(in, null);
        List<FeedArticle> articles = new ArrayList<FeedArticle>();
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.getEventType() == XmlPullParser.START_TAG
                    && (parser.getName().equals("item") || parser.getName().equals("entry"))) {
                // readArticle consumes the article up to its closing tag, so the outer loop
                // resumes after it.
                articles.add(readArticle(parser, parser.getName()));
            }
        }
        return articles;
    }

    private FeedArticle readArticle(XmlPullParser parser, String articleTag) throws XmlPullParserException, IOException {
        String id = null, title = "", link = "", content = null, summary = null, thumbUrl = null;
        Date date = null;
        // Stops at the closing tag with the same name as the article's opening tag; events other
        // than start tags are skipped.
        while (!(parser.next() == XmlPullParser.END_TAG && parser.getName().equals(articleTag))) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String tag = parser.getName();
            // An Atom link carries its address in href; a link with another rel, such as "self",
            // is ignored and not read as text.
            if (tag.equals("link") && parser.getAttributeValue(null, "href") != null) {
                // Atom: the page of the article is the alternate link, or a link without rel.
                String rel = parser.getAttributeValue(null, "rel");
                if (rel == null || rel.equals("alternate")) {
                    link = parser.getAttributeValue(null, "href");
                }
            } else if (tag.equals("media:thumbnail") || (tag.equals("enclosure")
                    && String.valueOf(parser.getAttributeValue(null, "type")).startsWith("image/"))) {
                // An enclosure with no type attribute becomes the string "null" via String.valueOf
                // and so is not taken as an image.
                thumbUrl = parser.getAttributeValue(null, "url");
            } else if (tag.equals("guid") || tag.equals("id")) {
                id = parser.nextText().trim();
            } else if (tag.equals("title")) {
                title = parser.nextText().trim();
            } else if (tag.equals("link")) {
                link = parser.nextText().trim();
            } else if (tag.equals("description") || tag.equals("summary")) {
                summary = parser.nextText();
            } else if (tag.equals("content:encoded") || tag.equals("content")) {
                content = parser.nextText();
            } else if (tag.equals("pubDate") || tag.equals("published") || (tag.equals("updated") && date == null)) {
                date = parseDate(parser.nextText().trim());
            }
        }
        // Articles without guid or id are identified by their link.
        if (id == null) {
            id = link;
        }
        // Each of content and summary falls back to the other, so an item with only a description
        // gets it as both.
        return new FeedArticle(id, title, link, content != null ? content : summary, summary != null ? summary : content, date, thumbUrl);
    }

    private static Date parseDate(String text) {
        for (String format : DATE_FORMATS) {
            try {
                // Locale.US keeps English day and month names parseable whatever the device
                // language; a failing format throws and the loop tries the next.
                return new SimpleDateFormat(format, Locale.US).parse(text);
            } catch (ParseException e) {
                // try the next format
            }
        }
        return null;
    }
}
