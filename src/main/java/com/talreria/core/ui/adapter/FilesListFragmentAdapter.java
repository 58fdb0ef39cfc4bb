/*
 * Shows the DownloadManager's files in a single list for a fragment-based screen: the file now
 * downloading, then queued paths, then finished files. initData copies these three sources,
 * getCount and getItem index into the copy in that order, and getView draws each row as
 * downloading, queued or finished by matching its path. A Timer started from getView posts
 * updateProgress to the UI thread every second to redraw the percentage, or to reload through
 * update when the download changes. close stops the timer, and update reloads and redraws.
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
import com.talreria.core.ToolsFragmentActivity;
import com.talreria.core.Utils;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.DownloadedFile;
import com.talreria.core.resources.DownloadManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class FilesListFragmentAdapter extends BaseToolsFragmentAdapter {
	
	/**
	 * Filled by initData; getCount and getItem depend on the order active download, queued paths,
	 * finished files.
	 */
	private List<DownloadedFile> downloadedFiles;
	private List<String> queuedFiles;
	private String currentlyDownloadingFile;
	/**
	 * Non-null while a progress timer is scheduled; getView creates a timer only when this is
	 * null.
	 */
	private TimerTask downloadingTask = null;

	private ApplicationConfiguration ac;
	
	public FilesListFragmentAdapter(ToolsFragmentActivity toolsActivity) {
		super(toolsActivity);
		this.ac = toolsActivity.getApplicationConfiguration();
		initData();
	}

	public DownloadManager getFilesManager() {
		return DownloadManager.getInstance(getToolsActivity());
	}
	
	@Override
	public int getCount() {
		// Example: no active download, one queued path and four finished files give 0 + 1 + 4 = 5
		// rows.
		return downloadedFiles.size() + queuedFiles.size() + (currentlyDownloadingFile == null ? 0 : 1);
	}

	@Override
	public DownloadedFile getItem(int position) {
		// order: currently downloading, then queued, then downloaded
		List<DownloadedFile> downloaded = new ArrayList<DownloadedFile>();
		// The active and queued entries are only path strings, so each is wrapped in a new
		// DownloadedFile with just the path; the list is rebuilt on every call. Example: with no
		// active download and queued "x", position 0 is "x" and position 1 is the first finished
		// file.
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
		// Ids are positions and change whenever the lists change.
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout cv = (LinearLayout) super.getView(R.layout.file_item, position, convertView, parent);
		final DownloadedFile file = getItem(position);
		TextView title = (TextView) cv.findViewById(R.id.title);
		title.setTextColor(Utils.getColorValue(ac.getTableTextPrimaryColor()));
		Typeface tf = Utils.getTypeface(getContext(), ac.getTableCellPrimaryFontName());
		// A null typeface keeps the layout font, and 0 points keeps the layout size.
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
		// A recycled view that last held the downloading row loses that role here, so progress
		// text never lands on a row now showing another file; it is assigned again below if this
		// row is still the download.
		if(summary == downloadItemSummary) {
			downloadItemSummary = null;
			downloadProgress = null;
		}
		// Downloading row: hides the checkbox and icon, shows the summary and progress bar, and
		// points updateProgress at these views.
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
				// A single timer: first run after 100 ms, then every 1000 ms on its own thread.
				final Timer t = new Timer();
				downloadingTimer = t;
				downloadingTask = new TimerTask() {
					@Override
					public void run() {
						// Once the manager has no active download, the task stops itself and the
						// timer and clears downloadingTask, then posts a final updateProgress that
						// reloads the list.
						if (getFilesManager().getCurrentlyDownloadingFile() == null) {
							cancel();
							t.cancel();
							downloadingTask = null;
						}
						// Views may only be touched on the UI thread, so the work is posted there.
						getToolsActivity().runOnUiThread(updateProgress);
					}
				};
				t.schedule(downloadingTask, 100, 1000);
			}
			cv.setClickable(true);
			
		} else if(queuedFiles.contains(file.getPath())) {
			// Queued row: only the waiting text is shown.
			check.setVisibility(View.GONE);
			summary.setVisibility(View.VISIBLE);
			cv.findViewById(R.id.downloadProgress).setVisibility(View.GONE);
			cv.findViewById(R.id.listItemImage).setVisibility(View.GONE);
			summary.setText(R.string.waitingForDownload);
			cv.setClickable(true);
		} else {
			// Finished row: checkbox and icon visible, summary and progress hidden, and the row is
			// set not clickable.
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
	private Timer downloadingTimer = null;
	private final Runnable updateProgress = new Runnable() {
		
		@Override
		public void run() {
			// Any mismatch between the manager's current file and the one initData loaded,
			// including either being null, reloads the whole list; the explicit null check on the
			// loaded name keeps equals from being called on null.
			if(getFilesManager().getCurrentlyDownloadingFile() == null || currentlyDownloadingFile == null || !currentlyDownloadingFile.equals(getFilesManager().getCurrentlyDownloadingFile())) {
				update();
			} else if(downloadItemSummary != null) {
				// The 100L keeps the multiplication in long arithmetic, and a size of 0 or less
				// shows 0 instead of dividing by zero. Example: 300 of 1200 bytes gives 30000 /
				// 1200 = 25 percent.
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
		// Only entries with a local path are opened, through a chooser for the file's MIME type;
		// then every visible row's checkbox is unchecked.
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
	 * Stops the progress timer so its thread stops polling once the list is gone; clearing
	 * downloadingTask lets a later getView start a new one.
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
		// Entries come only from the download manager, so adding is off and addNew is empty.
		return false;
	}
	
	@Override
	public void addNew() {
	}
	
	@Override
	public void update() {
		// Reloading comes first so the redraw uses the new counts and rows.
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
		// getItem maps the index over the combined list to the entry shown; the manager removes
		// it, and it is taken out of downloadedFiles without notifying the view.
		DownloadedFile file = getItem(itemInd);
		getFilesManager().removeFile(file);
		downloadedFiles.remove(file);
	}
	
	@Override
	public String getSelectedEntryName() {
		// Takes the first checked position and expects at least one row to be checked.
		return getItem(getCheckedItems().get(0)).getFileName();
	}
}
