/*
 * Lets the user add a document, either as a web link entered in GetDocumentUrlActivity or as a PDF
 * picked through the system content picker. It turns the returned result into one media nugget.
 * execute shows a chooser of PDF options, and the host passes the picked index to
 * handleImageTypeDialog. The later activity result goes to _handleResults, which matches it by
 * request code. Both Uri fields travel through a Parcel between these steps.
 */
package com.ixdevio.mediagetters;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.ixdevio.ixdevio.lib.AlertDialogFragment;
import com.ixdevio.ixdevio.lib.ChooseMediaDialogFragment;
import com.ixdevio.ixdevio.lib.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PdfGetter
extends MediaGetter
{
    /**
     * _handleResults compares the returned requestCode with these codes to tell a picked file from
     * an entered link.
     */
    private static int CHOOSE_PDF_REQUEST = 6;
    private static int CREATE_LINK_REQUEST = 7;

    private Uri docUri = null;
    private Uri currentUri;

    public static final Parcelable.Creator<PdfGetter> CREATOR = new Parcelable.Creator<PdfGetter>() {
        @Override
        public PdfGetter createFromParcel(Parcel in) {
            return new PdfGetter(in);
        }

        @Override
        public PdfGetter[] newArray(int size) {
            return new PdfGetter[size];
        }
    };
    public PdfGetter()
    {
        ;
    }

    /**
     * Restores the fields in the same order that writeToParcel writes them, and a null string
     * gives a null Uri.
     */
    public PdfGetter(Parcel in)
    {
        String doc = in.readString();
        docUri = doc == null ? null : Uri.parse(doc);
        String current = in.readString();
        currentUri = current == null ? null : Uri.parse(current);
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        if (docUri == null) out.writeString(null);
        else out.writeString(docUri.toString());
        if (currentUri == null) out.writeString(null);
        else out.writeString(currentUri.toString());

    }

    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public void execute(ChooseMediaDialogListener activity) {
        // Casts the listener to Activity, so a listener that is not an Activity throws
        // ClassCastException.
        FragmentManager fm = ((Activity)activity).getFragmentManager();

        ChooseMediaDialogFragment chooser = ChooseMediaDialogFragment.newInstance(R.array.pdf_options, R.string.add_pdf_title);
        chooser.show(fm,"dialog");
    }

    @Override
    public void handleImageTypeDialog(Activity activity, int which)
    {
        // which is the chooser position: 0 opens the link screen, 1 shows a fixed message, and 2
        // picks a PDF. Other values do nothing.
        switch(which) {
            case 0: {
                GetDocumentUrlActivity.ActivityLauncher launcher = GetDocumentUrlActivity.newLauncher();
                launcher.launchForResults(activity,CREATE_LINK_REQUEST);
                break;
            }
            case 1: {
                AlertDialogFragment frag = AlertDialogFragment.newInstance("Compose a text entry at mediasite.example", R.string.add_pdf_title);
                frag.show(activity.getFragmentManager(),"nid");
                break;
            }
            case 2: {
                final Intent intent = new Intent();
                intent.setType("application/pdf");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                activity.startActivityForResult(intent, CHOOSE_PDF_REQUEST);
                break;
            }
        }
    }

    @Override
    public MediaNugget _handleResults(int requestCode, int resultCode, Intent data)
        throws IncompatibleTypeException
    {

        if (resultCode == Activity.RESULT_OK) {
            if ((requestCode == CHOOSE_PDF_REQUEST) && (data != null)) {
                docUri = data.getData();
                return new MediaNuggetUri(docUri, new MediaType(MediaType.Type.PDF));
            } else if (requestCode == CREATE_LINK_REQUEST) {
                // Reads the url and title extras that GetDocumentUrlActivity sets. Without a url,
                // no nugget is made.
                String url = data.getStringExtra("url");
                String title = data.getStringExtra("title");
                if (url != null) {
                    return new MediaNuggetUrl(url).setTitle(title);
                }
            }

        }
        // Returning null covers cancellation and unknown request codes. MediaGetter.handleResults
        // then falls back to any ClipData Uris in data.
        return null;
    }

    private Uri getOutputMediaFileUri(){return Uri.fromFile(createOutputMediaFile());}
    private File createOutputMediaFile()
    {
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS), "Ixdevio");
        if (! mediaStorageDir.exists()){
            if (! mediaStorageDir.mkdirs()){  return null; }
        }
        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // Names follow the pattern DOC_yyyyMMdd_HHmmss.pdf, in a subfolder of the public Downloads
        // directory. The method returns null if that folder cannot be made.
        return new File(mediaStorageDir.getPath() + File.separator + "DOC_" + timeStamp + ".pdf");
    }

}
