/*
 * Uploads a batch of media items on the IntentService worker thread. sendNuggets adds a pending
 * node for each item, stores the job in BatchUploadJobStore and starts the service with the job's
 * number. onHandleIntent then posts each item as a multipart request with a JSON part and an
 * optional file part, and tells NodeStore whether each pending node succeeded. Progress goes to a
 * throttled notification through publishProgress, which shares batchNumber, batchSize, bytesSent
 * and lastSentTime with onHandleIntent. When every item succeeds, a BM_UPLOAD_FINISHED local
 * broadcast is sent; if any item fails, an error notification is shown instead.
 */
package com.ixdevio.content_uploader;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.ixdevio.applications.BaseApplication;
import com.ixdevio.mediagetters.MediaNugget;
import com.ixdevio.model.node.NodeStore;
import com.ixdevio.ixdevio.lib.R;
import com.ixdevio.stuff_from_passport_lib.util.JsonUtils;
import com.ixdevio.stuff_from_passport_lib.util.PassportServer;
import com.ixdevio.util.CustomMultiPartEntity;
import com.ixdevio.util.ImageUrlBuilder;
import com.ixdevio.util.IxdevioServer;
import com.ixdevio.util.UploadNotification;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.List;

import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadService extends IntentService {
    public static final String NOTE = "us_note";
    public static final String BATCH_NUMBER = "usbn";
    public static final String BM_UPLOAD_FINISHED = "upload-complete-event";
    private int batchNumber;

    /**
     * batchSize is the divisor for the progress percentage and bytesSent is the running total;
     * both are set again for each intent.
     */
    private long batchSize = 0;
    private long bytesSent = 0;
    private String note = "";
    /**
     * This is the time of the last progress notification, used to limit updates to one every 500
     * ms.
     */
    long lastSentTime = 0;


    public UploadService() {
        super("UploadInenetService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        boolean error = false;
        boolean batchError = false;

        // Defaults to 0 when the extra is missing. The number comes from
        // BatchUploadJobStore.addJob in sendNuggets.
        batchNumber = intent.getIntExtra(BATCH_NUMBER, 0);
        if (intent.hasExtra(NOTE)) {
            note = intent.getStringExtra(NOTE);
        }

        // The job must already be in the store under this number, which sendNuggets does before it
        // starts the service.
        final BatchUploadJob batchJob = (BatchUploadJobStore.getInstance()).get
                (batchNumber);
        batchSize = batchJob.getUploadSize();
        bytesSent = 0;


        // server client used for the uploads
        IxdevioServer ixdevioServer = new IxdevioServer(BaseApplication.getContext());
        // error is this item's; batchError keeps whether any item of the batch failed.
        for (int i = 0; i < batchJob.size(); i++) {
            error = false;

            // The listener hands each transferred byte count to publishProgress, which adds it to
            // bytesSent for the whole batch.
            CustomMultiPartEntity mEntity = new CustomMultiPartEntity(new CustomMultiPartEntity.ProgressListener() {
                @Override
                public void transferred(long num) {
                    publishProgress(batchJob.getUploadTitle(), (int) (num));
                }
            });

            BatchUploadItem batchUploadItem = batchJob.getBatchItem(i);
            File mediaFile;
            try {
                // If building the JSON part fails, the item is marked as failed, but the request
                // below is still posted.
                String json = batchUploadItem.getJson();
                //TODO check character encoding
                Charset chars = Charset.forName("UTF-8");
                StringBody sb = new StringBody(json, "application/json", chars);
                mEntity.addPart("json", sb);
            } catch (UnsupportedEncodingException e) {
                error = true;
                e.printStackTrace();
            } catch (JSONException e) {
                error = true;
                e.printStackTrace();
            }

            // The part name file1 matches the cid:file1 reference that BatchUploadJob_node writes
            // into the JSON.
            if ((mediaFile = batchUploadItem.getFile()) != null) {
                mEntity.addPart("file1", new FileBody(mediaFile));
            }

            try {
                String result = ixdevioServer.postJsonStringFromApi(batchUploadItem.getApi(),
                        mEntity);

                if (result == null){
                    error = true;
                } else {

                    if (!JsonUtils.isSuccess(result)) {
                        error = true;
                    }
                    // On success the response's node object is read. For a photo, the thumbnail is
                    // fetched synchronously on this worker thread before NodeStore is told the
                    // upload finished.
                    if (JsonUtils.isSuccess(result)) {
                        try {
                            JSONObject resultObject = JSONObjectInstrumentation.init(result);

                            JSONObject node = resultObject.getJSONObject("node");
                            if (node.getString("type").equalsIgnoreCase("PHOTO")) {
                                String screenSizedImageURL = ImageUrlBuilder.makeBuilder(
                                        PassportServer.addServerIfNeeded(node.getString("content_url")))
                                        .setImageSizeResource(R.dimen.list_thumbnail_size)
                                        .build();
                                //TODO not a great carch. May have to remove or handle better
                                Picasso.with(BaseApplication.getContext())
                                        .load(screenSizedImageURL)
                                        .resizeDimen(R.dimen.list_thumbnail_size, R.dimen.list_thumbnail_size)
                                        .centerCrop()
                                        .get();
                            }
                            NodeStore.getInstance().pendingNodeFinished(batchUploadItem.getPendingScid(),
                                    node, true);
                            // error is cleared only after the JSON was parsed and NodeStore
                            // accepted the finished node. A JSONException here marks the item as
                            // failed instead.
                            error = false;
                        } catch (JSONException e) {
                            error = true;
                        }
                    }
                }

            } catch (IOException e) {
                error = true;
                e.printStackTrace();
            }
            if (error) {
                batchError = true;
                try {
                    // A failed item is reported to NodeStore with a null node and false, so its
                    // pending entry is closed as unsuccessful.
                    NodeStore.getInstance().pendingNodeFinished(batchUploadItem.getPendingScid(), null, false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // Any failed item of the batch reports the error.
        if (batchError) {
            publishError(batchJob.getUploadTitle());
        } else {
            // On full success the notification is set to 100 percent before the finish broadcast
            // is sent.
            UploadNotification.createUploadNotification(batchJob.getUploadTitle(), 100, batchNumber);

            Intent localIntent = new Intent(BM_UPLOAD_FINISHED);
            localIntent.putExtra("message", "upload complete");
            // send message through Broadcaster to UI to finalize
            LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);

        }

    }

    /**
     * publishProgress
     * Updates the upload notification at most every 500 ms.
     */
    private void publishProgress(String uploadTitle, int num) {
        // Example: if batchSize is 2000 and the callbacks have added up to 500 bytes, the
        // notification shows 500 * 100 / 2000 = 25 percent.
        bytesSent += num;

        // Callbacks that arrive within 500 ms of the last update still add to bytesSent but do not
        // post a notification.
        if (System.currentTimeMillis() - this.lastSentTime > 500) {
            lastSentTime = System.currentTimeMillis();
            UploadNotification.createUploadNotification(uploadTitle,
                    (int) (bytesSent * 100 / batchSize),
                    batchNumber);
        }
    }

    private void publishError(String uploadTitle) {
        // The error uses the same notification call, passing -500 as the progress argument.
        UploadNotification.createUploadNotification(uploadTitle, -500, batchNumber);

    }

    /**
     * sendNuggets
     * Takes list of media nuggets and builds JSON to send them
     */
    public static void sendNuggets(List<MediaNugget> selectedItems, Activity activity,
                                   String scid) {


        //Build JSON
        BatchUploadJob_node batchjob = new BatchUploadJob_node(scid);

        // add a pending node and a nugget to the batch job for each item
        for (MediaNugget mn : selectedItems) {
            // Each item gets its own pending id, and that id is used for both the NodeStore entry
            // and the batch job.
            sendNugget(mn, batchjob, scid);
        }

        //start the upload service with the batch job
        if (!selectedItems.isEmpty()) {
            // No job is stored and no service is started for an empty list. The number returned
            // here is the one onHandleIntent looks up.
            int batchNumber = (BatchUploadJobStore.getInstance()).addJob(batchjob);
            Intent mServiceIntent = new Intent(BaseApplication.getContext(), UploadService.class);
            mServiceIntent.putExtra(BATCH_NUMBER, batchNumber);
            mServiceIntent.putExtra(NOTE, "");
            activity.startService(mServiceIntent);
        }

    }

    /**
     * Adds a pending node for the MediaNugget to the NodeStore and adds the
     * nugget to the batch job under the same pending ID.
     */
    private static void sendNugget(MediaNugget mn,
                                   BatchUploadJob batchjob, String nid) {
        //get a new pending ID

        String pendingID = NodeStore.getAPendingID();
        //build a node

        //save the node's pendingid and add it to the Node stroe
        try {
            // The pending node's parent_scid is the destination id. If building it throws, the
            // exception is ignored and the nugget is still added to the batch job.
            JSONObject pendingNode = new JSONObject();
            pendingNode.put("scid", pendingID);
            pendingNode.put("parent_scid", nid);
            pendingNode.put("type", mn.getNodeType());
            NodeStore.getInstance().addNode(pendingNode);
        } catch (JSONException ex) {

        }

        //add the nugget to the upload service
        batchjob.addNugget(mn, "", pendingID);

    }



}
