/*
 * Shows a picture thumbnail next to a prompt and lets the user pick, remove or replace that
 * picture. The outer view inflates its children and passes almost every call to one nested
 * BannerPicker, which owns the state. A click starts a PictureGetter. The hosting activity must
 * pass its activity results back through handleResult, which stores the chosen file path and
 * redraws. When deciding what to draw, BannerPicker prefers a local file path, then a remote URL,
 * then a default drawable resource, and it loads all three through Picasso.
 */
package com.ixdevio.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.Base64;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.ixdevio.applications.BaseApplication;
import com.ixdevio.mediagetters.ChooseMediaDialogListener;
import com.ixdevio.mediagetters.MediaGetter;
import com.ixdevio.mediagetters.MediaNugget;
import com.ixdevio.mediagetters.MediaType;
import com.ixdevio.model.ImagePathStore;
import com.ixdevio.model.node.Node;
import com.ixdevio.ixdevio.lib.AlertDialogFragment;
import com.ixdevio.ixdevio.lib.R;
import com.ixdevio.stuff_from_passport_lib.util.DiskLruCache;
import com.ixdevio.util.MyMixPanel;
import com.ixdevio.util.PictureGetter;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Transformation;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class ThumbPickerView extends LinearLayout {
    private ImageView thumbView;
    private TextView thumbPrompt;

    private BannerPicker bannerPicker  = null;



    /**
     * Request code that marks results of the crop intent started by makeThumb; handleResult checks
     * it first, so results carrying it never reach the PictureGetter.
     */
    private static int CROP_PHOTO_REQUEST = 7;

    /**
     * File name and cache subdirectory that getImagePath joins, so makeThumb writes the crop
     * output to the same file that retrieveThumb later reads.
     */
    private static String THUMB_NAME = "profile_pict_thumb.png";
    private static String PROFILE_PICTS_DIR_NAME = "profile_picts";



    public ThumbPickerView(Context context) {
        this(context, null);
    }

    public ThumbPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setOrientation(HORIZONTAL);
        // The click is passed to bannerPicker, and the hosting context is cast to
        // ChooseMediaDialogListener, so the view must live in a context that implements that
        // interface or the click throws ClassCastException.
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                bannerPicker.handleClick(v, (ChooseMediaDialogListener) getContext());
            }
        });

        LayoutInflater inflater =
                (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching to this view makes the layout's children direct children here, so the casts
        // below depend on the ImageView being first and the TextView second in that layout.
        inflater.inflate(R.layout.view_thumb_picker, this, true);

        thumbView = (ImageView) this.getChildAt(0);
        thumbPrompt = (TextView) this.getChildAt(1);
        // Created only after thumbView is found, because BannerPicker takes its Context from the
        // ImageView it draws into.
        bannerPicker = new BannerPicker(thumbView);
    }

    public void setThumbPrompt(String theMessage){
        thumbPrompt.setText(theMessage);
    }

    /**
     * Returns null when no local file has been picked or set, even if a remote thumbnail URL is
     * showing.
     */
    public File getThumb(){
        return bannerPicker.getBannerFile();
    }


    /**
     * Meant to be called from the activity's result callback; the context is cast to Activity so
     * that error dialogs can use its fragment manager.
     */
    public boolean handleResult(int requestCode, int resultCode, Intent data){
        return bannerPicker.handleResult((Activity) getContext(), requestCode, resultCode, data);
    }

    public void setDefaultThumb(int theDefaultImage){
        bannerPicker.setDefaultThumb(theDefaultImage);
    }

    public void setNodeType(int nodeType){
        bannerPicker.setNodeType(nodeType);
    }

    public void setThumbUrl(String thumbUrl) {
        bannerPicker.setThumbUrl(thumbUrl);
    }

    public void setThumbPath(String path) {
        bannerPicker.setThumbPath(path);
    }

    public void displayRemoveOption(boolean displayRemoveOption){
        bannerPicker.displayRemoveOption(displayRemoveOption);
    }

    public String getThumbPath() {
        return bannerPicker.getThumbPath();
    }

    public boolean thumbHasBeenDeleted(){
        return bannerPicker.thumbHasBeenDeleted();
    }




    /**
     * Works only after a click has created the picker's PictureGetter, because the call goes
     * straight to that getter.
     */
    public void handleTypeClicked(int which) {
        bannerPicker.handleTypeClicked((Activity) getContext(), which);
    }
















    /**
     * Callback that PictureGetter invokes when the user chooses to remove the picture;
     * BannerPicker implements it and registers itself on every click.
     */
    public interface RemovePhotoListener {
        public void rOnRemovePhoto();
    }



    /**
     * Holds the picture state for a single ImageView, namely a picked file path, a remote URL, a
     * default resource and a deletion flag. It redraws that view whenever one of these changes.
     */
    public static class BannerPicker implements RemovePhotoListener{


        /**
         * Values for setPhotoType; they only choose which analytics event name is queued after a
         * change or removal.
         */
        public final static String USER_PHOTO = "user_photo";
        public final static String NODE_PHOTO = "node_photo";
        public final static String POD_PHOTO = "pod_photo";
        String photoType;

        //CONSTANTS
        private final ImageView bannerView;

        //Data flow
        Context context;

        private TextView hintText = null;
        private PictureGetter mediaGetter = null;
        private int defaultThumb = -1;
        private int nodeType = -1;

        /**
         * These start empty rather than null, because displayThumb and handleClick call isEmpty on
         * them; passing null to setThumbUrl or setThumbPath would throw NullPointerException
         * during the redraw.
         */
        private String thumbUrl = "";
        private String thumbPath = "";


        /**
         * Optional Picasso transformation; displayThumb applies it only to local file loads, not
         * to URL or default images.
         */
        Transformation pathTransformation = null;

        boolean displayRemoveOption = false;
        /**
         * Set by rOnRemovePhoto and cleared again when a new picture arrives through handleResult.
         */
        boolean thumbHasBeenDeleted = false;
        boolean cropToFillImageView = false;


        Bitmap thumbBitmap = null;


        public BannerPicker(ImageView bannerDisplay){
            bannerView = bannerDisplay;
            context = bannerView.getContext();
        }

        public void setPhotoType(String photoType){
            this.photoType = photoType;
        }

        public File getBannerFile(){
            // A path such as "/x/a.png" gives a File for that path; the empty string gives null.
            return !thumbPath.isEmpty()?new File(thumbPath):null;
        }

        public boolean userChangedBanner(){
            return !thumbPath.isEmpty();
        }

        /**
         * Reads the picked file into a buffer the size of the file and returns it Base64-encoded
         * with the DEFAULT flag, which wraps lines. It returns null on any I/O failure.
         */
        public String getEncodedBannerString() {
            if(userChangedBanner()) {

                File bannerFile = getBannerFile();
                // File length is narrowed to int to size the buffer.
                int size = (int) bannerFile.length();
                byte[] bytes = new byte[size];
                InputStream fs = null;
                try {
                    fs = new FileInputStream(bannerFile);
                    if (fs.read(bytes) != -1) {
                        return Base64.encodeToString(bytes, Base64.DEFAULT);
                    } else {
                        throw new IOException("EOF reached while trying to read the whole file");
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    return null;
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                } finally {
                    // The stream is closed on every path, and any failure while closing is
                    // swallowed.
                    if (fs != null) try {
                        fs.close();
                    } catch (IOException ignored) {
                    }
                }
            }
            else
            {
                // Callers must check userChangedBanner first; with an empty path this method
                // throws instead of returning.
                throw new IllegalAccessError("Be sure to call userChangedBanner");
            }
        }

        public void displayRemoveOption(boolean displayRemoveOption) {
            this.displayRemoveOption = displayRemoveOption;
        }

        public void cropToFillImageView(boolean cropToFillImageView) {
            this.cropToFillImageView = cropToFillImageView;
        }


        public void setHintTextView(TextView theHintText) {
            hintText = theHintText;
        }




        public void handleClick(View v, ChooseMediaDialogListener theMediaPaneOwner){
            // The remove entry is offered only when the option is enabled and some picture is set.
            // For example, with the option on, thumbPath "" and a non-empty thumbUrl, the value is
            // true; with the option off it is always false.
            boolean shouldShowRemove = !displayRemoveOption ? false :
                   thumbPath.isEmpty() && thumbUrl.isEmpty() ? false : true;

            // A new getter is made on every click and replaces any pending one; this picker
            // re-registers itself as its remove listener.
            mediaGetter = new PictureGetter();
            if(displayRemoveOption){
                mediaGetter.displayRemoveOption(shouldShowRemove);
            }
            mediaGetter.setRemovePhotoListener(this);
            mediaGetter.execute(theMediaPaneOwner);
        }



        @Override
        public void rOnRemovePhoto() {
            // Both sources are cleared so that displayThumb falls through to the default image and
            // resets the hint colours; the deletion flag is set after the redraw.
            thumbPath = "";
            thumbUrl = "";
            displayThumb();
            thumbHasBeenDeleted = true;
            // Without setPhotoType no event is queued.
            if(BannerPicker.NODE_PHOTO.equals(photoType)){
                MyMixPanel.newEvent("Remove Node Image").setLocation("Node Settings").queue(context);
          	}
            else if(BannerPicker.POD_PHOTO.equals(photoType)){
                MyMixPanel.newEvent("Remove Pod Image").setLocation("Node Settings").queue(context);
          	}
        }

        public boolean handleResult(Activity activity, int requestCode, int resultCode, Intent data){
            // A crop result is acted on only when it succeeds. Any other request code is handled
            // only while a getter from handleClick is pending.
            if(requestCode == CROP_PHOTO_REQUEST){
                if (resultCode == activity.RESULT_OK)
                    retrieveThumb(activity);
            }

            else if(mediaGetter!=null){
                List<MediaNugget> mediaNuggets;
                try {
                    // Only the first returned item is used, and its absolute path becomes the new
                    // local thumbnail.
                    if(!(mediaNuggets = mediaGetter.handleResults(requestCode, resultCode, data)).isEmpty()){
                        thumbPath = mediaNuggets.get(0).getFile().getAbsolutePath();
                        thumbHasBeenDeleted = false;
                        displayThumb();
                        if(BannerPicker.USER_PHOTO.equals(photoType)){
                            MyMixPanel.newEvent("Change User Avatar").setLocation("User Settings").queue(context);
                        }
                        else if(BannerPicker.NODE_PHOTO.equals(photoType)){
                            MyMixPanel.newEvent("Change Node Image").setLocation("Node Settings").queue(context);
                        }
                        else if(BannerPicker.POD_PHOTO.equals(photoType)){
                            MyMixPanel.newEvent("Change Pod Image").setLocation("Node Settings").queue(context);
                        }
                    }
                }catch (MediaGetter.IncompatibleTypeException e) {
                    // The error text comes from the media type that ImagePathStore reports, with a
                    // generic message when that type is null.
                    MediaType t = ImagePathStore.getInstance().getMediaType();
                    String message = t!=null?t.getShortError():"Unknown file type";
                    AlertDialogFragment frag = AlertDialogFragment.newInstance(message, -1);
                    frag.show(activity.getFragmentManager(), "error");
                }

                // The getter is dropped after success, empty results or an error alike, so later
                // results are ignored until the next click, and handleTypeClicked then has no
                // getter to call.
                mediaGetter = null;
            }
            // Returns false on every path.
            return false;

        }




        public void setTransformation(Transformation transformation){
            pathTransformation = transformation;
        }

        /**
         * This setter, like the URL and path setters, redraws at once. setNodeType does not
         * redraw, so a new node type shows only at the next redraw.
         */
        public void setDefaultThumb(int theDefaultThumb) {
            defaultThumb = theDefaultThumb;
            displayThumb();
        }

        public void setNodeType(int theNodeType) {
             nodeType = theNodeType;
        }

        public void setThumbUrl(String thumbUrl) {
            this.thumbUrl= thumbUrl;
            displayThumb();
        }

        public String getThumbUrl(){
            return thumbUrl;
        }

        public void setThumbPath(String path) {
            thumbPath= path;
            displayThumb();
        }

        public String getThumbPath(){
            return thumbPath;
        }

        public boolean thumbHasBeenDeleted(){
            return thumbHasBeenDeleted;
        }

        public void setThumbHasBeenDeleted(boolean bool) {
            thumbHasBeenDeleted = bool;
        }


        public void handleTypeClicked(Activity a, int which) {
            // Requires the getter created by handleClick and not yet cleared by handleResult.
            mediaGetter.handleImageTypeDialog(a, which);
        }




        /**
         * With a picture set, the hint becomes white text on black at alpha 96 out of 255 so it
         * stays readable over the image. Without one, it becomes dark text on a transparent
         * background.
         */
        private void updateHintText(){
            if(hintText!=null) {
                if(!thumbPath.isEmpty() || !thumbUrl.isEmpty()) {
                    hintText.setTextColor(hintText.getResources().getColor(R.color.white));
                    hintText.setBackgroundColor(hintText.getResources().getColor(R.color.black));
                    hintText.getBackground().setAlpha(96);
                }
                else{
                    hintText.setTextColor(Color.parseColor("#292929"));
                    hintText.setBackgroundColor(hintText.getResources().getColor(R.color.transparent));
                }
            }
        }










        /**
         * Draw order is: the local file if thumbPath is set, otherwise thumbUrl, otherwise the
         * default resource. The hint is restyled at the end in every case.
         */
        private void displayThumb(){

            // Padding is reset first because the default-image branch may have added padding
            // during an earlier call.
            bannerView.setPadding(0,0,0,0);
            if(!thumbPath.isEmpty()) {

                bannerView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // The "file:" prefix turns the stored absolute path into a URI that Picasso can
                // load; the default resource is shown if decoding fails.
                RequestCreator request = Picasso.with(BaseApplication.getContext())
                                          .load("file:" + thumbPath)
                                          .error(defaultThumb);
                if(pathTransformation != null)
                    request.transform(pathTransformation);


                // fit() waits until the view has been measured and then sizes the image to it, and
                // centerCrop fills it.
                request.fit().centerCrop()
                        .into(bannerView);
            }
            else if(!thumbUrl.isEmpty()) {
                bannerView.setScaleType(ImageView.ScaleType.CENTER_CROP);

                Picasso.with(BaseApplication.getContext()).load(thumbUrl)
                        .placeholder(defaultThumb)
                        .centerCrop()
                        .fit()
                        .error(defaultThumb)
                        .into(bannerView);
            }
            else{
                // Pods, or any picker told to crop, fill the view with the default image. Others
                // inset it by 20 dp on every side and scale it to fit inside.
                if(nodeType == Node.POD_TYPE  || cropToFillImageView) {
                    bannerView.setScaleType(ImageView.ScaleType.CENTER_CROP);

                }
                else{
                    // Converts 20 dp to pixels for the current screen; at a density of 2.0 this
                    // gives 40 px.
                    int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20.0f,
                            context.getResources().getDisplayMetrics());
                    bannerView.setPadding(padding, padding, padding, padding);
                    bannerView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                }
                Picasso.with(BaseApplication.getContext()).load(defaultThumb).centerCrop().fit().into(bannerView);
            }
            updateHintText();

        }








        /**
         * Builds a crop request for the nugget's file that asks for a square 225 by 225 PNG. The
         * output goes to the thumbnail file in the profile picture directory, and the crop result
         * comes back under CROP_PHOTO_REQUEST. It does nothing when the nugget has no file.
         */
        private void makeThumb(Activity activity, MediaNugget mediaNugget){


            if (mediaNugget.getFile() != null) {
                Intent cropIntent = new Intent("com.android.camera.action.CROP", null);
                cropIntent.setDataAndType(Uri.fromFile(mediaNugget.getFile()), "image/*");
                cropIntent.putExtra("aspectX", 1);
                cropIntent.putExtra("aspectY", 1);
                cropIntent.putExtra("outputX", 225);
                cropIntent.putExtra("outputY", 225);
                cropIntent.putExtra("return-data", false);
                // createOutputMediaFile makes the directory and an empty target file before the
                // crop app is launched.
                cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, getOutputMediaFileUri(THUMB_NAME));
                cropIntent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());
                activity.startActivityForResult(cropIntent, CROP_PHOTO_REQUEST);
            }

        }



        /**
         * Decodes the crop output from the fixed thumbnail path and shows it directly. It leaves
         * thumbPath and thumbUrl untouched, so the next displayThumb draws from those fields. A
         * missing file does nothing, and an undecodable file shows an alert.
         */
        private void retrieveThumb(Activity theCallingActivity){
            try {
                File imageFile = new File(getImagePath(ThumbPickerView.THUMB_NAME));
                FileInputStream fis;
                if(imageFile.exists()) {

                    fis = new FileInputStream(imageFile);
                    // The decoded bitmap is kept in thumbBitmap after being shown.
                    thumbBitmap = BitmapFactoryInstrumentation.decodeStream(fis);
                    fis.close();
                    if(thumbBitmap!=null)
                        bannerView.setImageBitmap(thumbBitmap);
                    else{
                        AlertDialogFragment frag = AlertDialogFragment.newInstance(R.string.unsupported_photo_app, -1);
                        frag.show(theCallingActivity.getFragmentManager(), "not going to use");
                    }
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }


        }

        private Uri getOutputMediaFileUri(String imageName){
            return Uri.fromFile(createOutputMediaFile(imageName));
        }

        /**
         * Ensures the parent directory exists and creates the file if it is absent. Failure to
         * create the file is only logged, and the File is still returned.
         */
        private File createOutputMediaFile(String imageName){

            File imageDir,  mediaImage = new File(getImagePath(imageName));

            imageDir = mediaImage.getParentFile();

            // Null when the directory is missing and cannot be created
            if (! imageDir.exists() && ! imageDir.mkdirs()){
                mediaImage = null;
            }
            else if (!mediaImage.exists()){
                try {mediaImage.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return mediaImage;
        }




        /**
         * Joins the directory that DiskLruCache.getDiskCacheDir gives for "profile_picts" with the
         * image name, for example ending in "profile_picts/profile_pict_thumb.png".
         */
        private String getImagePath(String theImageName){
            File profilePictDir = DiskLruCache.getDiskCacheDir(BaseApplication.getContext(), PROFILE_PICTS_DIR_NAME);
            return profilePictDir.getAbsolutePath() + 
                    File.separator +
                    theImageName;
        }

    }
}
