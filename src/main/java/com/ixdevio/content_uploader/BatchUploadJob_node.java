/*
 * Builds the upload requests for a batch sent to one destination node. Each item pairs a media
 * nugget and its pending id with the destination id. It posts to a path made of the segments n,
 * the destination id and _. Its body is a small JSON object that gives the nugget's node type and
 * points the content at the multipart part named file1.
 */
package com.ixdevio.content_uploader;

import android.net.Uri;
import android.util.JsonWriter;

import com.ixdevio.mediagetters.MediaNugget;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

import org.json.JSONException;

public class BatchUploadJob_node extends BatchUploadJob {

    private final String destinationScid;

    /**
     * Constructor for a BatchUpload Job
     */
    public BatchUploadJob_node(String dest_scid) {
         destinationScid = dest_scid;
    }

    @Override
    BatchUploadItem getBatchItem(int position) {
        // nuggets and pendingScids are read at the same position, so both need an entry there.
        return new BatchUploadItem_node(nuggets.get(position),
                destinationScid,
                pendingScids.get(position));
    }

    @Override
    void itemsUploaded(){}

    @Override
    public String getUploadTitle() {
        return "Acme Upload";
    }

    private static class BatchUploadItem_node extends BatchUploadItem {

        private String destinationScid;


        public BatchUploadItem_node(MediaNugget nugget, String scid, String pendingScid) {
            super(nugget, pendingScid);
            destinationScid = scid;

        }

        @Override
        String getApi(){
            // appendEncodedPath adds each segment without escaping it, so destinationScid goes
            // into the path exactly as given.
            return new Uri.Builder().appendEncodedPath("n").appendEncodedPath(destinationScid).
                    appendEncodedPath("_").toString();
        }

        @Override
        String getJson() throws JSONException{
            String returnString = null;
            ByteArrayOutputStream bos;
            OutputStreamWriter outwriter;
            JsonWriter writer = null;

            try {
                // 480 is only the starting buffer size; the stream grows if the JSON is longer.
                bos = new ByteArrayOutputStream(480);
                // The text is encoded as UTF-8 here and decoded with the same charset at the end,
                // so the returned String matches what was written.
                outwriter = new OutputStreamWriter(bos, "UTF-8");
                writer = new JsonWriter(outwriter);
                writer.setIndent("  ");
                writer.beginObject();
                //TODO This is specific to UI
                writer.name("type").value(nugget.getNodeType());
                //TODO implmement the file name usecase
                if (nugget.getMediaType() != null &&
                        nugget.getMediaType().getType() == null) {
                    nugget.getFile().getName();
                }
                //write the file data tag
                writer.name("content_src_url").value("cid:file1");

                writer.endObject();
                // The writers buffer their output, so they must be flushed before bos is read;
                // otherwise the string could be empty or cut short.
                writer.flush();

                returnString = bos.toString("utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // If writing threw an exception, returnString stays null and that null is what
                // gets returned.
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return returnString;
        }
    }



}
