// Stand-in: AOSP photoviewer's PhotoView (com.android.ex.photo.views), which is not published on
// Maven. PreViewPhotoView only binds a bitmap to it; zoom and pan transforms are not done here.
package com.belrino.moplusapp.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

public class PhotoView extends ImageView {

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
    }

    public void enableImageTransforms(boolean enable) {
    }

    public void bindPhoto(Bitmap bitmap) {
        setImageBitmap(bitmap);
    }
}
