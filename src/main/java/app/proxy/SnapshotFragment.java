/*
 * Fragment built from an ARG_PAGE index into LaunchPad.webViews. onCreate reads the index, and
 * onCreateView builds a vertical layout from that tab's title and snapshot bitmap.
 */
package app.proxy;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ydt.wujie.LaunchPad;
import ydt.wujie.MyWebView;
import ydt.wujie.TabActivity;

/**
 * One page of the tab list: the tab's snapshot under its title. A tap picks the tab shown.
 */
public class SnapshotFragment extends Fragment {
	public TabActivity tabActivity;
	public int pageIndex;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// onCreate runs before onCreateView, so pageIndex is set by the time the page is built. A
		// missing ARG_PAGE key yields Bundle's default of 0, which is the first tab.
		pageIndex = getArguments().getInt(TabActivity.ARG_PAGE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		MyWebView tab = LaunchPad.webViews.get(pageIndex);
		LinearLayout page = new LinearLayout(getActivity());
		page.setOrientation(LinearLayout.VERTICAL);
		TextView title = new TextView(getActivity());
		// A tab with no page title yet shows its URL instead.
		title.setText(tab.pageTitle != null ? tab.pageTitle : tab.currentUrl);
		ImageView snapshot = new ImageView(getActivity());
		snapshot.setImageBitmap(tab.getSnapshot());
		page.addView(title);
		page.addView(snapshot);
		page.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// tabActivity is read only at tap time, so it must be assigned before the page is
				// tapped.
				tabActivity.returnSelectedTab();
			}
		});
		return page;
	}
}
