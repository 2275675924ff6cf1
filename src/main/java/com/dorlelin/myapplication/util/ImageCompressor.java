/*
 * Shrinks images in two independent ways. calculateInSampleSize picks a power-of-two decode factor
 * from the source bounds held in a BitmapFactory.Options. saveCompressedImage runs a Compressor
 * with a maximum width of 1024 over a source file, then writes the resulting bitmap as a JPEG into
 * the app's external Downloads directory. The two methods do not call each other.
 */
package com.dorlelin.myapplication.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import id.zelory.compressor.Compressor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

public class ImageCompressor {
    //压缩图片大小
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // Only an image larger than the request in at least one dimension is subsampled; otherwise
        // the factor stays 1.
        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // The factor doubles while both halved sides still meet the request, so the decoded
            // sides stay at least the requested size. For example, 4000x3000 with a 1000x1000
            // request has halves 2000x1500; at factor 2, 1500/2=750 is below 1000, so the loop
            // stops and returns 2.
            while ((halfHeight / inSampleSize) >= reqHeight
                    && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    // 将图片压缩，并保存到文件中
    public static File saveCompressedImage(Context c, String imagePath) throws IOException {
        Random rand = new Random();
        // The name is the current second plus a random int, added as a long, with a .jpg suffix.
        // Because the random part may be negative, names such as -12345.jpg are possible.
        File destinationFile = new File(c.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), (System.currentTimeMillis()/1000+rand.nextInt())+".jpg");

        Compressor compressor = new Compressor(c);
        compressor.setMaxWidth(1024);
        compressor.setQuality(90);
        compressor.setCompressFormat(Bitmap.CompressFormat.JPEG);
        compressor.setDestinationDirectoryPath(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES
        ).getAbsolutePath());
        Bitmap compressedBitmap = compressor.compressToBitmap(new File(imagePath));
        // Closed before returning, so the file is complete when it is handed back.
        try (FileOutputStream fos = new FileOutputStream(destinationFile)) {
            // This encode produces the file's bytes, so the saved size comes from this quality-100
            // pass and not from the Compressor's quality setting.
            compressedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
        }
        return destinationFile;
    }
}
