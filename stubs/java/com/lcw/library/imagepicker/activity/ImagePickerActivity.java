// Stand-in for the image picker's screen (see ImagePicker): lists the images or videos on external
// storage, newest first, lets the user tick up to the max count and returns their paths.
package com.lcw.library.imagepicker.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lcw.library.imagepicker.ImagePicker;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class ImagePickerActivity extends Activity {
    private static final List<String> IMAGE_ENDINGS = Arrays.asList("jpg", "jpeg", "png", "gif", "webp", "bmp");
    private static final List<String> VIDEO_ENDINGS = Arrays.asList("mp4", "3gp", "mkv", "webm", "mov");

    private final List<String> files = new ArrayList<>();
    private final ArrayList<String> selected = new ArrayList<>();
    private ImagePicker config;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        config = ImagePicker.getInstance();
        // This stub finds media by walking external storage and matching file endings, whereas the
        // library's picker queries the MediaStore. Files without one of the listed endings never
        // appear.
        collect(Environment.getExternalStorageDirectory());
        files.sort((a, b) -> Long.compare(new File(b).lastModified(), new File(a).lastModified()));

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText(config.title);
        root.addView(title);
        Button confirm = new Button(this);
        confirm.setId(android.R.id.button1);
        confirm.setText("确定");
        confirm.setOnClickListener(v -> {
            setResult(RESULT_OK, new Intent().putStringArrayListExtra(ImagePicker.EXTRA_SELECT_IMAGES, selected));
            finish();
        });
        root.addView(confirm);
        // This stub shows a plain list of names with check boxes, with no folder choice or
        // preview, unlike the library's grid screen.
        final ListView list = new ListView(this);
        list.setId(android.R.id.list);
        final BaseAdapter adapter = new FileAdapter();
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            toggle(files.get(position));
            adapter.notifyDataSetChanged();
        });
        root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
    }

    private void collect(File dir) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                collect(child);
            } else if (config.showImage && isImage(child.getPath()) || config.showVideo && isVideo(child.getPath())) {
                files.add(child.getAbsolutePath());
            }
        }
    }

    private static String ending(String path) {
        int dot = path.lastIndexOf('.');
        return path.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    private static boolean isImage(String path) {
        return IMAGE_ENDINGS.contains(ending(path));
    }

    private static boolean isVideo(String path) {
        return VIDEO_ENDINGS.contains(ending(path));
    }

    private void toggle(String path) {
        if (selected.remove(path)) {
            return;
        }
        if (selected.size() >= config.maxCount) {
            Toast.makeText(this, "最多只能选择" + config.maxCount + "个", Toast.LENGTH_SHORT).show();
        } else if (config.singleType && !selected.isEmpty() && isImage(selected.get(0)) != isImage(path)) {
            Toast.makeText(this, "图片和视频不能同时选择", Toast.LENGTH_SHORT).show();
        } else {
            selected.add(path);
        }
    }

    private class FileAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return files.size();
        }

        @Override
        public Object getItem(int position) {
            return files.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout row = new LinearLayout(ImagePickerActivity.this);
            ImageView thumb = new ImageView(ImagePickerActivity.this);
            row.addView(thumb, new LinearLayout.LayoutParams(160, 160));
            CheckBox box = new CheckBox(ImagePickerActivity.this);
            box.setClickable(false);
            box.setFocusable(false);
            box.setText(new File(files.get(position)).getName());
            box.setChecked(selected.contains(files.get(position)));
            row.addView(box);
            if (config.imageLoader != null) {
                config.imageLoader.loadImage(thumb, files.get(position));
            }
            return row;
        }
    }
}
