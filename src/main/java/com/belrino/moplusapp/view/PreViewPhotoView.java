/*
 * Shows one image full-screen, either a local file Uri with a Send action or the image of a chat
 * message with a save action for incoming messages. displayFilePhoto and displayMessagePhoto each
 * set one mode field (fileUri or msg) and clear the other, then call update. update picks between
 * showing a thumbnail and a full decode. Full decodes run on a new thread, and the result is
 * posted back through the Handler to be bound into the PhotoView. The decoded image is kept in
 * bitmap, which this view recycles when it is replaced or when hidePhotoView hides the overlay.
 */
package com.belrino.moplusapp.view;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tormerio.sync.Logger;
import com.belrino.moplusapp.R;
import com.belrino.tiger.api.IMessage;
import com.belrino.tiger.api.IMessage.MessageState;
import com.belrino.tiger.api.IMessageImageContent;
import com.belrino.tiger.utils.Utils;

import java.io.File;
import java.io.IOException;

public class PreViewPhotoView extends RelativeLayout {

    PhotoView photoView;

    Context context;

    ProgressBar progressBar;

    Handler handler;

    private View backView;
    private TextView sendOrSaveView;

    /**
     * The image this view owns and will recycle. A thumbnail bound by update or fillMessagePhoto
     * is only stored here if it ends up as the final fallback.
     */
    Bitmap bitmap = null;
    Uri fileUri = null;

    OnSendClickListener listener;
    IMessage msg;
    /**
     * Becomes true only after fillFilePhoto binds a non-null decode. Until then, Send clicks in
     * file mode do nothing.
     */
    boolean isReadySend;

    /**
     * Inflation must come before findView, which looks up children of the inflated layout. The
     * Handler binds to the Looper of the constructing thread, so posted decode results run there.
     */
    public PreViewPhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.preview_photo, this);
        findView();
        handler = new Handler();
    }

    private void findView() {
        photoView = (PhotoView) findViewById(R.id.preview_photoview);
        photoView.enableImageTransforms(true);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        sendOrSaveView = (TextView) findViewById(R.id.tv_action);
        sendOrSaveView.setEnabled(true);
        backView = findViewById(R.id.preview_back_view);
        backView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hidePhotoView();
            }
        });

        sendOrSaveView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A non-null fileUri means file mode, so the click sends and closes. Otherwise the
                // click saves the bitmap currently held, but only when the message has a photo
                // file path.
                if (fileUri != null) {
                    if (isReadySend) {
                        listener.onSendClick(fileUri);
                        hidePhotoView();
                    }
                } else {
                    String filePath = ((IMessageImageContent)msg.getContent()).getPhotoFilePath();
                    if (!TextUtils.isEmpty(filePath)) {
                        saveImage(bitmap);
                    }
                }
            }
        });
    }
	public void displayFilePhoto(Uri imageUri, OnSendClickListener listener) {
		Logger.debug("displayFilePhoto(), msg = " + msg + ", listener = " + listener);
		// Reset so the previous image's ready state cannot let a Send through before the new
		// decode lands.
		isReadySend = false;
        this.setVisibility(View.VISIBLE);
        sendOrSaveView.setEnabled(true);
        this.listener = listener;
        this.fileUri = imageUri;
        // With msg cleared, update takes the file branch and getCurrentShowMesssageId reports -1.
        this.msg = null;
        update();
    }

	public void displayMessagePhoto(IMessage msg, OnSendClickListener listener) {
		Logger.debug("displayMessagePhoto(), msg = " + msg + ", listener = " + listener);
        this.setVisibility(View.VISIBLE);
        sendOrSaveView.setEnabled(true);
        this.listener = listener;
        this.msg = msg;
        // With fileUri cleared, update takes the message branch and the action button saves
        // instead of sending.
        this.fileUri = null;
        update();
    }

    /**
     * Returns -1 when no message is shown, either in file mode or before any message was
     * displayed.
     */
    public long getCurrentShowMesssageId(){
    	if(msg==null) return(-1);
    	else return(msg.getId());
    }
    
    public void hidePhotoView() {
        // The visibility guard makes repeated calls harmless. The PhotoView is unbound before the
        // recycle so it is not left holding the recycled bitmap.
        if (PreViewPhotoView.this.getVisibility() == View.VISIBLE) {
            PreViewPhotoView.this.setVisibility(View.GONE);
            photoView.bindPhoto(null);
            if (bitmap != null && !bitmap.isRecycled())
                bitmap.recycle();
            bitmap = null;
            System.gc();
        }
    }

    private void fillFilePhoto() {
        if (progressBar.getVisibility() != View.VISIBLE)
            progressBar.setVisibility(View.VISIBLE);
        // Snapshot used after the decode to detect that a newer request or a hide happened
        // meanwhile.
        final Uri requestUri = fileUri;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap newBitmap = getBitmap(requestUri);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // This is a reference comparison. If displayFilePhoto was called again
                        // with another Uri object, or the view was hidden, the late result is
                        // recycled and dropped instead of bound.
                        if (requestUri != fileUri || PreViewPhotoView.this.getVisibility() != View.VISIBLE) {
                            if (newBitmap != null)
                                newBitmap.recycle();
                            return;
                        }
                        if (bitmap != null && !bitmap.isRecycled())
                            bitmap.recycle();
                        if (progressBar.getVisibility() == View.VISIBLE)
                            progressBar.setVisibility(View.INVISIBLE);
                        // A failed decode is reported as a deleted picture, and Send stays
                        // disabled.
                        if (newBitmap == null) {
                        	isReadySend = false;
                            photoView.bindPhoto(null);
                            bitmap = null;
                            Toast.makeText(context, R.string.picture_is_deleted, Toast.LENGTH_LONG).show();
                        } else {
                            photoView.bindPhoto(newBitmap);
                            bitmap = newBitmap;
                            isReadySend = true;
                        }
                    }
                });
            }
        }).start();
    }

    private void fillMessagePhoto() {
    	Logger.debug("fillMessagePhoto()");
        if (progressBar.getVisibility() != View.VISIBLE)
            progressBar.setVisibility(View.VISIBLE);
        final IMessageImageContent content = (IMessageImageContent)msg.getContent();
        // The thumbnail is decoded on the calling thread and shown at once as a placeholder while
        // the full image loads.
        final Bitmap thumbnailBitmap = getThumbnail();
        if (thumbnailBitmap != null) {
        	Logger.debug("PreViewPhotoView", "fillMessagePhoto(), bind thumbnail"); 
            photoView.bindPhoto(thumbnailBitmap);
        }
        String photoFilePath = content.getPhotoFilePath();
        if (!TextUtils.isEmpty(photoFilePath)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Fallback order: original Uri, then the photo file path, then the thumbnail,
                    // then the bundled image_receive drawable. A bitmap is therefore always
                    // posted.
                    Uri uri = content.getOriginFilePath();
                    Bitmap newBitmap = null;
                    if (uri != null && !TextUtils.isEmpty(uri.getPath()))
                        newBitmap = getBitmap(content.getOriginFilePath());
                    if (newBitmap == null)
                        newBitmap = getBitmap(Uri.fromFile(new File(content.getPhotoFilePath())));
                    if (newBitmap == null) {
                        if (thumbnailBitmap != null)
                            newBitmap = thumbnailBitmap;
                        else {
                            newBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.image_receive);
                        }
                    }
                    final Bitmap finalBitmap = newBitmap;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            photoView.bindPhoto(finalBitmap);
                            if (progressBar.getVisibility() == VISIBLE)
                                progressBar.setVisibility(View.INVISIBLE);
                            // The old bitmap is recycled only after the new one is bound. When the
                            // fallback is the thumbnail, that thumbnail becomes the owned bitmap.
                            if (bitmap != null && !bitmap.isRecycled())
                                bitmap.recycle();
                            bitmap = finalBitmap;
                        }
                    });
                }
            }).start();
        } else if (progressBar.getVisibility() == View.VISIBLE) {
            progressBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Returns null when Utils cannot read the source dimensions. The target size is the
     * PhotoView's laid-out size, or the display size while it still reports 0. For example, before
     * the first layout on a 1080x1920 display, the decode targets 1080x1920.
     */
    final Bitmap getBitmap(Uri uri) {
        Bitmap newBitmap;
        int[] widthAndHeight = Utils.getBitmapFileWidthAndLength(context, uri);
        if (widthAndHeight == null) {
            newBitmap = null;
        } else {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            int screenWidth = photoView.getWidth() > 0 ? photoView.getWidth() : dm.widthPixels;
            int screenHeight = photoView.getHeight() > 0 ? photoView.getHeight() : dm.heightPixels;
            newBitmap = Utils.getBitmap(context, uri, widthAndHeight[0], widthAndHeight[1], screenWidth, screenHeight);
        }
        return newBitmap;
    }

    /**
     * Decodes the thumbnail file, sizing it from the original image's dimensions when those can be
     * read. A file-scheme original that exists on disk is measured and corrected for EXIF
     * rotation. An original with any other scheme is measured directly. If neither gives
     * dimensions, including a file-scheme original missing from disk, the message-reported photo
     * width and height are used. Returns null when there is no thumbnail path.
     */
    private Bitmap getThumbnail() {
        int[] widthAndHeight = null;
        IMessageImageContent content = (IMessageImageContent)msg.getContent();
        Bitmap newBitmap = null;
        String thumbnailFilePath = content.getThumbnailFilePath();
        if (TextUtils.isEmpty(thumbnailFilePath)){
            return null;
        }
        Uri originFileUri = content.getOriginFilePath();
        if (originFileUri != null) {
            if ("file".equals(originFileUri.getScheme()) && new File(originFileUri.getPath()).exists()) {
                widthAndHeight = Utils.getBitmapFileWidthAndLength(context, originFileUri);
                try {
                    ExifInterface exifInterface = new ExifInterface(originFileUri.getPath());
                    int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                            ExifInterface.ORIENTATION_UNDEFINED);
                    // Rotations of 90 or 270 swap the axes. For example, a stored 4000x3000 image
                    // tagged ROTATE_90 becomes 3000x4000.
                    if ((orientation == ExifInterface.ORIENTATION_ROTATE_90
                            || orientation == ExifInterface.ORIENTATION_ROTATE_270)
                            && null != widthAndHeight) {
                        int temp = widthAndHeight[0];
                        widthAndHeight[0] = widthAndHeight[1];
                        widthAndHeight[1] = temp;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else if (!"file".equals(originFileUri.getScheme())) {
                widthAndHeight = Utils.getBitmapFileWidthAndLength(context, originFileUri);
            }
        }
        if (null == widthAndHeight) {
            widthAndHeight = new int[]{content.getPhotoWidth(), content.getPhotoHeight()};
        }
        Logger.verbose("widthAndHeight = , width = " + widthAndHeight[0] + ", height = " + widthAndHeight[1]);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int screenWidth = photoView.getWidth() > 0 ? photoView.getWidth() : dm.widthPixels;
        int screenHeight = photoView.getHeight() > 0 ? photoView.getHeight() : dm.heightPixels;
        final Uri uri = Uri.fromFile(new File(content.getThumbnailFilePath()));
        newBitmap = Utils.getBitmap(context, uri, widthAndHeight[0], widthAndHeight[1], screenWidth, screenHeight);
        return newBitmap;
    }

    /**
     * Inserts the bitmap into MediaStore with the current time in milliseconds as its title. The
     * _data column of the new row is then read to get a filesystem path. Returns null and shows a
     * toast when storage is not mounted or no path comes back. On success the button is disabled,
     * which blocks repeated saves of the same preview.
     */
    public String saveImage(Bitmap sourceBitmap) {
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Toast.makeText(context.getApplicationContext(), R.string.no_sdcard, Toast.LENGTH_SHORT).show();
            return null;
        } else {
            String uriStr = MediaStore.Images.Media.insertImage(context.getContentResolver(),
                    sourceBitmap, String.valueOf(System.currentTimeMillis()), "photoapp");
            // A null result from insertImage skips the query, which leads to the save_error path.
            Cursor cursor = uriStr == null ? null : context.getContentResolver().query(Uri.parse(uriStr), new String[]{"_data"}, null, null, null);
            String newPath = null;
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    newPath = cursor.getString(cursor.getColumnIndex("_data"));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            if (newPath == null) {
                Toast.makeText(context.getApplicationContext(), R.string.save_error, Toast.LENGTH_SHORT).show();
                return null;
            } else {
                Logger.debug("savePhoto(),Uri= " + uriStr + ", newPath = " + newPath);
                String result = context.getString(R.string.picture_image_path, newPath);
                Toast.makeText(context.getApplicationContext(), result, Toast.LENGTH_LONG).show();
                sendOrSaveView.setEnabled(false);
                return newPath;
            }
        }
    }

    /**
     * Outgoing messages hide the action button and load at once. Incoming messages show the save
     * button. While an incoming message is DOWNLOADING, only the spinner and a thumbnail are
     * shown, and a later update call is what loads the full image.
     */
    public void update() {
    	Logger.debug("update()");
    	if (msg != null) {
            if (msg.isOutgoing()) {
                sendOrSaveView.setVisibility(View.GONE);
                fillMessagePhoto();
            } else {
                sendOrSaveView.setVisibility(View.VISIBLE);
                sendOrSaveView.setText(R.string.backup_photo);
                if (MessageState.DOWNLOADING == msg.getMessageState()) {
                    if (progressBar.getVisibility() != View.VISIBLE) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                    // Only when no full image is held, so an already decoded image is not replaced
                    // by the thumbnail.
                    if (bitmap == null) {
                    	final Bitmap thumbnailBitmap = getThumbnail();
                        if (thumbnailBitmap == null) {
                        	Logger.debug("PreViewPhotoView", "fillMessagePhoto(), thumbnail bitmap is null"); 
                        } else {
                        	Logger.debug("PreViewPhotoView", "fillMessagePhoto(), bind thumbnail"); 
                        	photoView.bindPhoto(thumbnailBitmap);
                        }
                    }
                } else {
                    fillMessagePhoto();
                }
            }
        } else if (null != fileUri) {
            sendOrSaveView.setVisibility(View.VISIBLE);
            sendOrSaveView.setText(R.string.send);
            fillFilePhoto();
        }
    }

    /**
     * Receives the Uri that was shown when the user confirmed Send.
     */
    public interface OnSendClickListener {
        void onSendClick(Uri imageUri);
    }
}
