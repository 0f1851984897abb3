/*
 * Gets an image for a MediaGetter, either from the camera into a new file under the public
 * Pictures folder or from a content picker, with an optional remove choice. execute shows the
 * choice dialog or replays a preset choice. handleImageTypeDialog acts on the chosen index and
 * launches the camera or picker, and _handleResults turns the activity result into a
 * MediaNuggetUri. The pending camera file URI is stored and written to the Parcel so it is still
 * known when the camera result comes back.
 */
package com.ixdevio.util;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.widget.Toast;

import com.ixdevio.applications.BaseApplication;
import com.ixdevio.mediagetters.ChooseMediaDialogListener;
import com.ixdevio.mediagetters.MediaGetter;
import com.ixdevio.mediagetters.MediaNugget;
import com.ixdevio.mediagetters.MediaNuggetUri;
import com.ixdevio.mediagetters.MediaType;
import com.ixdevio.ixdevio.lib.ChooseMediaDialogFragment;
import com.ixdevio.ixdevio.lib.R;
import com.ixdevio.views.ThumbPickerView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PictureGetter extends MediaGetter {
	/**
	 * Request codes that _handleResults uses to tell a camera result from a picker result.
	 */
	private static int TAKE_PHOTO_REQUEST = 5;
	private static int CHOOSE_PHOTO_REQUEST = 6;
	
	private Uri pictureUri = null;
    private boolean displayRemoveOption = false;
    private ThumbPickerView.RemovePhotoListener removePhotoListener = null;
    /**
     * The file the camera was told to write into. It is set before launch and read back when the
     * result arrives.
     */
    private Uri currentCameraUri;

    public PictureGetter() {
    }


    /**
     * Fields are read in the order writeToParcel writes them. A null that was written as "" comes
     * back as an empty, non-null Uri.
     */
    public PictureGetter(Parcel in) {
	    this.pictureUri = Uri.parse(in.readString());
	    this.currentCameraUri = Uri.parse(in.readString());
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// A null is written as an empty string so that the reading constructor always finds two
		// strings in the same order.
		if (pictureUri != null) {
			out.writeString(this.pictureUri.toString());
		}
		else {
			out.writeString("");
		}

        if (currentCameraUri != null) {
            out.writeString(this.currentCameraUri.toString());
        }
        else {
            out.writeString("");
        }
	}

	@Override
	public int describeContents() {
		return 0;
	}
	
    public static final Parcelable.Creator<PictureGetter> CREATOR = new Parcelable.Creator<PictureGetter>() {
	    @Override
	    public PictureGetter createFromParcel(Parcel in) {
	        return new PictureGetter(in);
	    }

	    @Override
	    public PictureGetter[] newArray(int size) {
	        return new PictureGetter[size];
	    }
	};


    /**
     * Chooses whether the dialog uses the options array that includes a remove entry.
     */
    public void displayRemoveOption(boolean displayRemoveOption) {
        this.displayRemoveOption = displayRemoveOption;
    }

    public void setRemovePhotoListener(ThumbPickerView.RemovePhotoListener removePhotoListener) {
        this.removePhotoListener = removePhotoListener;
    }



    @Override
    public void execute(ChooseMediaDialogListener activity) {
        // With no preset choice the dialog is shown. Otherwise the preset index goes straight to
        // the listener's onClick, as if the user had picked it.
        if (preChoice == NOT_CHOSEN) {
            int arrayRes;
            if (displayRemoveOption) {
                arrayRes = R.array.photo_options_with_remove;
            }
            else {
                arrayRes =  R.array.photo_options;
            }

            // The listener passed in must also be an Activity, or the cast fails.
            FragmentManager fm =  ((Activity)activity).getFragmentManager();
            ChooseMediaDialogFragment alert = ChooseMediaDialogFragment.newInstance(arrayRes, R.string.add_photo_title);
            alert.show(fm, "dialog");
        }
        else {
            activity.onClick(preChoice);
        }
    }


    @Override
	public void handleImageTypeDialog(Activity activity, int which) {
		// Index 0 is the camera, 1 is the picker and any other index is remove, matching the order
		// of the options arrays. The remove path needs setRemovePhotoListener to have been called.
		if (which == 0) {
			currentCameraUri = getOutputMediaFileUri();
			// Null means the Pictures subfolder could not be created, so the user gets a message
			// and the camera is not launched.
			if (currentCameraUri == null) {
				Toast.makeText(activity, R.string.camera_file_error, Toast.LENGTH_LONG).show();
				return;
			}
			// EXTRA_OUTPUT makes the camera write the full image to currentCameraUri. That stored
			// URI, not the returned intent, is what _handleResults uses.
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
			            	.putExtra("return-data", false)
			            	.putExtra(MediaStore.EXTRA_OUTPUT, currentCameraUri);
			activity.startActivityForResult(intent, TAKE_PHOTO_REQUEST);
			
		} else if (which == 1) {
			
			Intent intent = new Intent();
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			activity.startActivityForResult(intent, CHOOSE_PHOTO_REQUEST);
		}
        else {
            removePhotoListener.rOnRemovePhoto();
        }
	 }

    @Override
    public MediaNugget _handleResults(int requestCode, int resultCode,
                                  Intent data) throws IncompatibleTypeException {


        MediaNugget mediaObject = null;

        // A cancelled or failed result returns null and leaves pictureUri as it was.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == CHOOSE_PHOTO_REQUEST && data != null) {
                this.pictureUri = data.getData();
                if (pictureUri != null) {
                    mediaObject = new MediaNuggetUri(pictureUri, new MediaType(MediaType.Type.IMAGE));
                }
            } else if (requestCode == TAKE_PHOTO_REQUEST) {
                // broadcast this so it shows up in the gallery
                Context context = BaseApplication.getContext();
                // The scan broadcast registers the new file with the media store.
                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                mediaScanIntent.setData(currentCameraUri);
                context.sendBroadcast(mediaScanIntent);
                pictureUri = currentCameraUri;

                // The pending URI is cleared once used, so a later result cannot reuse the same
                // file.
                currentCameraUri = null;

                if (pictureUri != null) {
                    mediaObject = new MediaNuggetUri(pictureUri, new MediaType(MediaType.Type.IMAGE));
                }
            }
        }


        return mediaObject;
    }

	/**
	 * Returns null when the storage folder cannot be created.
	 */
	private Uri getOutputMediaFileUri() {
      File file = createOutputMediaFile();
      return file == null ? null : Uri.fromFile(file);
}
	
	 private File createOutputMediaFile() {
	        // To be safe, you should check that the SDCard is mounted
	        // using Environment.getExternalStorageState() before doing this.
		    File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
					Environment.DIRECTORY_PICTURES), "Ixdevio");
			// This location works best if you want the created images to be shared
			// between applications and persist after your app has been uninstalled.

			// Create the storage directory if it does not exist
			if (! mediaStorageDir.exists()){
				if (! mediaStorageDir.mkdirs()){
					return null;
				}
			}

			// Create a media file name
		    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		    // The name has one-second resolution, so two captures in the same second get the same
		    // path.
		    return new File(mediaStorageDir.getPath() + File.separator +
		    "IMG_"+ timeStamp + ".jpg");
	    }
}
