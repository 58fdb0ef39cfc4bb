/*
 * Shows numbered JPEG files from a photoshare folder on external storage as square thumbnails in
 * an auto-fitting grid, with an add button above and a text that appears while there are none.
 * onResume rescans the folder into photos and sorts it by number, and the inner adapter and the
 * click listener both read that list, so grid positions match list indexes. A tap passes the
 * file's absolute path to FullScreen under "filename". The add button asks for any image, and
 * onActivityResult copies the picked content into the folder under a number one above the greatest
 * present.
 */
package com.talreria.core;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talreria.core.model.ApplicationConfiguration;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Grid of the shared photos kept in /photoshare on external storage (files named 1.jpg, 2.jpg ...).
 * A tap opens the photo in FullScreen; the add button copies a picked image in as the next number.
 */
public class ImageThumbnailsActivity extends BaseAppActivity {

	private static final String TAG = "ImageThumbnailsActivity";
	/**
	 * Request code that onActivityResult checks to recognise the gallery pick.
	 */
	private static final int PICK_FROM_GALLERY = 2;
	private final File photoFolder = new File(Environment.getExternalStorageDirectory() + "/photoshare");
	/**
	 * Rebuilt on each onResume; its order is the position order used by getView and the item click
	 * listener.
	 */
	private final List<File> photos = new ArrayList<File>();
	private LinearLayout root;
	private Button btnAddPhoto;
	private ThumbnailsAdapter adapter;
	/**
	 * Cell edge in pixels, 100 dp scaled by density (200 px at density 2.0); it is also the column
	 * width and the target size for thumbnail decoding.
	 */
	private int thumbnailSize;

	@Override
	public void initUI(ApplicationConfiguration appConfig) {
		root.setBackgroundColor(Utils.getColorValue(appConfig.getBackgroundColor()));
		btnAddPhoto.setBackgroundDrawable(getNavigationButtonsDrawable(appConfig));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// FullScreen numbers new photos from this folder's listing, so it must exist.
		photoFolder.mkdirs();
		thumbnailSize = (int) (100 * getResources().getDisplayMetrics().density);

		root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		btnAddPhoto = new Button(this);
		btnAddPhoto.setText(R.string.photoshare_add_photo);
		btnAddPhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
				galleryIntent.setType("image/*");
				startActivityForResult(galleryIntent, PICK_FROM_GALLERY);
			}
		});
		root.addView(btnAddPhoto, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		TextView empty = new TextView(this);
		empty.setText(R.string.photoshare_empty);
		root.addView(empty);

		GridView grid = new GridView(this);
		grid.setNumColumns(GridView.AUTO_FIT);
		grid.setColumnWidth(thumbnailSize);
		// The grid hides itself and shows this text while the adapter count is zero.
		grid.setEmptyView(empty);
		adapter = new ThumbnailsAdapter();
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(ImageThumbnailsActivity.this, FullScreen.class);
				intent.putExtra("filename", photos.get(position).getAbsolutePath());
				startActivity(intent);
			}
		});
		// A zero height with weight 1 lets the grid fill the space left under the button.
		root.addView(grid, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		setContentView(root);

		// The colours are applied only when the configuration is already available; root and
		// btnAddPhoto must exist by then, which is why this comes last.
		ApplicationConfiguration config = getApplicationConfiguration();
		if (config != null) {
			initUI(config);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Photos may have been added or deleted in FullScreen meanwhile.
		photos.clear();
		File[] files = photoFolder.listFiles();
		if (files != null) {
			for (File f : files) {
				// Only names made of digits followed by .jpg are listed, so photoNumber can parse
				// each of them.
				if (f.getName().matches("\\d+\\.jpg")) {
					photos.add(f);
				}
			}
		}
		Collections.sort(photos, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				// Compares numbers, not names, so 10.jpg follows 9.jpg instead of falling between
				// 1.jpg and 2.jpg.
				return photoNumber(a) < photoNumber(b) ? -1 : photoNumber(a) == photoNumber(b) ? 0 : 1;
			}
		});
		// photos is refilled in place, so the adapter, which reads it directly, sees the new
		// contents.
		adapter.notifyDataSetChanged();
	}

	private static long photoNumber(File photo) {
		// Drops the four characters ".jpg" and parses the rest: "12.jpg" gives 12.
		return Long.parseLong(photo.getName().substring(0, photo.getName().length() - 4));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled picks and results without a content URI are ignored.
		if (requestCode != PICK_FROM_GALLERY || resultCode != RESULT_OK || data == null || data.getData() == null) {
			return;
		}
		// The new photo takes the number after the greatest one, as in FullScreen.
		long next = 1;
		// Starting from 1, an empty folder yields 1.jpg; with 1.jpg, 2.jpg and 7.jpg present the
		// result is 8.jpg.
		File[] files = photoFolder.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.getName().matches("\\d+\\.jpg")) {
					next = Math.max(next, photoNumber(f) + 1);
				}
			}
		}
		InputStream in = null;
		OutputStream out = null;
		// The activity resumes after this result, so onResume's rescan puts the new file in the
		// grid.
		File target = new File(photoFolder, next + ".jpg");
		try {
			in = getContentResolver().openInputStream(data.getData());
			out = new FileOutputStream(target);
			Utils.copy(in, out);
		} catch (Exception e) {
			Log.e(TAG, "Unable to copy the picked photo", e);
			// The partial file is closed and then deleted, so the next scan does not list an
			// incomplete photo under that number.
			Utils.safeClose(out);
			target.delete();
			Toast.makeText(this, "Could not add the photo", Toast.LENGTH_LONG).show();
		} finally {
			// Both streams are closed whether the copy succeeded or not.
			Utils.safeClose(in);
			Utils.safeClose(out);
		}
	}

	private class ThumbnailsAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return photos.size();
		}

		@Override
		public File getItem(int position) {
			return photos.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled cell already has its size and scale type; only its bitmap is replaced.
			ImageView imageView = (ImageView) convertView;
			if (imageView == null) {
				imageView = new ImageView(ImageThumbnailsActivity.this);
				imageView.setLayoutParams(new GridView.LayoutParams(thumbnailSize, thumbnailSize));
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}
			String path = photos.get(position).getAbsolutePath();
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			// With inJustDecodeBounds set, this pass fills outWidth and outHeight without decoding
			// pixels.
			BitmapFactory.decodeFile(path, options);
			// Decodes at the largest power-of-two reduction that still covers the cell.
			options.inSampleSize = 1;
			// Doubles the sample size while halving again still leaves both sides at least one
			// cell wide: a 1600 x 1200 image with 200 px cells stops at 4, decoding 400 x 300,
			// because 8 would give a height of 150.
			while (options.outWidth / (options.inSampleSize * 2) >= thumbnailSize
					&& options.outHeight / (options.inSampleSize * 2) >= thumbnailSize) {
				options.inSampleSize *= 2;
			}
			options.inJustDecodeBounds = false;
			Bitmap thumbnail = BitmapFactory.decodeFile(path, options);
			imageView.setImageBitmap(thumbnail);
			return imageView;
		}
	}
}
