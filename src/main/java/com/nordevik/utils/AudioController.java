/*
 * Scales PCM audio samples in place according to a volume setting and tracks peak levels for a VU
 * meter image. updateVolumeFloat and updateVolumeShort apply a gain of 10^((progress-48)/20) to
 * little-endian float or 16-bit samples and clip the results. When fresh is set, they record the
 * largest positive and smallest negative sample in pmax and nmin. updateImagePos then converts
 * those peaks into an index from 0 to 32 among drawables named vu00 to vu32, and it relies on an
 * earlier update call having set mfresh and mProgress.
 */
package com.nordevik.utils;

import android.content.Context;
import android.widget.ImageView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Formatter;

public class AudioController {
	private final String TAG = AudioController.class.getSimpleName();
	
	/**
	 * Progress 48 is unity gain (10^0 = 1); 68 gives 10 and 28 gives 0.1.
	 */
	public final int DEFAULT_AUDIO_PROGRESS = 48;
	/**
	 * 33 drawables, vu00 to vu32, one for each meter position from 0 to 32.
	 */
	private final int VU_METER_RES_CNT = 33;
	private int[] mVuMeterResIds = null;
	int pmax = 1;
	int nmin = 0;
	int pos = 0;
	
	int mProgress = 0;
	boolean mfresh = false;
	
	public void updateVolumeFloat(ByteBuffer bb, int readSize, int progress, boolean fresh) {
		float ratio = (float) Math.pow(10, (progress - DEFAULT_AUDIO_PROGRESS) / 20.0);
		mfresh = fresh;
		mProgress = progress;
		if (progress == 0) ratio = 0f;
		
        // Absolute get and put leave the buffer position alone, and the caller's byte order is
        // restored at the end.
        ByteOrder savedOrder = bb.order();
        bb.order(ByteOrder.LITTLE_ENDIAN);

		// readSize counts bytes, four per float, so any trailing partial sample is left untouched.
		for (int i = 0; i < (readSize / 4); i++) {
			float val = bb.getFloat(4 * i);
			val *= ratio;
			if (val < -1.0f) val = -1.0f;
			if (val > 1.0f) val = 1.0f;
			bb.putFloat(4 * i, val);
			if (mfresh) {
				// The clipped float is scaled to the 16-bit range for peak tracking, e.g. 0.5
				// becomes 16383.
				int sval = (int) (val * 32767);
				if ( sval > 0) {
					pmax = Math.max(pmax, sval);
				} else {
					nmin = Math.min(nmin, sval);
				}
			}
		}

        bb.order(savedOrder);
	}

	public void updateVolumeShort(ByteBuffer bb, int readSize, int progress, boolean fresh) {
	    float ratio = (float) Math.pow(10, (progress - DEFAULT_AUDIO_PROGRESS) / 20.0);
	    mfresh = fresh;
	    mProgress = progress;
	    if (progress == 0) ratio = 0f;

	    ByteOrder savedOrder = bb.order();
        bb.order(ByteOrder.LITTLE_ENDIAN);

	    for (int i = 0; i < (readSize / 2); i++) {
	        short val = bb.getShort(2 * i);
	        // Example: 20000 at ratio 2 gives 40000, which is clipped to 32767.
	        int ival = (int)(val * ratio);
	        if (ival < -32768) ival = -32768;
	        else if (ival > 32767) ival = 32767;
	        bb.putShort(2 * i, (short)ival);
	    	if (mfresh) {
				if ( ival > 0) {
					pmax = Math.max(pmax, ival);
				} else {
					nmin = Math.min(nmin, ival);
				}
			}
	    }

	    bb.order(savedOrder);
	}
	
	public void updateImagePos(Context context, ImageView img_vumeter) {
		
		if (mfresh) {
			double log2 = Math.log(2.0f);
			// nmin is turned into a positive magnitude capped at 32767, and pmax then holds the
			// larger of the two peaks.
			nmin = -Math.max(nmin, -32767);
			pmax = Math.max(pmax, nmin);
			// Example: a peak of 16483 becomes 16383, whose log2 is about 13.9999, ceil 14, so pos
			// = (14+1)*2 - round(0.0001) = 30; roughly two meter steps per doubling.
			pmax -= 100;
			if (pmax < 0) {
				pmax = 0;
			}
			double pmax_log = Math.log(pmax)/log2;

			double pmax_ceil = Math.ceil(pmax_log);
			pos = (int)pmax_ceil;
			pos++;
			pos *= 2;
			pos -= Math.round(pmax_ceil - pmax_log);
			
			if (pos > 32) {
				pos = 32;
			} else if (pos < 0) {
				pos = 0;
			}

			// The id table is built once, on first use; getIdentifier returns 0 for a name with no
			// matching drawable.
			if (mVuMeterResIds == null) {
				mVuMeterResIds = new int[VU_METER_RES_CNT];
				for (int i = 0; i < VU_METER_RES_CNT; ++i) {
			        Formatter formatter = new Formatter (new StringBuilder());
					formatter.format("vu%02d", i);
					String id_name = formatter.toString();
					mVuMeterResIds[i] = context.getResources().getIdentifier(id_name, "drawable",
							context.getPackageName());
					formatter.close();
				}
			}
			
			// Muted volume always shows the empty meter, whatever the peaks are.
			if (mProgress == 0) {
				pos = 0;
			}
			
			img_vumeter.setImageResource(mVuMeterResIds[pos]);
		}
	}
}
