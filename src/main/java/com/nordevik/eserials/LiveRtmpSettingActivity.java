/*
 * Shows a screen with RTMP URL and key fields and start and stop buttons, whose enabled state
 * comes from a VideoView that other code registers statically through setSspVideoViewer. Both
 * buttons start disabled in onCreate, and onResume enables exactly one of them from getRtmpStarted
 * once a viewer is registered.
 */
package com.nordevik.eserials;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.nordevik.zstream.streamer.VideoView;

public class LiveRtmpSettingActivity extends Activity {
	/**
	 * Static, so it is shared by every instance and can be set before this activity exists; while
	 * it is null, onResume leaves both buttons disabled and the click handlers do nothing.
	 */
	static VideoView sspVideoViewer = null;
	EditText edtUrl, edtKey;
	Button btnStart, btnStop;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getIntent();

		setContentView(R.layout.activity_live_rtmp);

		edtUrl = (EditText) findViewById(R.id.live_rtmp_url);
		edtKey = (EditText) findViewById(R.id.live_rtmp_key);
		btnStart = (Button) findViewById(R.id.live_rtmp_start);
		btnStop = (Button) findViewById(R.id.live_rtmp_stop);
		
		btnStart.setEnabled(false);
		btnStart.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(sspVideoViewer != null)
					sspVideoViewer.getRtmpStarted();
			}
		});
		
		btnStop.setEnabled(false);
		btnStop.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(sspVideoViewer != null)
					sspVideoViewer.getRtmpStarted();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Example: if getRtmpStarted returns true, Start is disabled and Stop is enabled, so only
		// one of the two is usable at a time.
		if(sspVideoViewer != null) {
			boolean started = sspVideoViewer.getRtmpStarted();
			btnStart.setEnabled(!started);
			btnStop.setEnabled(started);
		}
	}
	
	static void setSspVideoViewer(VideoView videoViewer) {
		sspVideoViewer = videoViewer;
	}
	
}
