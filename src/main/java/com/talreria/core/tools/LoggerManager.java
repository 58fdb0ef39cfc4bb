/*
 * Collects timestamped log lines in memory and appends them to one file per day in app-private
 * storage. The buffer is written out when it passes about 50 KB (on a new thread), every 30
 * minutes from a timer, on exportFile and on finishLoggerManager; every write also deletes files
 * from earlier days. finishLoggerManager flushes and then nulls the buffer and the context, after
 * which log ignores its calls.
 */
package com.talreria.core.tools;

import android.content.Context;
import android.util.Log;

import com.talreria.core.Utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class LoggerManager {
	
	private static final boolean DUPLICATE_IN_LOGS = true;
	private static final String TAG = "LoggerManager";

	/**
	 * 30 minutes in milliseconds, used both as the delay before the first timer flush and as the
	 * repeat period.
	 */
	private static final int FLUSH_PERIOD = 1000 * 60 * 30;
	private static final int LOG_MAX_SIZE_TO_FLUSH = 1024 * 50;

	private static LoggerManager sInstance;
	private Context mContext;
	private StringBuffer mLogBuffer = new StringBuffer();
	/**
	 * SimpleDateFormat is not thread-safe, so each formatter is only used inside a block
	 * synchronized on that formatter.
	 */
	private static final SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyy");
	private static final SimpleDateFormat sdf_time = new SimpleDateFormat("HH:mm:ss");
	private Timer mFlushTimer;
	
	private LoggerManager(Context context) {
		mContext = context;
		TimerTask timerTask = new TimerTask() {
			@Override
			public void run() {
				flushLogsToDisk();
			}
		};
		mFlushTimer = new Timer();
		mFlushTimer.schedule(timerTask, FLUSH_PERIOD, FLUSH_PERIOD);
	}

	/**
	 * Deletes every file with the dfc prefix and .log suffix except today's, so only the current
	 * day's log survives a flush.
	 */
	private void clearOldFiles() {
		File dir = mContext.getFilesDir();
		File[] listFiles = dir.listFiles();
		for (File file : listFiles) {
			if (file.getName().startsWith("dfc") 
					&& file.getName().endsWith(".log")
					&& !file.getName().equals(getCurrentFileName())) {
				file.delete();
			}
		}
	}

	private String getCurrentFileName() {
		synchronized (sdf) {
			return "dfc_" + sdf.format(new Date()) + ".log";
		}
	}

	public static LoggerManager getInstance(Context context) {
		if (sInstance == null) {
			// Stores the application context, so a passed Activity is not kept alive by the
			// singleton.
			sInstance = new LoggerManager(context.getApplicationContext());
		}
		return sInstance;
	}
	
	public void finishLoggerManager() {
		// Flushes before nulling the buffer and context, because the write needs both.
		flushLogsToDisk();
		sInstance = null;
		synchronized (this) {
			mLogBuffer = null;
			mContext = null;
		}
		mFlushTimer.cancel();
		mFlushTimer = null;
	}
	
	public void log(final String... args) {
		// Reads the field once into a local, so a concurrent finishLoggerManager cannot null it
		// between the check and the appends. Each append is atomic, but lines from different
		// threads can interleave.
		final StringBuffer buffer = mLogBuffer;
		if (buffer != null) {
			String time;
			synchronized (sdf_time) {
				time = sdf_time.format(new Date());
			}
			buffer.append(time).append(" ");
			for (String str : args) {
				buffer.append(str).append(" ");
			}
			buffer.append("\n");
			
			// Every call made while the buffer is still over the limit starts its own thread. The
			// synchronized flush lets only one of them write, and the threads that follow find the
			// buffer empty.
			if (buffer.length() > LOG_MAX_SIZE_TO_FLUSH) {
				new Thread() {
					public void run() {
						flushLogsToDisk();	
					}
				}.start();
			}
		}
	}

	private synchronized void flushLogsToDisk() {
		if (mLogBuffer != null && mLogBuffer.length() > 0) {
			FileOutputStream fos = null;
			try {
				// MODE_APPEND adds to today's file, so all flushes in one day collect in a single
				// file; a new date in the name starts a fresh file.
				fos = mContext.openFileOutput(getCurrentFileName(), Context.MODE_APPEND);
				BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fos));
				bw.write(mLogBuffer.toString());
				mLogBuffer.setLength(0);
				bw.flush();
			} catch (FileNotFoundException e) {
				Log.e(TAG, "unable to create/open file for logging", e);
			} catch (IOException e) {
				Log.e(TAG, "unable to write buffer content to log file", e);
			} finally {
				Utils.safeClose(fos);
			}
		}
		if (mContext != null) {
			clearOldFiles();
		}
	}

	public File exportFile() {
		// Flushes first so that the returned file holds the buffered lines; the file can be absent
		// if nothing has been written today.
		flushLogsToDisk();
		return new File(mContext.getFilesDir(), getCurrentFileName());
	}

}
