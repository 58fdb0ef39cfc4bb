package com.talreria.core.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;

import com.talreria.core.R;
import com.talreria.core.ToolsActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Base Adapter for the ToolsActivity
 * 
 */
public abstract class BaseToolsAdapter extends BaseAdapter implements ToolsAdapter,
		View.OnClickListener
{

	private ToolsActivity toolsActivity;
	private Context context;
	private LayoutInflater inflater;
	/**
	 * Holds adapter positions, not bookmark ids; getView restores each row's check state from this
	 * list, so it must stay in step with the row order.
	 */
	private List<Integer> checkedItems;
	private ViewGroup parent;
	private boolean isSelectAllChecked = false;

	/**
	 * Creates new Adapter
	 * 
	 * @param toolsActivity
	 *            tools activity
	 */
	public BaseToolsAdapter(ToolsActivity toolsActivity)
	{
		this.toolsActivity = toolsActivity;
		this.inflater = (LayoutInflater) this.toolsActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.checkedItems = new ArrayList<Integer>();
		context = toolsActivity;
	}

	/**
	 * Returns the tools activity
	 * 
	 * @return tools activity
	 */
	public ToolsActivity getToolsActivity()
	{
		return toolsActivity;
	}

	/**
	 * Returns all items which are checked
	 * 
	 * @return checked items
	 */
	public List<Integer> getCheckedItems()
	{
		return checkedItems;
	}

	/**
	 * Creates the view for the specified layout and CheckBox
	 * 
	 * @param layout
	 *            layout which is inflated
	 * @param position
	 *            position of element in adapter
	 * @param convertView
	 *            old view
	 * @param parent
	 *            parent which includes all elements
	 * @return view which contains all elements
	 */
	public View getView(int layout, int position, View convertView, ViewGroup parent)
	{
		// Kept so selectAll can reach the rows on screen; stays null until the first row has been
		// bound.
		this.parent = parent;

		View view = convertView;
		if (view == null)
		{
			view = inflater.inflate(layout, parent, false);

			CheckBox check = (CheckBox) view.findViewById(R.id.check);
			// The listener is attached only when a row is first inflated; recycled rows already
			// carry it.
			check.setOnClickListener(this);
		}

		CheckBox check = (CheckBox) view.findViewById(R.id.check);
		// Set on every bind because a recycled row moves to a new position, and onClick reads the
		// position back from this tag.
		check.setTag(position);
		check.setChecked(checkedItems.contains(position));

		return view;
	}

	/**
	 * Listener for item clicks. Unchecks all items
	 */
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3)
	{
		// Clears the whole selection, including rows off screen; those rows pick up the cleared
		// state from checkedItems when bound again.
		checkedItems.clear();

		for (int i = 0; i < arg0.getChildCount(); i++)
		{
			CheckBox check = (CheckBox) arg0.getChildAt(i).findViewById(R.id.check);
			// Children without a check box are skipped.
			if (check != null)
				check.setChecked(false);
		}
	}

	/**
	 * Listener for checkbox clicks. Item is checked
	 * 
	 * @param v
	 *            element which is clicked
	 */
	public void onClick(View v)
	{
		CheckBox cb = (CheckBox) v;

		if (cb.isChecked())
			checkedItems.add((Integer) cb.getTag()); // add position to
														// checkedItems
		else
			checkedItems.remove(cb.getTag()); // remove position from
												// checkedItems
	}

	/**
	 * Removes all elements from the adapter which are checked. So it calls {@link #removeItem(Integer)}
	 * for every checked item
	 */
	public void removeSelectedEntries()
	{
		// Highest positions first, so each removal leaves the lower checked positions pointing at
		// the same items. With [1, 3] checked, item 3 goes before item 1; in ascending order, item
		// 3 would already have moved to position 2.
		Collections.sort(checkedItems, Collections.reverseOrder());

		for (Integer id : checkedItems)
		{
			removeItem(id); // remove checked item
		}

		// All stored positions are stale once items are gone.
		checkedItems.clear(); // clear the checked elements cause of no longer
								// existence
		notifyDataSetChanged();
	}

	/**
	 * Removes an item at the specified index
	 * 
	 * @param position
	 *            position of element which will be removed
	 */
	public abstract void removeItem(Integer position);

	/**
	 * {@inheritDoc}
	 */
	public int getSelectedCount()
	{
		return checkedItems.size();
	}

	/**
	 * Selects/Deselects all entries
	 */
	public void selectAll()
	{
		if (parent == null)
			return;

		// setChecked does not fire the click listener, so checkedItems is updated here for every
		// position; rows off screen pick up the state from checkedItems when bound again.
		checkedItems.clear();
		if (!isSelectAllChecked)
			for (int i = 0; i < getCount(); i++)
				checkedItems.add(i);

		for (int i = 0; i < parent.getChildCount(); i++)
		{
			CheckBox check = (CheckBox) parent.getChildAt(i).findViewById(R.id.check);

			if (isSelectAllChecked)
				check.setChecked(false);
			else
				check.setChecked(true);
		}

		// Each call flips the flag, so calls alternate between checking and unchecking all rows.
		isSelectAllChecked = !isSelectAllChecked;
	}

	public Context getContext()
	{
		return context;
	}
}
