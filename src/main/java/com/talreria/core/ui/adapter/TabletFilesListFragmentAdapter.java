/*
 * Lists the download manager's files in three groups: the file now downloading, then queued files,
 * then finished ones, with live progress for the first. initData snapshots the three groups from
 * the manager, and getCount and getItem index across them in that order. When the downloading row
 * is bound, getView remembers its summary and progress bar and starts a timer whose task posts
 * updateProgress to the UI thread every second. updateProgress either redraws the percentage or,
 * once the download ends or changes, reloads everything through update. close stops that timer.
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
import com.talreria.core.TabletToolsFragmentActivity;
import com.talreria.core.Utils;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.DownloadedFile;
import com.talreria.core.resources.DownloadManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class TabletFilesListFragmentAdapter extends TabletBaseToolsFragmentAdapter {
	private List<DownloadedFile> downloadedFiles;
	private List<String> queuedFiles;
	/**
	 * Path of the active download, or null when nothing is downloading; when set it adds one row
	 * to the count.
	 */
	private String currentlyDownloadingFile;
	private TimerTask downloadingTask = null;
	private Timer downloadingTimer = null;
	/**
	 * Summary text and progress bar of the row bound to the active download, written by
	 * updateProgress and cleared when that row view is rebound to another item.
	 */
	private TextView downloadItemSummary;
	private ProgressBar downloadProgress;
	private final Runnable updateProgress = new Runnable() {
		public void run() {
			// Compares the adapter's snapshot with the manager's current state, so a finished or
			// swapped download triggers a full reload instead of a percentage.
			if(getFilesManager().getCurrentlyDownloadingFile() == null || currentlyDownloadingFile == null || ! currentlyDownloadingFile.equals(getFilesManager().getCurrentlyDownloadingFile())){
				// download finished or another one started, update list
				update();
			}else{
				// Percent is 0 when the size is not positive; otherwise, for example, 250 of 1000
				// gives 250*100/1000 = 25. The long literal 100l keeps the product in long
				// arithmetic.
				int percent = getFilesManager().getCurrentlyDownloadingFileSize() <= 0 ? 0 : (int) (getFilesManager().getAlreadyDownloaded()*100l/getFilesManager().getCurrentlyDownloadingFileSize());
				if(downloadItemSummary != null && downloadProgress != null) {
					downloadItemSummary.setText(getToolsActivity().getString(R.string.downloading, percent));
					downloadProgress.setProgress(percent);
				}
			}
		}
	};
	private ApplicationConfiguration ac;
	
	public DownloadManager getFilesManager() {
		return DownloadManager.getInstance(getToolsActivity());
	}
	
	public TabletFilesListFragmentAdapter(TabletToolsFragmentActivity toolsActivity) {
		super(toolsActivity);
		ac = toolsActivity.getApplicationConfiguration();
		initData();
	}

	@Override
	public int getCount() {
		// For example, one active download, two queued and three finished files give 6 rows.
		return downloadedFiles.size()+queuedFiles.size() + (currentlyDownloadingFile == null ? 0 : 1);
	}

	// Order: current download, then queued files, then finished downloads
	@Override
	public DownloadedFile getItem(int position) {
		// Rebuilt on every call: active and queued entries are fresh objects holding only a path,
		// while finished entries are the objects held in downloadedFiles.
		List<DownloadedFile> list = new ArrayList<DownloadedFile>();
		
		if(currentlyDownloadingFile != null) {
			DownloadedFile df = new DownloadedFile();
			df.setPath(currentlyDownloadingFile);
			list.add(df);
		}
		for(String s: queuedFiles) {
			DownloadedFile df = new DownloadedFile();
			df.setPath(s);
			list.add(df);
		}
		list.addAll(downloadedFiles);
		
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout ll = (LinearLayout) super.getView(R.layout.file_item, position, convertView, parent);
		final DownloadedFile df = getItem(position);
		
		TextView tvTitle = (TextView)ll.findViewById(R.id.title);
		tvTitle.setTextColor(Utils.getColorValue(ac.getTableTextPrimaryColor()));
		Typeface titleTypeface = Utils.getTypeface(getContext(), ac.getTableCellPrimaryFontName());
		if(titleTypeface != null){
			tvTitle.setTypeface(titleTypeface);
		}
		if(ac.getTableCellPrimaryFontPoints() != 0d){
			tvTitle.setTextSize( (float) ac.getTableCellPrimaryFontPoints());
		}
		tvTitle.setText(df.getFileName());
		
		TextView tvSummary = (TextView)ll.findViewById(R.id.summary);
		tvSummary.setTextColor(Utils.getColorValue(ac.getTableTextSecondaryColor()));
		Typeface summaryTypeface = Utils.getTypeface(getContext(), ac.getTableCellSecondaryFontName());
		if(summaryTypeface != null){
			tvSummary.setTypeface(summaryTypeface);
		}
		if(ac.getTableCellSecondaryFontPoints() != 0d){
			tvSummary.setTextSize((float)ac.getTableCellSecondaryFontPoints());
		}
		
		// A recycled view that last showed the active download may now hold another item, so
		// progress output stops pointing at it until the active row is bound again.
		if(downloadItemSummary == tvSummary) {
			downloadItemSummary = null;
			downloadProgress = null;
		}
		
		CheckBox cb = (CheckBox) ll.findViewById(R.id.check);
		
		if(currentlyDownloadingFile != null && df.getPath().equals(currentlyDownloadingFile)) {
			cb.setVisibility(View.GONE);
			downloadItemSummary = tvSummary;
			tvSummary.setVisibility(View.VISIBLE);
			
			downloadProgress = (ProgressBar) ll.findViewById(R.id.downloadProgress);
			downloadProgress.setVisibility(View.VISIBLE);
			
			View imageView = ll.findViewById(R.id.listItemImage);
			imageView.setVisibility(View.GONE);
			
			Utils.disableThreadPolicy();
			// Only one task runs at a time; the task clears downloadingTask once the manager
			// reports no active download, so a later active row can start a new one.
			if(downloadingTask == null) {
				final Timer t = new Timer();
				downloadingTimer = t;
				downloadingTask = new TimerTask() {
					public void run() {
						// When no download is active, the task cancels itself and its timer but
						// still posts one last updateProgress, which then sees null and calls
						// update.
						if(getFilesManager().getCurrentlyDownloadingFile() == null) {
							this.cancel();
							t.cancel();
							downloadingTask = null;
						}
						getToolsActivity().runOnUiThread(updateProgress);
					}
				};
				// First run after 100 ms, then every 1000 ms.
				t.schedule(downloadingTask, 100, 1000l);
			}
			// Active and queued rows are made clickable and finished rows are not; a clickable row
			// view takes the touch itself, so the list's item click reaches only finished rows.
			ll.setClickable(true);
		}else if(queuedFiles.contains(df.getPath())) {
			cb.setVisibility(View.GONE);
			tvSummary.setVisibility(View.VISIBLE);
			ll.findViewById(R.id.downloadProgress).setVisibility(View.GONE);
			View imageView = ll.findViewById(R.id.listItemImage);
			imageView.setVisibility(View.GONE);
			tvSummary.setText(R.string.waitingForDownload);
			ll.setClickable(true);
		}else {
			cb.setVisibility(View.VISIBLE);
			tvSummary.setVisibility(View.GONE);
			
			View progressBar = ll.findViewById(R.id.downloadProgress);
			progressBar.setVisibility(View.GONE);
			
			View imageView = ll.findViewById(R.id.listItemImage);
			imageView.setVisibility(View.VISIBLE);
			
			ll.setClickable(false);
		}
		
		return ll;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		super.onItemClick(parent, view, position, id);
		final DownloadedFile df = getItem(position);
		// Opens the file through a chooser of apps for its MIME type, only when a local path is
		// present.
		if(df.getLocalPath() != null){
			Intent newIntent = new Intent(android.content.Intent.ACTION_VIEW);
	    	newIntent.setDataAndType(Uri.fromFile(new File(df.getLocalPath())), df.getMimeType());
	    	newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			getToolsActivity().startActivity(Intent.createChooser(newIntent, getToolsActivity().getString(R.string.open_title)));
			
			for(int i = 0; i < parent.getChildCount(); i++){
				CheckBox cb1 = (CheckBox) parent.getChildAt(i).findViewById(R.id.check);
				if(cb1 != null){
					cb1.setChecked(false); 
				}
			}
		}
	}
	
	@Override
	public void update(){
		initData();
		notifyDataSetChanged();
	}
	
	private void initData() {
		downloadedFiles = getFilesManager().getDownloadedFiles();
		queuedFiles = getFilesManager().getQueuedFiles();
		// getView compares each row's path with this to find the active row.
		currentlyDownloadingFile = getFilesManager().getCurrentlyDownloadingFile();
	}
	
	@Override
    public void removeItem(Integer item) {
    	DownloadedFile df = getItem(item);
		getFilesManager().removeFile(df);
		// Removing from the local list makes the row drop out of getCount before the base adapter
		// redraws.
		downloadedFiles.remove(df);
    }

	@Override
	public String getSelectedEntryName() {
		// Needs at least one checked row; otherwise get(0) throws IndexOutOfBoundsException.
		return getItem(getCheckedItems().get(0)).getFileName();
	}
	
	@Override
	public void addNew() {
		// disabled
	}
	
	@Override
	public boolean isAddingPossible() {
		return false;
	}
	
	/**
	 * Stops the progress timer; without this it keeps posting updateProgress to the activity until
	 * the download ends.
	 */
	public void close(){
		if(downloadingTimer != null) {
			downloadingTimer.cancel();
			downloadingTimer = null;
		}
		downloadingTask = null;
	}

}
