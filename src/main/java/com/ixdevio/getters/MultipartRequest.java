/*
 * Uploads a multipart form made of a JSON string part and, when a file was given, an image part;
 * StringRequest delivers the reply as a String. The body is assembled lazily: the first getBody
 * call builds the entity, possibly scaling a wide JPEG into a new file, and later calls only
 * serialize it again. getHeaders adds a fixed User-Agent and an Accept value that defaults to the
 * node type and can be changed with setAcceptHeader before the request is sent.
 */
package com.ixdevio.getters;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.webkit.MimeTypeMap;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.ixdevio.activity.bases.ActivityBasedIxdevioActivity;
import com.ixdevio.applications.BaseApplication;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;

public class MultipartRequest extends StringRequest {

	/**
	 * Created at construction with its own boundary, so getBodyContentType can report the
	 * multipart content type before any part is added.
	 */
	private MultipartEntity entity = new MultipartEntity();
	private boolean entityBuilt = false;

	public static final String FILE_PART_NAME = "thumbnail";
	private static final String STRING_PART_NAME = "json";

	private final String mStringPart;

	private final Response.Listener<String> mListener;
	private final File originalFile;

	public MultipartRequest(int method, String url,
			Response.ErrorListener errorListener,
			Response.Listener<String> listener, File file, String stringPart) {

		super(method, url, listener, errorListener);

		mListener = listener;
		originalFile = file;
		mStringPart = stringPart;
	}
	/**
	 * Parts accumulate in the single entity field, so this runs once per request; a resent body
	 * reuses them.
	 */
	private void buildMultipartEntity() {

		try {
			entity.addPart(STRING_PART_NAME, new StringBody(mStringPart,
					"application/json", Charset.forName("UTF-8")));
		} catch (UnsupportedEncodingException e) {

			VolleyLog.e("UnsupportedEncodingException");
		}

		if (originalFile != null) {
            // The file actually sent may be a scaled copy, so its MIME type is taken from its own
            // name, not from the original's.
            File uploadFile = makeBannerFile();
			String name = uploadFile.getName();
			String mimeType = MimeTypeMap
					.getSingleton()
					.getMimeTypeFromExtension(
							MimeTypeMap.getFileExtensionFromUrl(name.substring(name
									.lastIndexOf("."))));
			entity.addPart(FILE_PART_NAME, new FileBody(uploadFile,
					mimeType));
		}

	}


    private File bannerFile = null;
    // JPEGs wider than 2048px are scaled down before upload
    private File makeBannerFile(){
        String name = originalFile.getName().toLowerCase(Locale.US);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name.substring(name.lastIndexOf("."))));
        // Only JPEGs are checked; other types, and JPEGs up to 2048 pixels wide, are sent
        // unchanged.
        if(mimeType.equals("image/jpeg") ) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Bounds-only decoding fills outWidth without allocating the pixels.
            options.inJustDecodeBounds = true;
            BitmapFactoryInstrumentation.decodeFile(originalFile.getAbsolutePath(), options);
            if (options.outWidth > 2048){
                Bitmap tempfullbit = null;
                try {
                    // Picasso's get is synchronous, which works here because Volley calls getBody
                    // on its network thread. centerInside fits the image within 2048 by 10000 and
                    // keeps the aspect ratio, so 4096x3072 becomes 2048x1536. If loading fails,
                    // the IOException is dropped and the original file is sent.
                    tempfullbit =  Picasso.with(BaseApplication.getContext()).load(originalFile).resize(2048, 10000).centerInside().get();
                    bannerFile = ActivityBasedIxdevioActivity.getThumbJPGFile(tempfullbit);
                    return bannerFile;
                } catch (IOException e) {}
                finally {
                    // The bitmap is recycled once getThumbJPGFile has used it, and also when
                    // loading failed partway.
                    if(tempfullbit!=null) tempfullbit.recycle();
                }
            }

        }
        return originalFile;
    }

	@Override
	public String getBodyContentType() {

		return entity.getContentType().getValue();
	}

	@Override
	public byte[] getBody() throws AuthFailureError {

		if (!entityBuilt) {
			buildMultipartEntity();
			entityBuilt = true;
		}

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			entity.writeTo(bos);
		} catch (IOException e) {

			VolleyLog.e("IOException writing to ByteArrayOutputStream");
		}
		return bos.toByteArray();

	}


	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		// The superclass may return an immutable empty map, so the headers are copied into a new
		// HashMap before the two entries are set, replacing any User-Agent or Accept already
		// there.
		Map<String, String> headers = super.getHeaders();

		if (headers == null) {

			headers = new HashMap<String, String>();

		} else {

			headers = new HashMap<String, String>(headers);
		}

		headers.put("User-Agent", "**** Volley ****");
		headers.put("Accept", acceptHeader);

		return headers;

	}

	@Override
	protected Response<String> parseNetworkResponse(
			NetworkResponse response) {

		return super.parseNetworkResponse(response);
	}
    private String acceptHeader = "application/vnd.ixdevio-node+json;v=1";
	public void setAcceptHeader(String value) {
        acceptHeader = value;
	}
}
