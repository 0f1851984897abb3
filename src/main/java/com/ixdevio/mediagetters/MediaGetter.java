package com.ixdevio.mediagetters;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Base for the per-media-type pickers. Subclasses are Parcelable, so a getter and its pending Uris
 * can be written to a Parcel.
 */
public abstract
class MediaGetter
implements Parcelable
{
    /**
     * Marks that no pre-choice has been set. preChoice starts with this value.
     */
    public static int NOT_CHOSEN = -1;

    protected int preChoice = NOT_CHOSEN;

    public abstract void execute(ChooseMediaDialogListener activity);
    public abstract void handleImageTypeDialog(Activity activity, int which);

    /**
     * Returns a parsed version of the intent results so that the caller can
     * easily handle it once a user has selected a file.
     *
     * @param requestCode The request code specified in the original call
     * @param resultCode The result code
     * @param data The resulting intent data
     * @return The parsed media nuggets, empty if none were found
     */
    public List<MediaNugget> handleResults(int requestCode, int resultCode, Intent data)
            throws IncompatibleTypeException
    {
        // A single result from _handleResults takes precedence. ClipData is read only when that
        // result is null, giving one nugget per item that has a Uri, with no MediaType.
        List<MediaNugget> mediaNuggets = new ArrayList<>();
        MediaNugget mediaNugget = _handleResults(requestCode, resultCode, data);
        if (mediaNugget != null) {
            mediaNuggets.add(mediaNugget);
        } else if (data != null){
            ClipData cd = data.getClipData();
            if (cd != null) {
                for (short i = 0; i < cd.getItemCount(); i++) {

                    Uri uri = cd.getItemAt(i).getUri();
                    if (uri != null) {
                        mediaNuggets.add(new MediaNuggetUri(uri,null));
                    }
                }
            }
        }
        return mediaNuggets;
    }

    /**
     * Subclasses return null when the result is not theirs or holds no single usable Uri.
     */
    public abstract MediaNugget _handleResults(int requestCode, int resultCode, Intent data)
            throws IncompatibleTypeException;

    public void setPreChoice(int value) { preChoice = value;}

    public static class IncompatibleTypeException extends IOException
    {
        private static final long serialVersionUID = 1L;
        public IncompatibleTypeException(){ super(); }
        public IncompatibleTypeException(String message){ super(message); }
        public IncompatibleTypeException(String message, Throwable throwable)
        { super(message, throwable); }
    }
}
