/*
 * Builds an UploadManager whose resumable uploads record their progress in files under the app's
 * external Downloads directory. The key generator names each record from the upload key plus the
 * source file's reversed absolute path, so the same key and file always map to the same record.
 */
package com.dorlelin.myapplication.util;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.KeyGenerator;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.persistent.FileRecorder;

import java.io.File;
import java.io.IOException;

public class UploadManagerFactory {
    public static final String TAG = UploadManagerFactory.class.getSimpleName();
    
    public static UploadManager createUploadManager(final Context context) throws IOException {

        //设置临时文件的保存路径，断点续传时需要它
        String temp = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath(); 
                
        Log.d(TAG, "createUploadManager "+
                "临时文件创建在:"+temp);
        FileRecorder fileRecorder = new FileRecorder(temp);
        // For example, key a.jpg with file /x/y.jpg gives the record name a.jpg_._gpj.y/x/.
        KeyGenerator keyGen = new KeyGenerator() {
            @Override
            public String gen(String key, File file) {
                // 这里修改临时文件名
                return key + "_._" + new StringBuffer(file.getAbsolutePath()).reverse();
            }
        };

        Configuration.Builder builder = new Configuration.Builder();
        // The recorder and key generator must be attached before build(), because the manager
        // reads only the built Configuration.
        builder.recorder(fileRecorder, keyGen);
        Configuration config = builder.build();

        return new UploadManager(config);
    }
}
