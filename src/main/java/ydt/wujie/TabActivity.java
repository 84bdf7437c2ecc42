/*
 * Shows each open web view tab as a swipeable snapshot page with a matching row of radio buttons,
 * and reports the user's choice back to the launching activity through a "tabaction" result extra.
 * onCreate builds one SnapshotFragment per entry of LaunchPad.webViews and hands them to a
 * FragmentPagerAdapter. Page swipes and radio checks keep viewPager, radioGroup and currentTab in
 * step. delTab removes a tab from both LaunchPad's shared list and the local tabs list, so the two
 * lists must keep the same length and order. Tapping the pager returns the current index, and
 * addTab returns "-1" while fewer than eight tabs exist.
 */
package ydt.wujie;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.PagerTitleStrip;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import app.proxy.SnapshotFragment;

import java.util.ArrayList;

@SuppressWarnings("deprecation")
public class TabActivity extends FragmentActivity
{

	public static final String ARG_PAGE = "page";
	public ArrayList<SnapshotFragment> tabs = null;
	public FragmentManager pageSource = null;
	public PagerAdapter pagerAdapter;
	public ViewPager viewPager;
	public int tabCount = 0;
	public PagerTitleStrip titleStrip = null;
	public RadioGroup radioGroup;
	public int currentTab = 0;
	public class TabPagerAdapter extends FragmentPagerAdapter
	{

		@Override
		public int getItemPosition(Object object)
		{
			// Looking the fragment up in tabs lets the notifyDataSetChanged call in delTab move
			// surviving pages to their shifted indices.
			if (tabs.contains(object))
			{
				return tabs.indexOf(object);
			}
			// the page is gone, so the pager drops it
			return POSITION_NONE;
		}

		@Override
		public CharSequence getPageTitle(int position)
		{

			// The title uses the web view's page title when it has non-blank text, and otherwise
			// its current URL. position indexes LaunchPad.webViews, so that list must match tabs.
			if (LaunchPad.webViews.get(position).pageTitle != null && LaunchPad.webViews.get(position).pageTitle.trim().length() != 0)
			{
				return LaunchPad.webViews.get(position).pageTitle;

			}

			return LaunchPad.webViews.get(position).currentUrl;
		}

		@Override
		public int getCount()
		{
			return tabs.size();
		}

		@Override
		public Fragment getItem(int position)
		{
			return tabs.get(position);
		}

		public TabPagerAdapter(FragmentManager fm)
		{
			super(fm);
		}

	}
	public class TabPageTransformer implements ViewPager.PageTransformer
	{
		private static final float MIN_SCALE = 0.85f;
		private static final float MIN_ALPHA = 0.5f;

		@Override
		public void transformPage(View view, float position)
		{
			// Pages more than one full width away from the centre are hidden entirely.
			if (position < -1 || position > 1)
			{
				view.setAlpha(0f);
				return;
			}
			// Pages shrink towards MIN_SCALE and fade towards MIN_ALPHA as they leave the centre.
			float scale = Math.max(MIN_SCALE, 1 - Math.abs(position));
			// Example: position 0.1 on a view 600 wide and 1000 high gives scale 0.9, vertMargin
			// 50 and horzMargin 30, so translationX is -30 + 25 = -5 and alpha is 0.5 + (0.05 /
			// 0.15) * 0.5 ≈ 0.67.
			float vertMargin = view.getHeight() * (1 - scale) / 2;
			float horzMargin = view.getWidth() * (1 - scale) / 2;
			view.setTranslationX(position < 0 ? horzMargin - vertMargin / 2 : -horzMargin + vertMargin / 2);
			view.setScaleX(scale);
			view.setScaleY(scale);
			view.setAlpha(MIN_ALPHA + (scale - MIN_SCALE) / (1 - MIN_SCALE) * (1 - MIN_ALPHA));
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate( savedInstanceState);
		setContentView(R.layout.tab_main);
		tabCount = LaunchPad.webViews.size();
		currentTab = LaunchPad.currentTab;
		// Each fragment gets a reference to this activity and its index under ARG_PAGE.
		tabs = new ArrayList<SnapshotFragment>(tabCount);
		for (int i = 0;i < tabCount;i++)
		{
			SnapshotFragment snapFragment = new SnapshotFragment();
			snapFragment.tabActivity = this;
			Bundle bundle = new Bundle();
			bundle.putInt(ARG_PAGE, i);
			snapFragment.setArguments(bundle);
			tabs.add(snapFragment);

		}
		viewPager = (ViewPager)findViewById(R.id.pager);
		titleStrip = (PagerTitleStrip)findViewById(R.id.pager_title_strip);
		// Alpha 0 for non-primary titles leaves only the centred page's title visible.
		titleStrip.setNonPrimaryAlpha(0);
		pageSource = getSupportFragmentManager();
		pagerAdapter = new TabPagerAdapter(pageSource);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setPageTransformer(true, new TabPageTransformer());
		viewPager.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v)
				{
					TabActivity.this.returnSelectedTab();

				}
			});
		viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener(){

				@Override
				public void onPageSelected(int position)
				{
					currentTab = position;
					// Radio button ids equal page indices, so check(position) selects the matching
					// button. That fires onCheckedChanged, which sets the pager to the page it
					// already shows.
					radioGroup.check(position);

				}
			});
		// A limit equal to the tab count keeps every page attached instead of recreating pages on
		// swipe.
		viewPager.setOffscreenPageLimit(tabCount);
		radioGroup = (RadioGroup) this.findViewById(R.id.radioGroup);
		LayoutInflater layoutInflater = LayoutInflater.from(this);
		for (int i = 0;i < tabCount;i++)
		{
			RadioButton radioButton = (RadioButton)layoutInflater.inflate(R.layout.tab_radio, null);
			// Using the index as the id is what lets page positions and checked ids be used
			// interchangeably.
			radioButton.setId(i);
			if (i == 0)
			{
				radioButton.setChecked(true);
			}
			radioGroup.addView(radioButton);
		}
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){

				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId)
				{
					TabActivity.this.viewPager.setCurrentItem(checkedId);
					TabActivity.this.currentTab = checkedId;

				}
			});
		// This moves the selection from button 0 to LaunchPad.currentTab. Through the listener, it
		// also scrolls the pager to that page.
		radioGroup.check(currentTab);
	}

	public void addTab(View view)
	{

		// At eight tabs no new tab is requested. Instead, a toast is shown and every web view
		// stops supporting multiple windows.
		if (tabs.size() >= 8)
		{
			Toast.makeText(this.getApplicationContext(), R.string.tablimited, Toast.LENGTH_LONG).show();
			for (int i = 0;i < tabs.size();i++)
			{
				LaunchPad.webViews.get(i).getSettings().setSupportMultipleWindows(false);     
				LaunchPad.webViews.get(i).getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
			}
			return;

		}

		Intent intent = new Intent();
		// "-1" sets this result apart from returnSelectedTab, which sends a tab index as a decimal
		// string such as "2".
		intent.putExtra("tabaction", "-1");
		this.setResult(RESULT_OK, intent);
		this.finish();

	}
	@Override
	public void finish()
	{
		super.finish();
	}
	public void returnSelectedTab()
	{
		Intent intent = new Intent();
		intent.putExtra("tabaction", "" + currentTab);
		this.setResult(RESULT_OK, intent);
		this.finish();
	}
	public void delTab(View view)
	{

		// The last remaining tab cannot be deleted.
		if (tabs.size() == 1)
			return;
		// theTab snapshots the page being deleted before LaunchPad.currentTab is adjusted.
		int theTab = currentTab;
		//同步切换标签
		if (theTab < LaunchPad.webViews.size())
		{
			if (LaunchPad.webViews.size() == 0 || LaunchPad.webViews.size() == 1)
			{
				LaunchPad.currentTab = 0;
			}
			else
			{
				if (LaunchPad.currentTab == theTab)
				{
					if (theTab == LaunchPad.webViews.size() - 1)
					{
						// Deleting the last index, for example 3 of 4, selects tab 2 and stores
						// selectTab's result as the new current tab.
						LaunchPad.currentTab = LaunchPad.selectTab(theTab - 1);
					}
					else
					{
						// the next tab takes over this index once the current one is removed
						LaunchPad.selectTab(theTab + 1);
					}
					LaunchPad.webViews.get(theTab).destroy();
					LaunchPad.webViews.remove(theTab);
				}
				else if (LaunchPad.currentTab >= theTab)
				{
					// This branch runs only when the current tab lies after the deleted one. For
					// example, deleting 1 while 3 is current makes 2 current.
					LaunchPad.webViews.get(theTab).destroy();
					LaunchPad.webViews.remove(theTab);
					LaunchPad.currentTab -= 1;
				}
				else
				{
					LaunchPad.webViews.get(theTab).destroy();
					LaunchPad.webViews.remove(theTab);
				}


				// The tab counter text shows the new number of web views.
				LaunchPad.tabText.setText(""+LaunchPad.webViews.size());  
				theTab = LaunchPad.currentTab;  
			}
		}

		//同步切换标签结束
		tabCount = LaunchPad.webViews.size();
		// The local fragment is removed at the same index as the web view.
		tabs.get(currentTab).onDestroy();
		tabs.remove(currentTab);
		// tabCount now equals tabs.size(). Renumbering makes fragments after the gap match the
		// shifted web view indices, so removing 1 from four tabs turns old 2 and 3 into 1 and 2.
		for (int i = 0;i < tabCount;i++)
		{
			tabs.get(i).pageIndex = i;
		}
		viewPager.getAdapter().notifyDataSetChanged();
		viewPager.setOffscreenPageLimit(tabCount);
		// Removing the last button rather than the deleted one keeps the button ids contiguous
		// from 0 to tabCount - 1.
		radioGroup.removeViewAt(tabCount);
		// Clamp after deleting the final page. For example, currentTab 3 with three tabs left
		// becomes 2.
		if (currentTab >= tabs.size())
		{
			currentTab = tabs.size() - 1;
		}
		radioGroup.check(currentTab);
		// Below the limit again, so every web view supports multiple windows once more.
		for (int i = 0;i < tabs.size();i++)
		{       
			LaunchPad.webViews.get(i).getSettings().setSupportMultipleWindows(true);     
			LaunchPad.webViews.get(i).getSettings().setJavaScriptCanOpenWindowsAutomatically(false);		}

	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		try
		{
			// Fragment and pager teardown errors are swallowed so that destruction completes.
			tabs.clear();
			tabs = null;
			viewPager.setVisibility(View.GONE);
			viewPager.removeAllViews();
		}
		catch (Throwable e)
		{}
	}

}
