/*
 * Lists the files that DownloadManager records as downloaded with an image content type, then
 * shows them as a grid of square cells. Each cell is 100 dp scaled to pixels and decodes its file
 * from the local path when it is bound.
 */
package com.talreria.core;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.talreria.core.model.DownloadedFile;
import com.talreria.core.resources.DownloadManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The briefcase's "Photos": a grid of the image files the app holds, the bundled media and the
 * downloads that DownloadManager records with the content type "image".
 */
public class ImageThumbnailsActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		List<String> imagePaths = new ArrayList<String>();
		for (DownloadedFile file : DownloadManager.getInstance(this).getDownloadedFiles()) {
			// startsWith matches any type that begins with "image", such as "image/png"; a null
			// type is skipped.
			if (file.getContentType() != null && file.getContentType().startsWith("image")) {
				imagePaths.add(file.getLocalPath());
			}
		}
		final int size = Utils.dpToScaledPixels(this, 100);
		GridView grid = new GridView(this);
		grid.setColumnWidth(size);
		grid.setNumColumns(GridView.AUTO_FIT);
		// Resource id 0 is never used for inflation, because getView is overridden and builds the
		// cells itself.
		grid.setAdapter(new ArrayAdapter<String>(this, 0, imagePaths) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// The cast holds because this adapter only ever returns ImageViews, so every
				// recycled view is one.
				ImageView image = convertView != null ? (ImageView) convertView : new ImageView(getContext());
				image.setLayoutParams(new GridView.LayoutParams(size, size));
				image.setScaleType(ImageView.ScaleType.CENTER_CROP);
				// The full file is decoded on each bind. decodeFile returns null for a missing or
				// unreadable file, which leaves the cell blank.
				image.setImageBitmap(BitmapFactory.decodeFile(getItem(position)));
				return image;
			}
		});
		setContentView(grid);
	}
}
