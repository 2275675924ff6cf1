/*
 * Reports a file's size in whole megabytes, rounded down, or 0 if the lookup throws.
 */
package com.dorlelin.myapplication.util;

import java.io.File;

public class FileSizes {
    // 将文件大小读成 mb
    public static final long fileSizeMb (String url) {
        try {
            File file = new File(url);
            // Two integer divisions are applied, so 3,145,727 bytes becomes 3071 KB and then 2 MB.
            return file.length()/1024/1024;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0l;
    }
}
