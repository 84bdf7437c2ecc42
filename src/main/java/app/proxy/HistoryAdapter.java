/*
 * Binds HostRecord rows to Android's two-line list item, reusing a recycled row instead of
 * inflating a new one each time.
 */
package app.proxy;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import ydt.wujie.LaunchPad;

/**
 * Rows of the history and bookmark lists: each shows its title over its URL.
 */
public class HistoryAdapter extends ArrayAdapter<HostRecord> {
	public final ArrayList<HostRecord> items;

	public HistoryAdapter(LaunchPad pad, ArrayList<HostRecord> items) {
		super(pad, android.R.layout.simple_list_item_2, items);
		// The same list is handed to ArrayAdapter, so items and the adapter share one list.
		// Changes to it show after notifyDataSetChanged.
		this.items = items;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
		}
		// The title goes in the upper line and the url in the lower. A null field shows as blank
		// text.
		HostRecord record = getItem(position);
		((TextView) convertView.findViewById(android.R.id.text1)).setText(record.title);
		((TextView) convertView.findViewById(android.R.id.text2)).setText(record.url);
		return convertView;
	}
}
