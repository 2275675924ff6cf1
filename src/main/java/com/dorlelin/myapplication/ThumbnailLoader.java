/*
 * Shows each image-picker thumbnail by decoding the file twice: first only its size, so
 * ImageCompressor can choose a sample size for a 120x120 target, then the subsampled bitmap
 * itself, which goes into the view.
 */
package com.dorlelin.myapplication;

import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.dorlelin.myapplication.util.ImageCompressor;
import com.lcw.library.imagepicker.utils.ImageLoader;

/**
 * Draws the image picker's thumbnails, decoded subsampled to about 120x120.
 */
public class ThumbnailLoader implements ImageLoader {
    @Override
    public void loadImage(ImageView imageView, String imagePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);
        options.inSampleSize = ImageCompressor.calculateInSampleSize(options, 120, 120);
        // Must be cleared before the second decode, because with bounds-only decoding decodeFile
        // returns no bitmap and the view would be emptied.
        options.inJustDecodeBounds = false;
        imageView.setImageBitmap(BitmapFactory.decodeFile(imagePath, options));
    }
}
