/*
 * Lists the QR items stored by the QRManager singleton, one row each, with the content as the
 * title and the creation time as the summary. Colours, fonts and sizes for both lines come from
 * the ApplicationConfiguration. clear() empties both the shown list and the stored history.
 */
package com.talreria.core.ui.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talreria.core.R;
import com.talreria.core.Utils;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.QRItem;
import com.talreria.core.resources.QRManager;

import java.util.ArrayList;

public class QRItemsHistoryListAdapter extends BaseAdapter {
	
	private Context context;
	private ArrayList<QRItem> items;
	private LayoutInflater inflater;
	private ApplicationConfiguration ac;	
	public QRItemsHistoryListAdapter(Context context, ApplicationConfiguration ac) {
		this.context = context;
		// The inflater is fetched once and reused for every new row.
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Items are loaded only here; this adapter has no reload method.
		items = QRManager.getInstance().getAllQRItems();
		this.ac = ac;		
	}
	
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public QRItem getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as it is, and only missing rows are inflated.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.qr_history_item, parent, false);			
		}
		
		QRItem item = getItem(position);
		
		TextView title = (TextView) convertView.findViewById(R.id.title);
		
		title.setTextColor(Utils.getColorValue(ac.getTableTextPrimaryColor()));
		Typeface typeface = Utils.getTypeface(context, ac.getTableCellPrimaryFontName());
		if (typeface != null) {  
             title.setTypeface(typeface);  
        }  

		// A size of 0 means the layout's text size stays.
		if (ac.getTableCellPrimaryFontPoints() != 0){
			title.setTextSize((float)ac.getTableCellPrimaryFontPoints());
		}
		
		title.setText(item.getContent());

		TextView created = (TextView) convertView.findViewById(R.id.summary);
		created.setTextColor(Utils.getColorValue(ac.getTableTextSecondaryColor()));
		typeface = Utils.getTypeface(context, ac.getTableCellSecondaryFontName()); 
		if (typeface != null) {  
             created.setTypeface(typeface);  
        }  

		if (ac.getTableCellSecondaryFontPoints() != 0){
			created.setTextSize((float)ac.getTableCellSecondaryFontPoints());
		}
		
		// The creation time is formatted with the shared Utils.DATE_TIME_FORMAT pattern.
		created.setText(Utils.DATE_TIME_FORMAT.format(item.getCreated()));
		return convertView;
	} 
	
	/**
	 * Clear the items.
	 */
	public void clear() {
		// The local list is emptied and the view refreshed before the manager's stored items are
		// cleared.
		items.clear();
		notifyDataSetChanged();		
		QRManager.getInstance().clearQRItems();
	}
	
}
