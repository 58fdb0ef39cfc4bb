package com.talreria.core.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;

import com.talreria.core.R;
import com.talreria.core.ToolsFragmentActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Base Adapter for the ToolsFragmentActivity
 * 
 */
public abstract class BaseToolsFragmentAdapter extends BaseAdapter implements ToolsAdapter,
		View.OnClickListener
{

	private ToolsFragmentActivity toolsActivity;
	private Context context;
	private LayoutInflater inflater;
	/**
	 * Stores adapter positions rather than ids. getView restores each row's check state from it,
	 * so it has to follow the current row order.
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
	public BaseToolsFragmentAdapter(ToolsFragmentActivity toolsActivity)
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
	public ToolsFragmentActivity getToolsActivity()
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
		// Remembered for selectAll, which walks this parent's children; it is null until a row has
		// been bound.
		this.parent = parent;

		View view = convertView;
		if (view == null)
		{
			view = inflater.inflate(layout, parent, false);

			CheckBox check = (CheckBox) view.findViewById(R.id.check);
			// Added only on first inflation; a recycled row keeps its listener.
			check.setOnClickListener(this);
		}

		CheckBox check = (CheckBox) view.findViewById(R.id.check);
		// Must be refreshed on every bind, since recycled rows change position and onClick reads
		// the position from this tag.
		check.setTag(position);
		check.setChecked(checkedItems.contains(position));

		return view;
	}

	/**
	 * Listener for item clicks. Unchecks all items
	 */
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3)
	{
		// Empties the selection for every position; off-screen rows show the cleared state when
		// they are bound again.
		checkedItems.clear();

		for (int i = 0; i < arg0.getChildCount(); i++)
		{
			CheckBox check = (CheckBox) arg0.getChildAt(i).findViewById(R.id.check);
			// Rows without a check box are ignored.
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
		// Descending order keeps lower positions valid while higher ones are removed. For [0, 2],
		// item 2 is removed first, then item 0.
		Collections.sort(checkedItems, Collections.reverseOrder());

		for (Integer id : checkedItems)
		{
			removeItem(id); // remove checked item
		}

		// Positions no longer refer to the same items after the removals.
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

		// setChecked does not trigger onClick, so checkedItems is updated here for every position.
		checkedItems.clear();
		if (!isSelectAllChecked)
			for (int i = 0; i < getCount(); i++)
				checkedItems.add(i);

		// Updates visible rows; off-screen rows are restored from checkedItems when bound.
		for (int i = 0; i < parent.getChildCount(); i++)
		{
			CheckBox check = (CheckBox) parent.getChildAt(i).findViewById(R.id.check);

			if (isSelectAllChecked)
				check.setChecked(false);
			else
				check.setChecked(true);
		}

		// Toggles, so successive calls alternate between select all and deselect all.
		isSelectAllChecked = !isSelectAllChecked;
	}

	public Context getContext()
	{
		return context;
	}
}
