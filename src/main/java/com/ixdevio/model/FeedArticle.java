/*
 * An immutable feed entry that derives a plain-text summary from its short HTML content. For a
 * YouTube link with no thumbnail, it also builds a thumbnail URL from the video id. Articles sort
 * by publication date, with undated ones first. getType, getUuid and getThumbURL all throw
 * IllegalAccessError, so callers must use getThumbUrl for the thumbnail.
 */
package com.ixdevio.model;

import android.net.Uri;
import android.text.Html;

import com.ixdevio.stuff_from_passport_lib.util.UrlClassifier;

import java.util.Date;

public class FeedArticle implements Comparable<FeedArticle>, ILeafItem {
    private final String id, title, link;
    private final String content, shortContent;
    private final String summary, thumbUrl;
    private final Date pubDate;

    /**
     * content, shortContent and summary are never null. summary is shortContent with tags
     * stripped, entities decoded and whitespace trimmed, e.g. "<p>Hi &amp; bye</p> " becomes "Hi &
     * bye".
     */
    public FeedArticle(String id, String title, String link, String content, String shortContent, Date pubDate, String thumbUrl) {
        this.id = id;
        this.title = title;
        this.link = link;
        this.content = (content == null) ? "" : content;
        this.shortContent = (shortContent != null) ? shortContent : "";
        this.pubDate = pubDate;

        if(shortContent != null) {
            // The non-greedy regex removes each tag first, then Html.fromHtml decodes the entities
            // that remain.
            summary = Html.fromHtml(shortContent.replaceAll("\\<.*?\\>", ""))
                    .toString().trim();
        }
        else summary = "";

        if(thumbUrl == null) {
            Uri uri = Uri.parse(link);
            if(UrlClassifier.UriIsYouTube(uri)) {
                this.thumbUrl = "http://img.youtube.com/vi/" + uri.getQueryParameter("v") + "/0.jpg";
            }
            else this.thumbUrl = thumbUrl;
        }
        else this.thumbUrl = thumbUrl;
    }

    @Override
    public String getSummary() {
        return summary;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public String getId() {
        return id;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public String getLink() {
        return link;
    }

    public String getContent() {
        return content;
    }

    public String getShortContent() {
        return shortContent;
    }

    public Date getDate() {
        return pubDate;
    }

    @Override
    public int compareTo(FeedArticle o) {
        // Undated articles compare equal to each other and sort before any dated one; otherwise
        // the order follows Date.compareTo.
        if (this == o || (pubDate == null && o.pubDate == null))
            return 0;
        else {
            if (pubDate == null)
                return -1;
            if (o.pubDate == null)
                return 1;

            return pubDate.compareTo(o.pubDate);
        }
    }

    public String getType() {
        throw new IllegalAccessError();
    }

    @Override
    public String getUuid() { throw new IllegalAccessError(); }

    @Override
    public String getThumbURL() {
        throw new IllegalAccessError();
    }
}
