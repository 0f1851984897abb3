/*
 * Lets the user pick an audio clip and turns the returned activity result into one audio media
 * nugget. execute shows a chooser of audio options. The host then passes the picked index to
 * handleImageTypeDialog, which starts a system content picker or shows a not-implemented notice.
 * The later activity result goes through _handleResults, usually via handleResults in MediaGetter.
 * Both Uri fields travel through a Parcel, so the getter keeps them while it is passed between
 * these steps.
 */
package com.ixdevio.mediagetters;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.ixdevio.applications.BaseApplication;
import com.ixdevio.ixdevio.lib.ChooseMediaDialogFragment;
import com.ixdevio.ixdevio.lib.NotImplementedAlertDialogFragment;
import com.ixdevio.ixdevio.lib.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AudioGetter
extends MediaGetter
{
    private static final int ACTIVITY_RECORD_SOUND = 1;
    /**
     * _handleResults compares the returned requestCode with these codes to decide which branch
     * built the result.
     */
    private static int RECORD_AUDIO_REQUEST = 5;
    private static int CHOOSE_AUDIO_REQUEST = 6;
    /**
     * Holds the last audio Uri handed back. currentMicUri holds a recording target until its
     * result arrives, and then its value moves here.
     */
    private Uri audioUri = null;
    private Uri currentMicUri;

    public AudioGetter()
    {
    }

    /**
     * Reads the two strings in the same order that writeToParcel writes them, and a null string
     * restores a null Uri.
     */
    public AudioGetter(Parcel in)
    {
        String audio = in.readString();
        audioUri = audio == null ? null : Uri.parse(audio);
        String currentMic = in.readString();
        currentMicUri = currentMic == null ? null : Uri.parse(currentMic);
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        if (audioUri == null) out.writeString(null);
        else out.writeString(audioUri.toString());
        if (currentMicUri == null) out.writeString(null);
        else out.writeString(currentMicUri.toString());
    }

    @Override
    public int describeContents() {return 0;}

    public static final Parcelable.Creator<AudioGetter> CREATOR
            = new Parcelable.Creator<AudioGetter>() {
        @Override
        public AudioGetter createFromParcel(Parcel in){return new AudioGetter(in);}

        @Override
        public AudioGetter[] newArray(int size){return new AudioGetter[size];}
    };


    @Override
    public void execute(ChooseMediaDialogListener activity) {
        // The listener is cast to Activity, so it must be an Activity that implements
        // ChooseMediaDialogListener, or this throws ClassCastException.
        FragmentManager fm = ((Activity)activity).getFragmentManager();

        ChooseMediaDialogFragment chooser = ChooseMediaDialogFragment.newInstance(R.array.audio_options, R.string.add_audio_title);
        chooser.show(fm,"dialog");
    }

    @Override
    public void handleImageTypeDialog(Activity activity, int which)
    {
        // which is the position in the chooser list: 0 opens the content picker, 1 shows a notice,
        // and any other value does nothing.
        switch(which) {
            case 0: {
                final Intent intent = new Intent();
                intent.setType("audio/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                activity.startActivityForResult(intent, CHOOSE_AUDIO_REQUEST);
                break;
            }
            case 1: {
                NotImplementedAlertDialogFragment frag = NotImplementedAlertDialogFragment.newInstance();
                frag.show(activity.getFragmentManager(),"nid");
                break;
            }
            default: break;
        }
    }

    @Override
    public MediaNugget _handleResults(int requestCode, int resultCode, Intent data)
        throws IncompatibleTypeException
    {
        MediaNuggetUri uri = null;
        // A cancelled or failed result leaves uri null, which lets handleResults fall back to any
        // ClipData items in data.
        if (resultCode == Activity.RESULT_OK) {
            if ((requestCode == CHOOSE_AUDIO_REQUEST) && (data != null)) {
                audioUri = data.getData();
                if (audioUri != null) {
                    uri = new MediaNuggetUri(audioUri, new MediaType(MediaType.Type.AUDIO));
                }
            } else if (requestCode == RECORD_AUDIO_REQUEST) {
                // Asks the media scanner to index the recorded file before the Uri is handed on.
                // It then clears currentMicUri so that a later result cannot reuse it.
                BaseApplication.getContext().sendBroadcast(
                        new Intent (Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, currentMicUri));
                audioUri = currentMicUri;
                currentMicUri = null;
                if (audioUri != null) {
                    uri = new MediaNuggetUri(audioUri, new MediaType(MediaType.Type.AUDIO));
                }
            }
        }
        return uri;
    }

    private Uri getOutputMediaFileUri(){ return Uri.fromFile(createOutputMediaFile());}
    private File createOutputMediaFile()
    {
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_MUSIC), "Ixdevio");
        if (! mediaStorageDir.exists()){
            if (! mediaStorageDir.mkdirs()){  return null; }
        }
        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // Names follow the pattern AUDIO_yyyyMMdd_HHmmss.mp3, so two calls within the same second
        // give the same path.
        return new File(mediaStorageDir.getPath() + File.separator + "AUDIO_" + timeStamp + ".mp3");
    }
}
