/*
 * Binds one article row from the DataMapper by position, reusing a recycled row when one is given.
 * Every field is set on each bind, so a reused row keeps nothing of its last article, and fields
 * with no text hide their views.
 */
package com.ixdevio.view_creators;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixdevio.android.bitmapfun.util.ImageWorker;
import com.ixdevio.ixdevio.lib.R;

/**
 * Makes the rows of a feed's article list: title, thumbnail, summary, date and the feed's name.
 */
public class ViewCreatorForRss {

    public interface DataMapper {
        String getItemsDisplayString(int index);
        String getItemsThumbUrlString(int index);
        String getItemsSummaryString(int index);
        String getItemsDateString(int index);
        boolean showsSummary(int index);
        String getRssTitleString(int index);
    }

    private final DataMapper mapper;
    private final ImageWorker imageWorker;

    public ViewCreatorForRss(DataMapper mapper, ImageWorker imageWorker) {
        this.mapper = mapper;
        this.imageWorker = imageWorker;
    }

    /**
     * position is the index passed to every DataMapper call for this row.
     */
    public View makeView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            // With attachToRoot false the row gets the parent's layout params but is left for the
            // list to add.
            row = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_rss_article, parent, false);
        }
        ((TextView) row.findViewById(R.id.rss_row_title)).setText(mapper.getItemsDisplayString(position));
        // Summary text is asked for only when showsSummary allows it for this position.
        setText((TextView) row.findViewById(R.id.rss_row_summary),
                mapper.showsSummary(position) ? mapper.getItemsSummaryString(position) : "");
        setText((TextView) row.findViewById(R.id.rss_row_date), mapper.getItemsDateString(position));
        setText((TextView) row.findViewById(R.id.rss_row_feed), mapper.getRssTitleString(position));

        ImageView thumb = (ImageView) row.findViewById(R.id.rss_row_thumb);
        String thumbUrl = mapper.getItemsThumbUrlString(position);
        // The thumbnail hides when the url is null or empty, yet the worker is still handed the
        // url on every bind.
        thumb.setVisibility(thumbUrl == null || thumbUrl.isEmpty() ? View.GONE : View.VISIBLE);
        imageWorker.loadImage(thumbUrl, thumb);
        return row;
    }

    /**
     * Empty text hides its view.
     */
    private static void setText(TextView view, String text) {
        view.setText(text);
        // Null counts as empty here, so a missing value also hides the view.
        view.setVisibility(text == null || text.isEmpty() ? View.GONE : View.VISIBLE);
    }
}
