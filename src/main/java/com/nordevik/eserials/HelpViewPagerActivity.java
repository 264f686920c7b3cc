/*
 * Shows a swipeable set of help pages. onCreate hands the string array from the "pages" extra to a
 * ViewPagerFragmentAdapter and attaches that adapter to the layout's pager. The lifecycle hooks
 * report resume, pause, back key and finish to AppActiveUtils under this screen's tag.
 */
package com.nordevik.eserials;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.nordevik.widget.ViewPagerFragmentAdapter;

/**
 * Pages through the help pages named in the "pages" extra (HelpPageMapping's page names), one
 * ViewPagerFragment a page; each page sets the action bar title and menu icon.
 */
public class HelpViewPagerActivity extends FragmentActivity {
	/**
	 * Name reported to AppActiveUtils by every lifecycle hook of this screen.
	 */
	private static final String TAG = "HelpViewPagerActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help_view_pager);
		ViewPagerFragmentAdapter adapter = new ViewPagerFragmentAdapter(getSupportFragmentManager());
		adapter.setPages(getIntent().getStringArrayExtra("pages"));
		ViewPager pager = (ViewPager) findViewById(R.id.helpViewPager);
		pager.setAdapter(adapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppActiveUtils.onActivityResume(TAG);
	}

	@Override
	protected void onPause() {
		super.onPause();
		AppActiveUtils.onActivityPause(TAG);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		AppActiveUtils.onBackKeyPress(TAG);
	}

	@Override
	public void finish() {
		// The tag is reported before the activity itself finishes.
		AppActiveUtils.finish(TAG);
		super.finish();
	}
}
