/*
 * Shows the about screen and turns its logo into a hidden switch: a run of quick taps on the logo,
 * each landing near the one before, flips the image edit mode flag stored through
 * EagleSharedReference. The stored flag is read into mOpen on every resume. onTouch checks each
 * ACTION_DOWN against the previous tap's time and raw screen position. The lifecycle, back and
 * finish callbacks report to AppActiveUtils, so moving between this app's screens keeps the camera
 * and BLE sessions open.
 */
package com.nordevik.eserials;

import android.app.Activity;
import android.content.Context;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.iv.ant.AntAgent;

public class AboutActivity extends Activity implements
		View.OnTouchListener {
	/**
	 * Value mTouchTimes must reach before the next close tap flips the mode; the first tap leaves
	 * it at zero, so the eighth tap of a run is the one that flips.
	 */
	public static final int OPEN_DEVELOPER_MODE_CLICK_TIMES = 6;
	private static final String TAG = AboutActivity.class.getName();
	private View mBtnCheckForUpdate;
	private Context mContext;

	private int mTouchTimes;
	private boolean mHaveTouch;
	private long mLastTouchTime;
	private PointF mLastTouchPoint;

	private EagleSharedReference mReference;
	private ImageView mLogoIv;

	/**
	 * Largest gap, in raw screen pixels, between two taps that still count as the same point.
	 */
	private static final int TOUCH_PERIOD_MAX_LONG_DISTANCE = 100;
	/**
	 * Longest gap, in milliseconds, between two taps of the same run.
	 */
	private static final int TOUCH_PERIOD_MAX_LONG_TIME = 750;
	private boolean mOpen;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mTouchTimes = 0;
		mHaveTouch = false;
		mContext = this;
		getActionBar().setDisplayShowHomeEnabled(false);
		mReference = EagleSharedReference.getSharedReference(this);
		setupUI();
	}

	private void setupUI() {
		setContentView(R.layout.activity_about);
		mLogoIv = (ImageView) findViewById(R.id.ImgLogo);
		mLogoIv.setOnTouchListener(this);
		mBtnCheckForUpdate = findViewById(R.id.upgradeCheckRelease);

		mBtnCheckForUpdate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
			}
		});
	}


	@Override
	protected void onPostResume() {
		super.onPostResume();
		// Read again on each resume, so the toast and the toggle below start from the stored
		// value.
		mOpen = mReference.getAppSharePreferenceBoolDefaultF(EagleSharedReference.REF_KEY_OPEN_IMAGE_EDIT_MODE);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// The first tap of a run only records its time and position; it adds nothing to the
			// count.
			if (!mHaveTouch) {
				mHaveTouch = true;
				mTouchTimes = 0;

				mLastTouchTime = System.currentTimeMillis();
				mLastTouchPoint = new PointF(event.getRawX(), event.getRawY());
			} else {
				PointF curPoint = new PointF(event.getRawX(), event.getRawY());
				int distancePeriodPoints = distance(curPoint, mLastTouchPoint);
				float periodTimes = System.currentTimeMillis() - mLastTouchTime;
				// Both limits are strict, so a tap exactly 100 px away or exactly 750 ms later
				// breaks the run.
				if (distancePeriodPoints < TOUCH_PERIOD_MAX_LONG_DISTANCE && periodTimes < TOUCH_PERIOD_MAX_LONG_TIME) {
					if (mTouchTimes == OPEN_DEVELOPER_MODE_CLICK_TIMES) {
						mHaveTouch = false;
						if (mOpen) {
							Toast.makeText(mContext, "Close Image Edit Mode!", Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(mContext, "Open Image Edit Mode!", Toast.LENGTH_SHORT).show();
						}
						mReference.setAppSharePreference(EagleSharedReference.REF_KEY_OPEN_IMAGE_EDIT_MODE, !mOpen);
						return true;
					} else {
						mTouchTimes++;
						mLastTouchTime = System.currentTimeMillis();
						mLastTouchPoint = curPoint;
					}
				} else {
					// A tap that is too far away or too late ends the run, and the tap after it
					// starts a new run.
					Toast.makeText(mContext, "Continue click Five Times at same point and min period!", Toast.LENGTH_SHORT).show();
					mHaveTouch = false;
				}
			}
		}
		// Returning true consumes every event, so the logo keeps getting the whole touch sequence.
		return true;
	}

	private int distance(PointF a, PointF b) {
		// Euclidean distance rounded to the nearest integer; for example, points 30 px apart on x
		// and 40 px apart on y give 50.
		return (int) Math.rint(Math.sqrt((a.x - b.x) * (a.x - b.x) + (a.y - b.y) * (a.y - b.y)));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		AntAgent.onPause(this);
		AppActiveUtils.onActivityPause(TAG);
	}

	@Override
	protected void onResume() {
		super.onResume();
		AntAgent.onResume(this);
		AppActiveUtils.onActivityResume(TAG);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		AppActiveUtils.onBackKeyPress(TAG);
	}

	@Override
	public void finish() {
		// Called before super.finish, so the pause that follows counts as moving within the app.
		AppActiveUtils.finish(TAG);
		super.finish();
	}
}
