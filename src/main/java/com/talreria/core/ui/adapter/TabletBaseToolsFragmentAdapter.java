/*
 * Keeps the checkbox selection state shared by the tablet tool lists and turns it into removal and
 * bulk selection. Subclasses pass their row layout to getView(int, int, View, ViewGroup), which
 * tags each row's checkbox with its position and restores its checked state from checkedItems.
 * onClick keeps that list in step with taps. removeSelectedEntries hands each checked position to
 * the subclass's removeItem, highest first. selectAll and onItemClick reach the visible rows
 * through the last parent seen by getView.
 */
package com.talreria.core.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;

import com.talreria.core.R;
import com.talreria.core.TabletToolsFragmentActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class TabletBaseToolsFragmentAdapter extends BaseAdapter implements ToolsAdapter, View.OnClickListener {
	private LayoutInflater inflater;
	/**
	 * Adapter positions of checked rows, not item ids, so they refer to whatever sits at those
	 * positions after the data changes.
	 */
	private List<Integer> checkedItems;
	private Context context;
	private boolean isSelectAllChecked = false;
    /**
     * Set on each getView call; selectAll needs getView to have run at least once, or this is
     * still null.
     */
    private ViewGroup parent;
    private TabletToolsFragmentActivity toolsActivity;
    
    public abstract void removeItem(Integer item);

	public TabletBaseToolsFragmentAdapter(TabletToolsFragmentActivity toolsActivity) {
		this.toolsActivity = toolsActivity;
		inflater = (LayoutInflater) this.toolsActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.checkedItems = new ArrayList<Integer>();
		this.context = toolsActivity;
	}
	
	public TabletToolsFragmentActivity getToolsActivity() {
		return toolsActivity;
	}
	
	public List<Integer> getCheckedItems() {
		return checkedItems;
	}

	public Context getContext() {
		return context;
	}

	public View getView(int resourceId, int position, View convertView, ViewGroup parent) {
		this.parent = parent;
		// The listener is attached only when a row is first inflated; recycled rows keep it and
		// just get a new tag below.
		if (convertView == null) {
			convertView = inflater.inflate(resourceId, parent, false);
			final CheckBox cb = (CheckBox) convertView.findViewById(R.id.check);
			cb.setOnClickListener(this);
		}
		CheckBox cb = (CheckBox) convertView.findViewById(R.id.check);
		
		cb.setTag(position);
		// Unchecked rows must be reset too, since a recycled view may still show the check of the
		// row it held before.
		cb.setChecked(checkedItems.contains(position));
		
		return convertView;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    	// Any row tap drops the whole selection and unchecks the rows now on screen; subclasses
    	// then act on the tapped item.
    	checkedItems.clear();
    	for(int i = 0; i < parent.getChildCount(); i++){
			CheckBox cb1 = (CheckBox) parent.getChildAt(i).findViewById(R.id.check);
			if(cb1 != null){
				cb1.setChecked(false); 
			}
		}
	}

	public void onClick(View view) {
		CheckBox cb = (CheckBox) view;
		if(cb.isChecked()){
			checkedItems.add((Integer)cb.getTag());
		}else{
			// getTag returns Object, so this calls remove(Object) and drops the position by value
			// rather than by index.
			checkedItems.remove(cb.getTag());
		}
	}

	@Override
	public void removeSelectedEntries() {
		// Remove from the highest position down so earlier removals don't shift later ones
		Collections.sort(checkedItems, Collections.reverseOrder());
		for (Integer i : checkedItems) {
			removeItem(i);
		}
		checkedItems.clear();
		
		// Positions now refer to the shrunken data, so the list is redrawn once, after all
		// removals.
		notifyDataSetChanged();
	}

	@Override
	public int getSelectedCount() {
		return checkedItems.size();
	}
	
	@Override
	public void selectAll(){
		// setChecked does not fire the click listener, so checkedItems is updated here directly.
		// Repeated calls alternate between checking and unchecking all rows.
		checkedItems.clear();
		// When not all rows are selected yet, every position from 0 to getCount()-1 goes in;
		// otherwise the list stays empty and the rows are unchecked.
		if(!isSelectAllChecked){
			for(int i = 0; i < getCount(); i++){
				checkedItems.add(i);
			}
		}
		// Only rows attached to the list are touched; off-screen rows take their state from
		// checkedItems when getView binds them.
		for(int i = 0; i < parent.getChildCount(); i++){
			CheckBox cb1 = (CheckBox) parent.getChildAt(i).findViewById(R.id.check);
				if(isSelectAllChecked){
					cb1.setChecked(false);
				}else{
					cb1.setChecked(true);
				}
		}
		isSelectAllChecked  = !isSelectAllChecked;
	}
}
