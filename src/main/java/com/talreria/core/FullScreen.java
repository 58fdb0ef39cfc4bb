/*
 * Shows one photo file full screen, rotated to its EXIF orientation, and lets the user delete it,
 * add a new photo from the camera or gallery into the photoshare folder, or share a watermarked
 * copy. Sharing builds a logo URL in constructURL from the configured overlay and the last stored
 * passkey, and runs DownloadImageTask on it, which stores the logo in the static logoBitmap. The
 * task's onPostExecute then writes watermark(bm) as a JPEG to external storage and, for the third
 * option, opens an email chooser for it. New photo names come from findGreatestID over the
 * folder's numeric file names and are kept in the static id, which is shared between callCamera,
 * callGallery and onActivityResult.
 */
package com.talreria.core;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.Passkey;
import com.talreria.core.resources.PasskeysManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class FullScreen extends BaseAppActivity {
	/**
	 * Number for the next new photo file; set before the camera or gallery is launched and
	 * recomputed in onActivityResult for gallery picks.
	 */
	static int id;
	private String filename;
	/**
	 * Logo written by DownloadImageTask.onPostExecute and read by watermark; null when the last
	 * download failed.
	 */
	static Bitmap logoBitmap;
	/**
	 * Passed to the download task on every share; stays " " until constructURL runs, in which case
	 * the URL parse fails, logoBitmap becomes null and the photo is shared without a logo.
	 */
	String constructedURL = " ";
	int validUrl = 0;
	String folder = "/photoshare";
	String extStorageDirectory = Environment.getExternalStorageDirectory()
			.toString();
	File myNewFolder = new File(extStorageDirectory + folder);
	/**
	 * Both files point at the same "<external storage>/photoshare" directory, whose listing drives
	 * the numbering of new photos.
	 */
	File fullImagesDir = new File(myNewFolder.getPath());
	File[] imagesThumbnails;
	Button btnDelete, btnShare, btnTakePhoto;
	File file;
	ImageView iv;
	String outletName = "";
	String formattedLoc = "";
	String filePath = "";
	final int CAMERA_REQUEST = 1;
	final int PICK_FROM_GALLERY = 2;
	Bitmap bm;

	AlertDialog.Builder photoBuilder;
	AlertDialog.Builder shareBuilder;

	/**
	 * Order matters: the share handler treats position 2 as the email option.
	 */
	final CharSequence[] shareOptions = new CharSequence[] { "Facebook",
			"Twitter", "Gmail" };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photoshare_fullscreen);

		ApplicationConfiguration config = getApplicationConfiguration();
		if (config != null) {
			initUI(config);
		}

		iv = (ImageView) findViewById(R.id.fullimageView);
		btnDelete = (Button) findViewById(R.id.deletePhoto);

		shareBuilder = new AlertDialog.Builder(this);

		btnShare = (Button) findViewById(R.id.sharePhoto);
		btnTakePhoto = (Button) findViewById(R.id.btnAddPhotoFromFullScreen);

		Bundle extras = getIntent().getExtras();
		BitmapFactory.Options options = new BitmapFactory.Options();
		// inSampleSize 2 decodes at half width and half height, a quarter of the pixels: a
		// 4000x3000 file becomes a 2000x1500 bitmap.
		options.inSampleSize = 2;
		options.outWidth = 480;
		options.outHeight = 400;
		filename = extras.getString("filename");
		Log.d("~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~`filename",
				filename);
		int angle = 0;

		String[] items = { "Take from Camera", "Select from Gallery" };
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.select_dialog_item, items);
		photoBuilder = new AlertDialog.Builder(this);
		photoBuilder.setTitle("Select Option");

		photoBuilder.setAdapter(adapter,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int position) {
						Log.e("Selected Item", String.valueOf(position));
						// Positions follow the items array: 0 is the camera, 1 is the gallery.
						if (position == 0)
							callCamera();
						if (position == 1)
							callGallery();
					}
				});

		// The dialog is built once and shown again on each tap of the add-photo button.
		final AlertDialog dialog = photoBuilder.create();

		btnTakePhoto.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				dialog.show();

			}
		});

		try {
			File ff = new File(filename);

			ExifInterface exif = new ExifInterface(ff.getAbsolutePath());
			Log.d("exif path", "exif" + ff.getAbsolutePath());
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);

			// Only the three rotation tags set an angle; normal, flipped or unreadable
			// orientations keep 0, and any read failure is logged and leaves 0 as well.
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				angle = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				angle = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				angle = 270;
				break;
			}

			Log.d("Exif orientation: ", "orientation" + orientation);
		} catch (Exception e) {
			e.printStackTrace();
		}

		Matrix mat = new Matrix();
		mat.postRotate(angle);

		bm = BitmapFactory.decodeFile(filename, options);
		// When the file cannot be decoded the screen closes, and the return keeps the delete and
		// share listeners from being set on a null bitmap.
		if (bm == null) {
			Toast.makeText(getApplicationContext(), "Could not open the photo",
					Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		// Rotating through the matrix with filtering: an angle of 90 turns a 2000x1500 bitmap into
		// 1500x2000.
		bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), mat,
				true);
		iv.setImageBitmap(bm);

		btnDelete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				File home = new File(filename);
				// The delete result is only logged; the thumbnails screen opens whether or not the
				// file was removed.
				boolean deleted = home.delete();
				Log.d("Delete", filename + " " + deleted);

				Intent intent = new Intent(FullScreen.this,
						ImageThumbnailsActivity.class);
				startActivity(intent);
				finish();

			}
		});

		btnShare.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				String overlayURL = getPhotoOverlayURL(getApplicationConfiguration());
				Log.e("Photo share", overlayURL);

				Log.e("BTN SHARE -- photo Overlay", overlayURL);

				// With an empty overlay, constructURL is skipped and constructedURL keeps what it
				// held: " " at first, or the URL from an earlier share.
				if (!TextUtils.isEmpty(overlayURL)) {
					validUrl = 1;
					 Log.d("btn share", "constructing url");
					 constructURL(overlayURL);
				} else {
					Log.d("btnshare", "photo url empty");
				}

				StringBuffer outName = new StringBuffer("");
				outName.delete(0, outName.length());
				// "photoshare" followed by the current time in milliseconds, so each share writes
				// a new file; the same buffer later names the email attachment.
				final StringBuffer fileName = outName.append("photoshare").append(
						new Date().getTime());

				shareBuilder
						.setTitle("Share photo to..")
						.setItems(shareOptions,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											final int position) {
										// The logo is fetched off the main thread; the photo is
										// written once the fetch ends.
										new DownloadImageTask() {
										@Override
										protected void onPostExecute(Bitmap result) {
										// The base onPostExecute runs first: it stores the
										// downloaded logo in logoBitmap and dismisses the progress
										// dialog, so watermark below sees this download's result.
										super.onPostExecute(result);

										// True for all three options, so every choice writes the
										// watermarked file; only position 2 goes on to send it.
										if (position == 0 || position == 1
												|| position == 2) {

											try {
												// Written at the root of external storage, outside
												// the photoshare folder, so shared copies do not
												// affect the numbering from findGreatestID.
												file = new File(Environment
														.getExternalStorageDirectory()
														.getPath()
														+ "/"
														+ fileName.toString()
														+ ".jpg");
												OutputStream shareFOS = new FileOutputStream(
														file);
												try {
												Log.i("Filepath", "File PATH = file://"
														+ Environment
																.getExternalStorageDirectory()
																.getPath()
														+ "/"
														+ fileName.toString()
														+ ".jpg");

												// JPEG at quality 100, on a fresh bitmap from
												// watermark, so bm stays free of the logo for later
												// shares.
												watermark(bm)
														.compress(
																Bitmap.CompressFormat.JPEG,
																100, shareFOS);

												shareFOS.flush();
												} finally {
												// Closing in finally releases the stream even when
												// compress or flush throws.
												shareFOS.close();
												}

											} catch (FileNotFoundException e) {
												e.printStackTrace();
											} catch (IOException e) {
												e.printStackTrace();
											}
										}

										if (position == 2) {

											Toast toast = Toast.makeText(
													getApplicationContext(),
													fileName
													, Toast.LENGTH_SHORT);
											toast.show();

											shareToEmail(fileName);

										}
										}
										}.execute(constructedURL);
									}
								});

				AlertDialog pickerDialog = shareBuilder.create();
				pickerDialog.show();
			}
		});
	}

	/**
	 * Sends the shared JPEG as an attachment; the path rebuilt from str must match the one the
	 * share handler wrote, or the attachment points at no file.
	 */
	public void shareToEmail(StringBuffer str) {

		Intent email = new Intent(Intent.ACTION_SEND);
		email.setType("application/image");
		email.putExtra(Intent.EXTRA_EMAIL, "email");
		email.putExtra(
				Intent.EXTRA_SUBJECT,
				getApplicationConfiguration().getClientName()
						+ ":"
						+ getResources().getString(R.string.photoShareTitle));
		email.putExtra(Intent.EXTRA_TEXT,
				getApplicationConfiguration().getPhotoSharingPreamble());
		email.putExtra(
				Intent.EXTRA_STREAM,
				Uri.parse("file://"
						+ Environment.getExternalStorageDirectory().getPath()
						+ "/" + str.toString() + ".jpg"));
		// Lets the user choose the mail app that handles the send intent.
		startActivity(Intent.createChooser(email, "Send mail..."));
	}

	/**
	 * The camera writes straight into the folder under the next number: with 3.jpg and 10.jpg
	 * present, id becomes 11 and the target is "11.jpg"; an empty folder gives 1.
	 */
	public void callCamera() {
		Intent intentCamera = new Intent(
				"android.media.action.IMAGE_CAPTURE");

		imagesThumbnails = fullImagesDir.listFiles();
		if (imagesThumbnails.length > 0) {
			id = findGreatestID(imagesThumbnails) + 1;
		} else
			id = imagesThumbnails.length + 1;

		Uri output = Uri.fromFile(new File(Environment
				.getExternalStorageDirectory() + "/" + folder, id + ".jpg"));
		intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, output);
		startActivityForResult(intentCamera, CAMERA_REQUEST);
	}

	/**
	 * Uses the same numbering as callCamera; the picked image is copied into that slot in
	 * onActivityResult, not by the gallery itself.
	 */
	public void callGallery() {

		Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);

		imagesThumbnails = fullImagesDir.listFiles();
		if (imagesThumbnails.length > 0) {
			id = findGreatestID(imagesThumbnails) + 1;
		} else
			id = imagesThumbnails.length + 1;

		Log.d("FILE NAME FROM CALL GALLERY", Integer.toString(id));

		Uri uri = Uri.fromFile(new File(Environment
				.getExternalStorageDirectory() + "/" + folder, id + ".jpg"));

		Log.d("URI from callgallery", uri.toString());
		galleryIntent.setType("image/*");

		galleryIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);

		galleryIntent.putExtra("return-data", true);

		String outputFormat = Bitmap.CompressFormat.JPEG.name();

		galleryIntent.putExtra("outputFormat", outputFormat);

		startActivityForResult(galleryIntent, PICK_FROM_GALLERY);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results are ignored and the screen stays as it is.
		if (resultCode != RESULT_OK)
			return;

		switch (requestCode) {
		case CAMERA_REQUEST:// camera request

			// The camera has already written to the id path set in callCamera, so only the
			// thumbnails screen needs reopening; CLEAR_TOP returns to an existing one if it is on
			// the stack.
			Log.d("ID from camera_request", Integer.toString(id));
			Toast.makeText(getApplicationContext(), "New Image Captured",
					Toast.LENGTH_LONG).show();

			Intent intent = new Intent(FullScreen.this,
					ImageThumbnailsActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
			break;

		case PICK_FROM_GALLERY: // gallery request

			// data.getData() returns the content URI for the selected Image
			Log.d("onActivityResult", "uriImagePath Gallary :"
					+ data.getData().toString());
			// get the real file path from the URI
			String realPath = getRealPathFromURI(data.getData());
			// Falls back to the URI's own path when the media query fails; see getRealPathFromURI.
			Log.d("REAL PATH", realPath);

			File sourceLocation = new File(realPath);

			// Listed afresh: the screen may have been recreated while the gallery was open.
			imagesThumbnails = fullImagesDir.listFiles();
			if (imagesThumbnails.length > 0) {
				id = findGreatestID(imagesThumbnails) + 1;
			} else
				id = imagesThumbnails.length + 1;

			Log.d("FILE NAME FROM CALL GALLERY", Integer.toString(id));
			File targetLocation = new File(Environment
					.getExternalStorageDirectory() + "/" + folder, id + ".jpg");

			try {

				// copyFile returns without copying when the source is missing, and the screen
				// still moves on to the thumbnails; only an IOException stops it with a toast.
				copyFile(sourceLocation, targetLocation);
			} catch (IOException e) {
				e.printStackTrace();
				Toast.makeText(getApplicationContext(),
						"Could not add the photo", Toast.LENGTH_LONG).show();
				return;
			}

			Intent intent2 = new Intent(FullScreen.this,
					ImageThumbnailsActivity.class);
			intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent2);
			finish();
			break;
		}
	}

	/**
	 * Looks up the file path in the media store's DATA column for the first row; any exception,
	 * such as a missing column, yields contentUri.getPath() instead.
	 */
	public String getRealPathFromURI(Uri contentUri) {
		String res = null;
		try {
			String[] proj = { MediaStore.Images.Media.DATA };
			Cursor cursor = managedQuery(contentUri, proj, null, null, null);
			int column_index = cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			res = cursor.getString(column_index);
			return res;
		} catch (Exception e) {
			return contentUri.getPath();
		}
	}

	/**
	 * Copies the whole source in one transferFrom from position 0 up to its size; a missing source
	 * is skipped silently, and both channels are closed in finally even when the transfer throws.
	 */
	private void copyFile(File source, File target) throws IOException {
		if (!source.exists())
			return;

		FileChannel sourceChannel = new FileInputStream(source).getChannel();
		FileChannel targetChannel = null;
		try {
			targetChannel = new FileOutputStream(target).getChannel();
			if (targetChannel != null && sourceChannel != null) {
				{
					targetChannel.transferFrom(sourceChannel, 0,
							sourceChannel.size());
					Log.d("COPY FILE", "file copied");
				}
			}
		} finally {
			if (sourceChannel != null)
				sourceChannel.close();
			if (targetChannel != null)
				targetChannel.close();
		}

	}

	/**
	 * Returns the configured overlay URL unchanged; the second read gives the same value as the
	 * first.
	 */
	public String getPhotoOverlayURL(ApplicationConfiguration config) {
		String overlayURL = config.getPhotoOverlay();
		overlayURL = config.getPhotoOverlay();
		Log.e("overlay url", overlayURL);
		return overlayURL;
	}

	/**
	 * Every file in the folder must be named "<number>.jpg": the text between the last '/' and the
	 * last ".jpg" is parsed, so ".../photoshare/12.jpg" gives 12, and any other name makes
	 * parseInt throw. Sorting ascending and taking the last element gives the maximum.
	 */
	public int findGreatestID(File[] files) {
		List listOfFileID = new ArrayList<Integer>();
		for (File f : files) {
			String path = f.toString();
			int id = path.lastIndexOf(".jpg");
			int id2 = path.lastIndexOf('/');
			listOfFileID.add(Integer.parseInt(path.substring(id2 + 1, id)));
		}

		Collections.sort(listOfFileID);
		return (Integer) listOfFileID.get(listOfFileID.size() - 1);
	}

	/**
	 * Fills constructedURL from the overlay URL. With no passkeys the URL is used as is; otherwise
	 * the last passkey's key is stripped of the "hidden-center%7C%7C" prefix to form outletName,
	 * which replaces the placeholder.
	 */
	public void constructURL(String url) {
		String hiddenKey = "";

		PasskeysManager passkeyManager = PasskeysManager.getInstance();
		List<Passkey> allPasskeys = passkeyManager.getAllPasskeys();

		if (allPasskeys.isEmpty()) {
			Log.e("Construct URL", "Empty passkey list");
			constructedURL = url;
		} else {
			// the last stored passkey is used
			for (Passkey p : allPasskeys) {
				hiddenKey = p.getKey();
			}

			outletName = hiddenKey.replace("hidden-center%7C%7C", "");
			formattedLoc = " , " + outletName;

			// Catches the lowercase encoding: for a key "hidden-center%7c%7cNorth" the first
			// replace leaves it whole, this branch strips it to "North" and shows a toast.
			if (outletName.contains("hidden-center%7")) {
				outletName = hiddenKey.replace("hidden-center%7c%7c", "");
				formattedLoc = " , " + outletName;
				Toast.makeText(getApplicationContext(), formattedLoc,
						Toast.LENGTH_LONG).show();
			}

			Log.e("Location name", outletName);
			// the keyword passkeygoeshere found need to construct url
			if (url.contains("passkeygoeshere")
					|| url.contains("PASSKEYGOESHERE")) {
				Log.e("CONSTRUCT URL -- passkey", "passkeygoeshere found");
				// The uppercase placeholder is looked for first. Text before the first 'h' is
				// dropped, and the placeholder with everything after it becomes outletName plus
				// ".jpg": with outlet North, a URL ending "/PASSKEYGOESHERE.png" ends
				// "/North.jpg".
				int placeholderIndex = url.indexOf("PASSKEYGOESHERE");
				if (placeholderIndex < 0) {
					placeholderIndex = url.indexOf("passkeygoeshere");
				}
				constructedURL = url.substring(url.indexOf('h'),
						placeholderIndex);
				Log.e("CONSTRUCT URL --- before location name url",
						constructedURL);

				constructedURL = constructedURL + outletName + ".jpg";
				Log.e("CONSTRUCT URL --- constructed url", constructedURL);
			}
			// the keyword passkeygoeshere missing
			else {
				constructedURL = url;
				Log.e("CONSTRUCT URL --- constructed url", constructedURL);
			}
		}
	}

	/**
	 * Draws the photo into a new ARGB_8888 bitmap the same size as the photo and returns that
	 * bitmap, unmarked when no logo was downloaded.
	 */
	public Bitmap watermark(Bitmap photoBitmap) {
		int photoW = photoBitmap.getWidth();
		int photoH = photoBitmap.getHeight();
		Bitmap mutableBitmap = Bitmap.createBitmap(photoW, photoH,
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(mutableBitmap);
		canvas.drawBitmap(photoBitmap, 0f, 0f, null);

		{

			// The logo is the one a DownloadImageTask stored in logoBitmap before this call.
			Bitmap logo = logoBitmap;

			// A null logo, for example after a failed download, yields the plain copy.
			if (logo == null) {
				Log.e("Full Image", "Didnt download logo");
				return mutableBitmap;
			}
			if (logo != null) {
				Log.d("watermark", "logo not null");
				Paint paint = new Paint();
				// Alpha 150 out of 255 leaves the logo about 59% opaque.
				paint.setAlpha(150); // Change transparency

				Log.d("fullsize image", "height: " + photoH);
				Log.d("fullsize image", "width: " + photoW);

				// scale logo to a fixed size
				logo = scaleBmp(logo, photoW, photoH);
				// place logo at bottom-right corner of photo
				int top = photoH - (logo.getHeight());
				// Bottom-right placement: on a 2000x1500 photo the 320x130 logo is drawn at left
				// 1680 and top 1370.
				int left = photoW - logo.getWidth();

				Log.d("fullsize image", "height: " + photoH);
				Log.d("fullsize image", "width: " + photoW);

				Log.d("logo width", logo.getWidth() + "");
				Log.d("logo height", logo.getHeight() + "");
				Log.d("logo top", top + "");
				Log.d("logo left", left + "");

				canvas.drawBitmap(logo, left, top, paint);

				Toast.makeText(getApplicationContext(),
						"return logo with watermark", Toast.LENGTH_SHORT)
						.show();
				return mutableBitmap;
			}

		}
		return mutableBitmap;
	}

	public Bitmap scaleBmp(Bitmap src, int maxWidth, int maxHeight) {

		// The output is always 320x130, whatever the photo size passed in.
		int newW = 320;
		int newH = 130;
		Log.e("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!W", " " + maxWidth);
		Log.e("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!h", " " + maxHeight);
		Log.e("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!newW", " " + newW);
		Log.e("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!newW", " " + newH);

		Bitmap outBmp = Bitmap.createBitmap(newW, newH,
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(outBmp);

		// draws the source stretched to the fixed output size
		Matrix m = new Matrix();
		// Each axis is scaled on its own, so the aspect ratio is not kept: a 640x640 logo is
		// scaled by 0.5 across and about 0.203 down.
		m.setScale((float) newW / src.getWidth(),
				(float) newH / src.getHeight());
		canvas.drawBitmap(src, m, new Paint());

		return outBmp;
	}

	/**
	 * Downloads the logo off the main thread, showing an indeterminate progress dialog from
	 * onPreExecute until onPostExecute.
	 */
	private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
		private ProgressDialog mDialog = null;

		public DownloadImageTask() {
		}

		@Override
		protected void onPreExecute() {
			mDialog = ProgressDialog.show(FullScreen.this, "Please wait...",
					"Watermarking...", true);
		}

		@Override
		protected Bitmap doInBackground(String... url) {
			String urldisplay = url[0];
			Log.d("Logo url", urldisplay);
			Bitmap logo = null;

			try {
				InputStream in = new URL(urldisplay).openStream();
				try {
					logo = BitmapFactory.decodeStream(in);
				} finally {
					in.close();
				}
				Log.d("doInBackground", "returning logo image");
				return logo;

			} catch (Exception e) {
				Log.e("Error", "image download error");
				Log.e("Error", e.getMessage());
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(Bitmap result) {

			// logoBitmap is overwritten on every run, so a failed download clears the logo left by
			// an earlier share.
			if (result != null) {
				Bitmap copy = Bitmap.createBitmap(result);
				logoBitmap = copy;
			} else
				logoBitmap = null;

			mDialog.dismiss();
		}
	}

	@Override
	public void initUI(ApplicationConfiguration appConfig) {

		try {
			LinearLayout layout = (LinearLayout) findViewById(R.id.photoshareLayout);
			layout.setBackgroundColor(Color.WHITE);

			RelativeLayout fullScreenButtons = (RelativeLayout) findViewById(R.id.fullScreenButtonsContainer);
			fullScreenButtons
					.setBackgroundDrawable(getNavigationButtonsDrawable(appConfig));

		} catch (Exception e) {
			Log.d("init ui for full screen", ":" + e);
		}
	}
}
