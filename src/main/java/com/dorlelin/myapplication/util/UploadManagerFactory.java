package com.dorlelin.myapplication.util;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;

public class UploadManagerFactory {
    public static final String TAG = "h";
    
    public static e.e.a.d.k_2 createUploadManager(final Context context) throws IOException {

        //设置临时文件的保存路径，断点续传时需要它
        String temp = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath(); 
                
        Log.d(TAG, "createUploadManager "+
                "临时文件创建在:"+temp);
        // Resume records are kept in the app's external downloads directory, so uploads can
        // continue from the same file.
        e.e.a.d.m.a fileRecorder = new e.e.a.d.m.a(temp);
        // Names each resume record as key, then "_._", then the reversed absolute path; for
        // example, key "a" and /x/y give "a_._y/x/".
        e.e.a.d.c_2 KeyGen = new e.e.a.d.c_2() {
            @Override
            public String a(String key, File file) {
                // 这里修改临时文件名
                String temp = key + "_._" + new StringBuffer(file.getAbsolutePath()).reverse();
                return temp;
            }
        };

        e.e.a.d.a.b_2 builder = new e.e.a.d.a.b_2();
        builder.n(fileRecorder, KeyGen);
        e.e.a.d.a config = builder.m();

        e.e.a.d.k_2 uploadManager = new e.e.a.d.k_2(config);

        return uploadManager;
    }
}
