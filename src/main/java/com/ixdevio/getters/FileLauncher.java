/*
 * Runs in three steps of an AsyncTask: onPreExecute shows a spinner tagged SPINNER_TAG,
 * doInBackground downloads the file and, when an original name is known, copies it under that name
 * into a "shared" folder of the cache, and onPostExecute closes the spinner and starts a chooser.
 * The share flag picks between sending and viewing, and the MIME type comes from the file's
 * extension, with a generic binary type as fallback.
 */
package com.ixdevio.getters;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.ixdevio.applications.BaseApplication;
import com.ixdevio.ixdevio.lib.ProgressSpinnerDialogFragment;
import com.ixdevio.ixdevio.lib.R;
import com.ixdevio.stuff_from_passport_lib.util.FileUtils;
import com.ixdevio.util.IxdevioServer;

import java.io.File;
import java.io.IOException;

/**
 * Downloads a node's file behind a spinner, then hands it to another app: to open it
 * (ACTION_VIEW) or to send it (ACTION_SEND). The file goes out under its original name through
 * the app's file provider, typed by its extension.
 */
public class FileLauncher extends AsyncTask<Void, Void, File> {
    /**
     * Lets onPostExecute find the spinner shown in onPreExecute.
     */
    private static final String SPINNER_TAG = "downloading";

    private final Activity activity;
    private final String url;
    /**
     * True sends the file with ACTION_SEND; false opens it with ACTION_VIEW.
     */
    private final boolean share;
    /**
     * Name the file gets when handed on; null or empty keeps the downloaded file's own name.
     */
    private final String originalFilename;
    private final String title;

    public FileLauncher(Activity activity, String url, boolean share, String originalFilename, String title) {
        this.activity = activity;
        this.url = url;
        this.share = share;
        this.originalFilename = originalFilename;
        this.title = title;
    }

    @Override
    protected void onPreExecute() {
        ProgressSpinnerDialogFragment.newInstance(R.string.file_downloading, false)
                .show(activity.getFragmentManager(), SPINNER_TAG);
    }

    @Override
    protected File doInBackground(Void... params) {
        File file = new IxdevioServer(activity).downloadFile(url);
        // A failed download, or no original name, passes the result on as it is.
        if (file == null || originalFilename == null || originalFilename.isEmpty()) {
            return file;
        }
        // Only the last segment of the original name is used: "docs/report.pdf" becomes
        // cache/shared/report.pdf.
        File named = new File(new File(activity.getCacheDir(), "shared"), new File(originalFilename).getName());
        try {
            named.getParentFile().mkdirs();
            FileUtils.copyFileToFile(file, named);
            return named;
        } catch (IOException e) {
            // A failed copy is treated like a failed download and ends in the toast.
            return null;
        }
    }

    @Override
    protected void onPostExecute(File file) {
        // Sent on success and on failure alike, before the spinner is looked up.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("file_downloaded"));
        // Screens without a receiver for the broadcast get their spinner closed here.
        DialogFragment spinner = (DialogFragment) activity.getFragmentManager().findFragmentByTag(SPINNER_TAG);
        if (spinner != null) {
            spinner.dismiss();
        }
        if (file == null) {
            Toast.makeText(activity, R.string.file_download_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        // The FileProvider authority is the authority part of the app's provider string.
        String authority = Uri.parse(BaseApplication.getContext().getPdfProviderString()).getAuthority();
        Uri uri = FileProvider.getUriForFile(activity, authority, file);
        String name = file.getName();
        // The extension is the text after the last dot, lowercased: "Report.PDF" gives "pdf"; a
        // name without a dot uses the whole name, since lastIndexOf gives -1.
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                name.substring(name.lastIndexOf('.') + 1).toLowerCase());
        if (type == null) {
            type = "application/octet-stream";
        }

        Intent intent;
        if (share) {
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType(type);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            // The title doubles as the message subject and the chooser title.
            intent.putExtra(Intent.EXTRA_SUBJECT, title);
        } else {
            intent = new Intent(Intent.ACTION_VIEW);
            // Viewing needs uri and type set together; setType alone would clear the data.
            intent.setDataAndType(uri, type);
        }
        // Without this the receiving app cannot read the content uri.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, title));
    }
}
