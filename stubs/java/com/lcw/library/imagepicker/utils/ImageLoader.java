// Stand-in for the image picker's loader interface (see ImagePicker): the app hands one in to
// draw each thumbnail.
package com.lcw.library.imagepicker.utils;

import android.widget.ImageView;

public interface ImageLoader {
    void loadImage(ImageView imageView, String imagePath);
}
