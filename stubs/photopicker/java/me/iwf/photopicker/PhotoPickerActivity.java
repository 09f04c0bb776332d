/*
 * Stand-in for the PhotoPicker library (me.iwf.photopicker): its picker screen. It lists the
 * image files on external storage, newest first, in a grid; the user checks up to the given
 * count and confirms, and the checked paths go back in the order they were checked.
 */
package me.iwf.photopicker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PhotoPickerActivity extends Activity {
    private final List<File> photos = new ArrayList<>();
    private final ArrayList<String> selected = new ArrayList<>();
    private int maxCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        maxCount = getIntent().getIntExtra(PhotoPicker.EXTRA_MAX_COUNT, 9);
        boolean showGif = getIntent().getBooleanExtra(PhotoPicker.EXTRA_SHOW_GIF, false);
        // This stub finds photos by walking the external storage folders, where the library
        // queries MediaStore's image index, so here a file written straight to disk is listed
        // without any media scan.
        findPhotos(Environment.getExternalStorageDirectory(), showGif);
        Collections.sort(photos, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });

        GridView grid = new GridView(this);
        grid.setNumColumns(getIntent().getIntExtra(PhotoPicker.EXTRA_GRID_COLUMN, 3));
        grid.setAdapter(new PhotoAdapter());
        Button done = new Button(this);
        done.setText("完成");
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK, new Intent().putStringArrayListExtra(PhotoPicker.KEY_SELECTED_PHOTOS, selected));
                finish();
            }
        });
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(done);
        setContentView(root);
    }

    private void findPhotos(File dir, boolean showGif) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            String name = file.getName().toLowerCase();
            if (file.isDirectory()) {
                findPhotos(file, showGif);
            } else if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")
                    || name.endsWith(".webp") || (showGif && name.endsWith(".gif"))) {
                photos.add(file);
            }
        }
    }

    private class PhotoAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return photos.size();
        }

        @Override
        public Object getItem(int position) {
            return photos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final String path = photos.get(position).getAbsolutePath();
            CheckBox item = new CheckBox(PhotoPickerActivity.this);
            item.setText(photos.get(position).getName());
            item.setChecked(selected.contains(path));
            item.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                    if (!isChecked) {
                        selected.remove(path);
                    } else if (selected.size() < maxCount) {
                        selected.add(path);
                    } else {
                        button.setChecked(false);
                        Toast.makeText(PhotoPickerActivity.this, "最多选择" + maxCount + "张图片", Toast.LENGTH_SHORT).show();
                    }
                }
            });
            return item;
        }
    }
}
