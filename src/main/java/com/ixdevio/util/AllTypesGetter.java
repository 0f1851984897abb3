/*
 * Acts as a MediaGetter that lets the user pick content of any type through the system's
 * openable-content picker. execute hands control straight to the listener with choice 0.
 * handleImageTypeDialog then starts the picker for a result. _handleResults accepts only an OK
 * result that carries this getter's request code and a single data URI, and wraps that URI in a
 * MediaNuggetUri. Both URIs are carried across parceling as strings, with null written as an empty
 * string.
 */
package com.ixdevio.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.ixdevio.mediagetters.ChooseMediaDialogListener;
import com.ixdevio.mediagetters.MediaGetter;
import com.ixdevio.mediagetters.MediaNugget;
import com.ixdevio.mediagetters.MediaNuggetUri;

public class AllTypesGetter extends MediaGetter{

    /**
     * This request code is sent with the picker intent. _handleResults matches on it, so results
     * from other requests return null.
     */
    private static int CHOOSE_REQUEST = 6;

    private Uri pictureUri = null;

    public AllTypesGetter() {

    }

    private Uri currentCameraUri;

    public static final Parcelable.Creator<AllTypesGetter> CREATOR = new Parcelable.Creator<AllTypesGetter>() {

        @Override
        public AllTypesGetter createFromParcel(Parcel in) {
            return new AllTypesGetter(in);
        }

        @Override
        public AllTypesGetter[] newArray(int size) {
            return new AllTypesGetter[size];
        }
    };

    public AllTypesGetter(Parcel in) {
        // The read order must match writeToParcel: the picture URI first, then the camera URI.
        this.pictureUri =  Uri.parse(in.readString());
        this.currentCameraUri = Uri.parse(in.readString());
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        if (pictureUri != null) {
            out.writeString(pictureUri.toString());
        } else {
            out.writeString("");
        }

        if (currentCameraUri != null) {
            out.writeString(currentCameraUri.toString());
        } else {
            out.writeString("");
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void execute(ChooseMediaDialogListener activity) {
          // No chooser is shown; the listener always receives choice 0.
          activity.onClick(0);
    }

    @Override
    public void handleImageTypeDialog(Activity activity, int which) {
        Intent intent = new Intent();
        intent.setType("*/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // Several items may be selected; they come back as ClipData, which MediaGetter.handleResults
        // reads when getData() is null.
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        activity.startActivityForResult(intent, CHOOSE_REQUEST);

    }


    @Override
    public MediaNugget _handleResults(int requestCode, int resultCode, Intent data) throws IncompatibleTypeException {

        if(resultCode == Activity.RESULT_OK){
            if(requestCode == CHOOSE_REQUEST){
                if (data != null) {
                    // Only the single-item data URI is handled here. It is also kept in pictureUri
                    // so that it is written out when the getter is parceled.
                    this.pictureUri = data.getData();
                    if (this.pictureUri != null) {
                        return new MediaNuggetUri(this.pictureUri,null);

                    }
                }
            }
        }
        return null;
    }


}
