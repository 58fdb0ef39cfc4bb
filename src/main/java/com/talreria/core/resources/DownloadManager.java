/*
 * Downloads URLs one at a time on a background thread, writes each body into the app's files
 * directory, and records the path, local path, content type and ETag in a SQLite table.
 * downloadAndSave drops any stored row for the path, queues the path and wakes the thread. The
 * thread polls the queue, tells listeners of start, progress and finish, inserts the row, and
 * waits on its own monitor when the queue is empty. The queue is guarded by the thread object's
 * monitor and the listener list by its own. save records a local file without the network, and
 * isUpdatedVersionExists compares a server ETag with a stored one.
 */
package com.talreria.core.resources;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Log;

import com.talreria.core.App;
import com.talreria.core.Utils;
import com.talreria.core.model.DownloadedFile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class DownloadManager extends SQLiteOpenHelper {
	public interface DownloadListener {
		void onDownloadStarted(String path);

		void onDownloadProgress(DownloadedFile downloadedFile, long totalBytes, long downloadedBytes);

		void onDownloadFinished(DownloadedFile downloadedFile);
	}

	private static final String DB_NAME = "Files.db";
	private static final String TABLE_NAME = "Files";
	private static final String PATH_COLUMN = "path";
	private static final String LOCAL_PATH_COLUMN = "localPath";
	private static final String CONTENT_TYPE_COLUMN = "contentType";
	private static final String ETAG_COLUMN = "etag";

	private static final String DB_CREATE_SQL = "create table " + TABLE_NAME + "(" + PATH_COLUMN + " text, " + LOCAL_PATH_COLUMN + " text, "
			+ CONTENT_TYPE_COLUMN + " text, " + ETAG_COLUMN + " text)";
	private static final int DB_VERSION = 1;
	private static DownloadManager instance;
	/**
	 * Every getInstance call overwrites this, and the download thread and save read it to find the
	 * files directory.
	 */
	private static Context mContext;

	/**
	 * Returns the live map itself, so callers see ids added by later downloadAndSave calls.
	 */
	public HashMap<String, String> getContentIdToPathMap() {
		return contentIdToPathMap;
	}

	public String getContentPath(String contentId) {
		return contentIdToPathMap.get(contentId);
	}

	/**
	 * Filled by downloadAndSave when an id is given; this class never removes entries.
	 */
	private HashMap<String, String> contentIdToPathMap = new HashMap<String, String>();
	private HashMap<String, String> pathToContentTypeMap = new HashMap<String, String>();
	/**
	 * The thread copies this list once per download, so a listener added mid-transfer hears only
	 * about later files.
	 */
	private ArrayList<DownloadListener> downloadListeners = new ArrayList<DownloadManager.DownloadListener>();
	// Downloads queued URLs one at a time into the files directory and records them in the database
	private Thread downloadThread = new Thread() {
		// A 40 KiB read buffer that every download reuses; only this thread touches it.
		private final byte[] buffer = new byte[0xA000];

		public void run() {
			while (true) {
				String next;
				synchronized (downloadThread) {
					// poll returns null on an empty queue, which skips straight to the wait below.
					next = downloadQueue.poll();
				}
				if (next != null) {
					currentlyDownloadingFile = next;
					HttpURLConnection connection = null;
					InputStream inputStream = null;
					OutputStream outputStream = null;
					try {
						ArrayList<DownloadListener> listenersCopy;
						synchronized (downloadListeners) {
							listenersCopy = new ArrayList<DownloadManager.DownloadListener>(downloadListeners);
						}
						for (DownloadListener downloadListener : listenersCopy) {
							downloadListener.onDownloadStarted(currentlyDownloadingFile);
						}
						DownloadedFile downloadedFile = new DownloadedFile();
						downloadedFile.setPath(currentlyDownloadingFile);
						URL url = new URL(currentlyDownloadingFile);
						connection = (HttpURLConnection) url.openConnection();
						connection.setRequestProperty("User-Agent", App.getUserAgent());
						connection.setRequestProperty("x-bally-useragent", App.getUserAgent());
						connection.setRequestProperty("Accept-Language", Locale.getDefault().getLanguage());
						// Reading a header opens the connection, so every request property has to
						// be set before this line.
						String eTag = connection.getHeaderField("eTag");
						// This is -1 when the server sends no length, and progress callbacks then
						// report -1 as the total.
						currentlyDownloadingFileSize = connection.getContentLength();
						alreadyDownloaded = 0;
						inputStream = connection.getInputStream();
						File dir = mContext.getFilesDir();
						Log.i("TAG","Inside Download Manager = "+dir.getAbsolutePath());
						if (!dir.exists()) {
							dir = Environment.getDownloadCacheDirectory();
						}
						File destinationFile = new File(dir, downloadedFile.getFileName());
						downloadedFile.setLocalPath(destinationFile.getAbsolutePath());
						File nomediaFile = new File(dir, ".nomedia");
						// Adds an empty .nomedia marker beside the downloads; createNewFile leaves
						// an existing one alone.
						nomediaFile.createNewFile();

						outputStream = new FileOutputStream(destinationFile);
						int read;
						while ((read = inputStream.read(buffer)) != -1) {
							outputStream.write(buffer, 0, read);
							// Example: a 100000-byte body read in full 40960-byte chunks reports
							// 40960, 81920, then 100000, though any read may return fewer bytes.
							alreadyDownloaded += read;
							for (DownloadListener downloadListener : listenersCopy) {
								downloadListener.onDownloadProgress(downloadedFile, currentlyDownloadingFileSize, alreadyDownloaded);
							}
						}
						// Closed before the row is inserted, so no row points at a file still open
						// for writing.
						outputStream.close();

						ContentValues values = new ContentValues();
						values.put(PATH_COLUMN, downloadedFile.getPath());
						values.put(LOCAL_PATH_COLUMN, destinationFile.getAbsolutePath());
						values.put(CONTENT_TYPE_COLUMN, pathToContentTypeMap.get(downloadedFile.getPath()));
						if (eTag != null) {
							values.put(ETAG_COLUMN, eTag);
						}
						getWritableDatabase().insert(TABLE_NAME, null, values);
						// Cleared once the row is written, or in the catch below. On an exception the
						// error is logged, onDownloadFinished is skipped, and the queue moves on.
						currentlyDownloadingFile = null;

						for (DownloadListener downloadListener : listenersCopy) {
							downloadListener.onDownloadFinished(downloadedFile);
						}
					} catch (Exception e) {
						Log.e("DownloadManager", "downloadThread", e);
						currentlyDownloadingFile = null;
					} finally {
						Utils.safeClose(outputStream);
						Utils.safeClose(inputStream);
						if (connection != null) {
							connection.disconnect();
						}
					}
				}
				synchronized (downloadThread) {
					try {
						// Checked under the lock, so a path added during the transfer is taken at
						// once; otherwise the notifyAll in downloadAndSave ends the wait.
						if (downloadQueue.isEmpty()) {
							wait();
						}
					} catch (InterruptedException e) {
						Log.d(TAG, e.getMessage());
					}
				}
			}
		}
	};
	private LinkedList<String> downloadQueue = new LinkedList<String>();
	private String currentlyDownloadingFile;
	private long currentlyDownloadingFileSize;
	private long alreadyDownloaded;

	private static final String TAG = "DownloadManager";

	private DownloadManager(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		// Started after every field initializer has run, so downloadQueue exists by the time run
		// reads it.
		downloadThread.start();
	}

	public void addDownloadListener(DownloadListener listener) {
		synchronized (downloadListeners) {
			downloadListeners.add(listener);
		}
	}

	public void removeDownloadListener(DownloadListener listener) {
		synchronized (downloadListeners) {
			downloadListeners.remove(listener);
		}
	}

	public String getCurrentlyDownloadingFile() {
		return currentlyDownloadingFile;
	}

	public long getCurrentlyDownloadingFileSize() {
		return currentlyDownloadingFileSize;
	}

	public long getAlreadyDownloaded() {
		return alreadyDownloaded;
	}

	/**
	 * Only the first caller's context builds the database helper; later contexts just replace
	 * mContext.
	 */
	public static DownloadManager getInstance(Context context) {
		mContext = context;
		if (instance == null) {
			instance = new DownloadManager(context);
		}
		return instance;
	}

	public List<String> getQueuedFiles() {
		synchronized (downloadThread) {
			// The path being downloaded has already been polled, so it is not in this list.
			return new ArrayList<String>(downloadQueue);
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(DB_CREATE_SQL);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * An empty or partial list comes back when the query fails.
	 */
	public List<DownloadedFile> getDownloadedFiles() {
		List<DownloadedFile> result = new ArrayList<DownloadedFile>();
		Cursor cursor = null;
		try {
			cursor = getReadableDatabase().query(TABLE_NAME, new String[] { PATH_COLUMN, LOCAL_PATH_COLUMN, CONTENT_TYPE_COLUMN, ETAG_COLUMN }, null,
					null, null, null, null);
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				DownloadedFile file = new DownloadedFile();
				file.setPath(cursor.getString(0));
				file.setLocalPath(cursor.getString(1));
				file.setContentType(cursor.getString(2));
				file.seteTag(cursor.getString(3));
				result.add(file);
				cursor.moveToNext();
			}
		} catch (SQLiteException e) {
			Log.e("DownloadedFIlesManager", "getDownloadedFiles", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

	public DownloadedFile getDownloadedFile(String path) {
		Cursor cursor = null;
		try {
			cursor = getReadableDatabase().query(TABLE_NAME, new String[] { PATH_COLUMN, LOCAL_PATH_COLUMN, CONTENT_TYPE_COLUMN, ETAG_COLUMN },
					PATH_COLUMN + "=?", new String[] { String.valueOf(path) }, null, null, null);
			cursor.moveToFirst();
			// Returns the first matching row only; the method returns null when nothing matches or
			// the query fails.
			if (!cursor.isAfterLast()) {
				DownloadedFile downloadedFile = new DownloadedFile();
				downloadedFile.setPath(cursor.getString(0));
				downloadedFile.setLocalPath(cursor.getString(1));
				downloadedFile.setContentType(cursor.getString(2));
				downloadedFile.seteTag(cursor.getString(3));
				return downloadedFile;
			}
		} catch (SQLiteException e) {
			Log.e("DownloadedFIlesManager", "getDownloadedFiles", e);
		} catch (Exception e) {
			Log.e("DownloadedFIlesManager", "getDownloadedFiles", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	public void downloadAndSave(String path) {
		downloadAndSave(path, null, null);
	}

	/**
	 * id and contentType are optional, and a null one leaves the map entry for this path as it
	 * was.
	 */
	public void downloadAndSave(String path, String id, String contentType) {
		synchronized (downloadThread) {
			DownloadedFile downloadedFile = new DownloadedFile();
			downloadedFile.setPath(path); 
			if (id != null) {
				contentIdToPathMap.put(id, path);
			}
			if (contentType != null) {
				pathToContentTypeMap.put(path, contentType);
			}
			// Deletes the stored row now, so getDownloadedFile returns null for this path until
			// the new download finishes.
			removeFile(downloadedFile);
			// A path already in the queue is added again and downloaded twice.
			downloadQueue.add(path);
			downloadThread.notifyAll();
		}
	}
	
	/**
	 * Copies a local file into the files directory under the same name a download would get, then
	 * records it in place of any earlier row for the path. No row is written when the copy fails,
	 * but one is inserted even when the source cannot be opened.
	 */
	public void save(String path, String contentType, String eTag, File file) {
		DownloadedFile downloadedFile = new DownloadedFile();
		downloadedFile.setPath(path);
		removeFile(downloadedFile);
		File dir = mContext.getFilesDir();
		File destinationFile = new File(dir, downloadedFile.getFileName());
		BufferedInputStream input = null;
		BufferedOutputStream output = null;
		try { output = new BufferedOutputStream(new FileOutputStream(destinationFile)); } catch (FileNotFoundException e) { Log.e(TAG, "FILE NOT FOUND", e); }
		// A null file is caught here too; input stays null, no copy runs, and the row below is
		// still inserted.
		try { input = new BufferedInputStream(new FileInputStream(file)); } catch (FileNotFoundException | NullPointerException e) { Log.e(TAG, String.format("File Not Found Online! - %s / %s", path.toString(), e.getMessage())); }
		if (input != null ) {
			try {
				Utils.copy(input, output);
			} catch (IOException e) {
				Log.e(TAG, "Input Output Exception: ", e);
				Utils.safeClose(input);
				Utils.safeClose(output);
				return;
			} catch (RuntimeException | Error e) {
				Utils.safeClose(input);
				Utils.safeClose(output);
				// Both streams are closed before the unchecked failure goes back to the caller.
				throw e;
			}
		}
		Utils.safeClose(input);
		Utils.safeClose(output);
		
		ContentValues values = new ContentValues();
		values.put(PATH_COLUMN, downloadedFile.getPath());
		values.put(LOCAL_PATH_COLUMN, destinationFile.getAbsolutePath());
		values.put(CONTENT_TYPE_COLUMN, contentType);
		values.put(ETAG_COLUMN, eTag);
		getWritableDatabase().insert(TABLE_NAME, null, values);
	}

	/**
	 * Deletes only the database rows for the path; the local file is not touched.
	 */
	public void removeFile(DownloadedFile downloadedFile) {
		SQLiteDatabase db = getWritableDatabase();
		db.delete(TABLE_NAME, PATH_COLUMN + "=?", new String[] { String.valueOf(downloadedFile.getPath()) });
	}

	/**
	 * Compares only the ETag header and reads no body; an IOException gives false.
	 */
	public boolean isUpdatedVersionExists(DownloadedFile downloadedFile) {
		HttpURLConnection connection = null;
		try {
			URL url = new URL(downloadedFile.getPath());
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestProperty("User-Agent", App.getUserAgent());
			connection.setRequestProperty("x-bally-useragent", App.getUserAgent());
			connection.setRequestProperty("Accept-Language", Locale.getDefault().getLanguage());
			String eTag = connection.getHeaderField("eTag");
			if (eTag != null) {
				// Example: stored tag "a1" with server tag "a2" gives true, and matching tags give
				// false.
				return !eTag.equals(downloadedFile.geteTag());
			}
		} catch (IOException e) {
			Log.e("DownloadManager", "isUpdatedVersionExists", e);
			return false;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		// Reached when the server sends no ETag, so a missing header counts as an update.
		return true;
	}
}
