/*
 * Obtains a video in one of three ways: recording with the camera app, picking existing video
 * content, or entering a URL in GetVideoUrlActivity. It then turns the activity result into a
 * MediaNugget. execute either shows a chooser dialog or passes a preset choice straight to the
 * listener's onClick. handleImageTypeDialog launches the matching activity under a request code,
 * and _handleResults maps that code back to a nugget. The camera output Uri is held in
 * currentCameraUri between launch and result, and both Uris are written to and read from a Parcel
 * so they survive the object being recreated.
 */
package com.ixdevio.mediagetters;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.widget.Toast;

import com.ixdevio.applications.BaseApplication;
import com.ixdevio.ixdevio.lib.ChooseMediaDialogFragment;
import com.ixdevio.ixdevio.lib.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class VideoGetter extends MediaGetter {
    /**
     * _handleResults compares these three request codes to tell which launch path an incoming
     * result belongs to.
     */
    private static int TAKE_VIDEO_REQUEST = 5;
    private static int CHOOSE_VIDEO_REQUEST = 6;
    private static int CHOOSE_VIDEO_URL = 7;

    private Uri videoUri = null;
    /**
     * Set just before recording starts and cleared once the recording result is handled; it is
     * parceled so the capture target is still known after the camera app returns.
     */
    private Uri currentCameraUri;

    public static final Parcelable.Creator<VideoGetter> CREATOR = new Parcelable.Creator<VideoGetter>() {
        @Override
        public VideoGetter createFromParcel(Parcel in) {
            return new VideoGetter(in);
        }

        @Override
        public VideoGetter[] newArray(int size) {
            return new VideoGetter[size];
        }
    };

    public VideoGetter() {

    }

    /**
     * Reads the two strings in the order writeToParcel writes them, videoUri first and then
     * currentCameraUri; a null string restores a null Uri.
     */
    public VideoGetter(Parcel in) {
        String video = in.readString();
        videoUri = video == null ? null : Uri.parse(video);
        String camera = in.readString();
        currentCameraUri = camera == null ? null : Uri.parse(camera);
    }


    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the Parcel constructor: videoUri first, then
        // currentCameraUri, each as a string or null.
        if (videoUri == null) out.writeString(null);
        else out.writeString(videoUri.toString());
        if (currentCameraUri == null) out.writeString(null);
        else out.writeString(currentCameraUri.toString());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void execute(ChooseMediaDialogListener activity) {
        // When preChoice is NOT_CHOSEN the user picks from the video_options list; otherwise the
        // preset index goes straight to the listener. The cast means the listener must also be an
        // Activity.
        if (preChoice == MediaGetter.NOT_CHOSEN) {
            FragmentManager fm = ((Activity) activity).getFragmentManager();
            ChooseMediaDialogFragment.newInstance(R.array.video_options, R.string.add_video_title).show(fm, "dialog");
        } else activity.onClick(preChoice);
    }

    @Override
    public void handleImageTypeDialog(Activity activity, int which) {
        int request_code = -9999;
        Intent intent = null;
        switch (which) {
            case 0://record_video_button
                // A null Uri means the Movies/Ixdevio folder could not be created, so the user
                // gets a toast and no activity is launched.
                currentCameraUri = getOutputMediaFileUri();
                if (currentCameraUri == null) {
                    Toast.makeText(activity, R.string.camera_file_error, Toast.LENGTH_LONG).show();
                    return;
                }
                // The capture app writes into currentCameraUri instead of returning data, with a
                // 120-second limit and quality 1.
                intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE)
                        .putExtra("return-data", false)
                        .putExtra(MediaStore.EXTRA_OUTPUT, currentCameraUri)
                        .putExtra(MediaStore.EXTRA_DURATION_LIMIT, 120) // 2 mins max duration
                        .putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1); // highest quality
                request_code = TAKE_VIDEO_REQUEST;
                break;
            case 1://choose video
                intent = new Intent();
                intent.setType("video/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                request_code = CHOOSE_VIDEO_REQUEST;
                break;
            case 2://set video by url
                // URL entry is started through its own launcher with CHOOSE_VIDEO_URL, so it
                // returns early and skips the shared startActivityForResult below.
                GetVideoUrlActivity.ActivityLauncher launcher = GetVideoUrlActivity.newLauncher();
                launcher.launchForResults(activity, CHOOSE_VIDEO_URL);
                return;
        }
        activity.startActivityForResult(intent, request_code);
    }


    @Override
    public MediaNugget _handleResults(int requestCode, int resultCode, Intent data)
        throws MediaGetter.IncompatibleTypeException {
        MediaNugget nugget = null;
        // Any result other than RESULT_OK, or an unmatched request code, leaves the nugget null.
        if (resultCode == Activity.RESULT_OK) {



            if (requestCode == CHOOSE_VIDEO_REQUEST && data != null) {
                videoUri = data.getData();

                if (videoUri != null) {
                    nugget = new MediaNuggetUri(videoUri,  new MediaType(MediaType.Type.VIDEO));
                }
            }

            else if(requestCode == CHOOSE_VIDEO_URL) {
                // The URL comes back in the "url" extra; when that extra is absent no nugget is
                // made.
                String url = data.getStringExtra("url");
                if(url != null) {
                    nugget = new MediaNuggetUrl(url);
                }

            }
            else if (requestCode == TAKE_VIDEO_REQUEST) {
                // Asks the media scanner to index the recorded file. The Uri then moves into
                // videoUri and currentCameraUri is cleared so a later result cannot reuse it.
                BaseApplication.getContext().
                                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, currentCameraUri));
                videoUri = currentCameraUri;
                currentCameraUri = null;

                if (videoUri != null) {
                    nugget = new MediaNuggetUri(videoUri, new MediaType(MediaType.Type.VIDEO));
                }
            }
        }
        return nugget;
    }

    /**
     * Wraps the new output file as a file Uri, or returns null when the file could not be
     * prepared.
     */
    private Uri getOutputMediaFileUri(){
        File file = createOutputMediaFile();
        return file == null ? null : Uri.fromFile(file);
    }

    private File createOutputMediaFile(){
        // To be safe, you should check that the SDCard is mounted
        // using Environment.getExternalStorageState() before doing this.

        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_MOVIES), "Ixdevio");
        // This location works best if you want the created images to be shared
        // between applications and persist after your app has been uninstalled.

        // Create the storage directory if it does not exist
        if (! mediaStorageDir.exists()){
            // Returns null when the Movies/Ixdevio directory cannot be created.
            if (! mediaStorageDir.mkdirs()){
                return null;
            }
        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        return new File(mediaStorageDir.getPath() + File.separator + "VIDEO_"+ timeStamp + ".mp4");
    }

}
