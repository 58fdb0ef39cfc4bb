/*
 * Shows the DownloadManager's files as one list: the file being downloaded first, then queued
 * paths, then finished downloads. initData copies the three sources into fields, getCount and
 * getItem index into that copy, and getView picks one of three row layouts by comparing each
 * item's path with it. While the downloading row has been drawn, a Timer fires every second off
 * the UI thread and posts updateProgress, which either redraws that row's percentage or reloads
 * everything through update once the download changes. close stops that timer, and update
 * refreshes the copy and the view.
 */
package com.talreria.core.ui.adapter;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talreria.core.R;
import com.talreria.core.ToolsActivity;
import com.talreria.core.Utils;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.DownloadedFile;
import com.talreria.core.resources.DownloadManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class FilesListAdapter extends BaseToolsAdapter {
	
	/**
	 * Filled by initData; getCount and getItem both rely on the order active download, queued
	 * paths, finished files.
	 */
	private List<DownloadedFile> downloadedFiles;
	private List<String> queuedFiles;
	private String currentlyDownloadingFile;
	/**
	 * Non-null while a progress timer is scheduled; getView starts a timer only when this is null,
	 * and the task clears it when the download ends.
	 */
	private TimerTask downloadingTask = null;
	private Timer downloadingTimer = null;

	private ApplicationConfiguration ac;
	
	public FilesListAdapter(ToolsActivity toolsActivity) {
		super(toolsActivity);
		ac = toolsActivity.getApplicationConfiguration();
		initData();
	}

	public DownloadManager getFilesManager() {
		return DownloadManager.getInstance(getToolsActivity());
	}
	
	@Override
	public int getCount() {
		// Example: one active download, two queued paths and three finished files give 1 + 2 + 3 =
		// 6 rows.
		return downloadedFiles.size() + queuedFiles.size() + (currentlyDownloadingFile == null ? 0 : 1);
	}

	@Override
	public DownloadedFile getItem(int position) {
		// order: currently downloading, then queued, then downloaded
		List<DownloadedFile> downloaded = new ArrayList<DownloadedFile>();
		// Active and queued entries exist only as paths, so each is wrapped in a new
		// DownloadedFile holding just the path, and the combined list is rebuilt on every call.
		// Example: with active "a" and queued "b" and "c", position 0 is "a", positions 1 and 2
		// are "b" and "c", and position 3 is the first finished file.
		if(currentlyDownloadingFile != null) {
			DownloadedFile df = new DownloadedFile();
			df.setPath(currentlyDownloadingFile);
			downloaded.add(df);
		}
		for(String q : queuedFiles) {
			DownloadedFile df = new DownloadedFile();
			df.setPath(q);
			downloaded.add(df);
		}
		downloaded.addAll(downloadedFiles);
		return downloaded.get((position));
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they shift whenever the lists change.
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout cv = (LinearLayout) super.getView(R.layout.file_item, position, convertView, parent);
		final DownloadedFile file = getItem(position);
		TextView title = (TextView) cv.findViewById(R.id.title);
		title.setTextColor(Utils.getColorValue(ac.getTableTextPrimaryColor()));
		Typeface tf = Utils.getTypeface(getContext(), ac.getTableCellPrimaryFontName());
		// A null typeface keeps the layout's font, and a size of 0 keeps the layout's text size.
		if (tf != null) {
			title.setTypeface(tf);
		}
		if (ac.getTableCellPrimaryFontPoints() != 0) {
			title.setTextSize((float) ac.getTableCellPrimaryFontPoints());
		}
		title.setText(file.getFileName());
		TextView summary = (TextView) cv.findViewById(R.id.summary);
		summary.setTextColor(Utils.getColorValue(ac.getTableTextSecondaryColor()));
		tf = Utils.getTypeface(getContext(), ac.getTableCellSecondaryFontName());
		if (tf != null) {
			summary.setTypeface(tf);
		}
		if (ac.getTableCellSecondaryFontPoints() != 0) {
			summary.setTextSize((float) ac.getTableCellSecondaryFontPoints());
		}
		CheckBox check = (CheckBox) cv.findViewById(R.id.check);
		// Row views are recycled, so if this view last showed the downloading row its progress
		// views are dropped here, and the timer stops writing into a row that may now show another
		// file; they are set again below if it still shows the download.
		if(summary == downloadItemSummary) {
			downloadItemSummary = null;
			downloadProgress = null;
		}
		// Downloading row: no checkbox, with the summary and progress bar visible; its views
		// become the targets of updateProgress.
		if(currentlyDownloadingFile != null && file.getPath().equals(currentlyDownloadingFile)) {
			check.setVisibility(View.GONE);
			downloadItemSummary = summary;
			summary.setVisibility(View.VISIBLE);
			downloadProgress = (ProgressBar) cv.findViewById(R.id.downloadProgress);
			downloadProgress.setVisibility(View.VISIBLE);
			cv.findViewById(R.id.listItemImage).setVisibility(View.GONE);
			Utils.disableThreadPolicy();
			// start timer to refresh download progress
			if(downloadingTask == null) {
				// Only one timer runs at a time; it waits 100 ms, then fires every 1000 ms on the
				// Timer's own thread.
				final Timer t = new Timer();
				downloadingTimer = t;
				downloadingTask = new TimerTask() {
					@Override
					public void run() {
						// When the manager reports no active download, the task cancels itself and
						// its timer and clears downloadingTask so a later getView can start a new
						// one, but it still posts one last updateProgress, which then reloads the
						// list.
						if (getFilesManager().getCurrentlyDownloadingFile() == null) {
							cancel();
							t.cancel();
							downloadingTask = null;
						}
						// View changes must happen on the UI thread, so the refresh is posted
						// there.
						getToolsActivity().runOnUiThread(updateProgress);
					}
				};
				t.schedule(downloadingTask, 100, 1000);
			}
			cv.setClickable(true);
			
		} else if(queuedFiles.contains(file.getPath())) {
			// Queued row: no checkbox, progress bar or icon, only the waiting text.
			check.setVisibility(View.GONE);
			summary.setVisibility(View.VISIBLE);
			cv.findViewById(R.id.downloadProgress).setVisibility(View.GONE);
			cv.findViewById(R.id.listItemImage).setVisibility(View.GONE);
			summary.setText(R.string.waitingForDownload);
			cv.setClickable(true);
		} else {
			// Finished row: only these rows show the checkbox and icon, and the row is set not
			// clickable.
			check.setVisibility(View.VISIBLE);
			summary.setVisibility(View.GONE);
			cv.findViewById(R.id.downloadProgress).setVisibility(View.GONE);
			cv.findViewById(R.id.listItemImage).setVisibility(View.VISIBLE);
			cv.setClickable(false);
		}
		return cv;
	}

	private TextView downloadItemSummary;
	private ProgressBar downloadProgress;
	private final Runnable updateProgress = new Runnable() {
		
		@Override
		public void run() {
			// When the manager's current file no longer matches the one loaded by initData, the
			// whole list is reloaded; otherwise only the percentage is redrawn, and only if the
			// downloading row has been drawn.
			if(getFilesManager().getCurrentlyDownloadingFile() == null || !getFilesManager().getCurrentlyDownloadingFile().equals(currentlyDownloadingFile)) {
				update();
			} else if(downloadItemSummary != null) {
				// The 100L makes the multiplication long arithmetic, and a size of 0 or less gives
				// 0 instead of dividing by zero. Example: 512 of 2048 bytes gives 51200 / 2048 =
				// 25 percent.
				int progress = getFilesManager().getCurrentlyDownloadingFileSize() <= 0 ? 0 : (int) (getFilesManager().getAlreadyDownloaded() *100L / getFilesManager().getCurrentlyDownloadingFileSize());
				downloadItemSummary.setText(getToolsActivity().getString(R.string.downloading, progress));
				downloadProgress.setProgress(progress);
			}
		}
	};
	
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		super.onItemClick(parent, v, position, id);
		final DownloadedFile file = getItem(position);
		// Only entries with a local path open; the chooser offers apps for the file's MIME type,
		// and afterwards the checkbox of every visible row is cleared.
		if(file.getLocalPath() != null) {
			// open contents
			Intent intent = new Intent(Intent.ACTION_VIEW);
			Uri data = Uri.fromFile(new File(file.getLocalPath()));
			intent.setDataAndType(data, file.getMimeType());
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			getToolsActivity().startActivity(Intent.createChooser(intent, getToolsActivity().getString(R.string.open_title)));
			// deselect all
			for(int i=0; i < parent.getChildCount(); i++) {
				CheckBox ch = (CheckBox) parent.getChildAt(i).findViewById(R.id.check);
				if(ch != null) {
					ch.setChecked(false);
				}
			}
		}
	}
	
	/**
	 * Stops the progress timer; it should be called when the list is no longer shown, or the Timer
	 * thread keeps polling. Clearing downloadingTask lets the next getView of a downloading row
	 * start a new timer.
	 */
	public void close() {
		if(downloadingTimer != null) {
			downloadingTimer.cancel();
			downloadingTimer = null;
		}
		downloadingTask = null;
	}
	
	@Override
	public boolean isAddingPossible() {
		// Files come only from downloads, so adding is disabled and addNew does nothing.
		return false;
	}
	
	@Override
	public void addNew() {
	}
	
	@Override
	public void update() {
		// The data is reloaded before notifying, so getCount and getView see the new lists.
		initData();
		notifyDataSetChanged();
	}

	private void initData() {
		downloadedFiles = getFilesManager().getDownloadedFiles();
		queuedFiles = getFilesManager().getQueuedFiles();
		currentlyDownloadingFile = getFilesManager().getCurrentlyDownloadingFile();
	}
	
	@Override
	public void removeItem(Integer itemInd) {
		// The index covers the combined list, so getItem resolves it to the entry the user saw;
		// the manager removes it and the entry is dropped from downloadedFiles without notifying
		// the view.
		DownloadedFile file = getItem(itemInd);
		getFilesManager().removeFile(file);
		downloadedFiles.remove(file);
	}
	
	@Override
	public String getSelectedEntryName() {
		// Uses the first checked position and expects at least one row to be checked.
		return getItem(getCheckedItems().get(0)).getFileName();
	}
}
