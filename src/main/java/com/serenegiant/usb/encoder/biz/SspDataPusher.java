/*
 * Hands encoded samples, each with its MediaCodec buffer info, track index and format, to the
 * forwarder on a dedicated Looper thread, in queue order. start() launches the thread and waits
 * until run() has created the handler. writeData posts samples, while stop() posts MSG_STOP and
 * MSG_QUIT in that order. mReadyFence guards mReady, mRunning, mThreadRunning and mHandler across
 * caller threads and the looper thread.
 */
package com.serenegiant.usb.encoder.biz;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

public class SspDataPusher implements Runnable
{
	private static final String TAG = "SspDataPusher";
	private static final boolean VERBOSE = false;

	public static final int SSP_DATA_TYPE_VIDEO = 0;
	public static final int SSP_DATA_TYPE_AUDIO = 1;

	private SspDataForwarder mDataForwarder;

	/**
	 * Monitor for the flags; mReady marks a handler that accepts messages, and mThreadRunning a
	 * thread still inside run().
	 */
	private Object mReadyFence = new Object();
	private boolean mReady;
	private boolean mRunning;
	private boolean mThreadRunning;
	private volatile SspPuhserHandler mHandler;

	/**
	 * Array, buffer info and format are stored by reference and read later on the looper thread,
	 * so the caller must not reuse them before forwarding.
	 */
	public static class SspData
	{
		public byte[] data;
		public MediaCodec.BufferInfo bufferInfo;
		public int trackIndex;
		public MediaFormat mediaFormat;

		public SspData(byte[] data, int trackIndex, MediaCodec.BufferInfo bufferInfo, MediaFormat mediaFormat)
		{
			this.bufferInfo = bufferInfo;
			this.data = data;
			this.trackIndex = trackIndex;
			this.mediaFormat = mediaFormat;
		}
	}

	public interface SspDataForwarder
	{
		public void forwardData(SspData data);

	}

	public SspDataPusher(SspDataForwarder dataForwarder)
	{
		mDataForwarder = dataForwarder;
    }

    public boolean isRunning()
	{
		synchronized (this)
		{
			return mRunning;

		}

	}

	public void start()
	{
		android.util.Log.d(TAG, "Start SspDataPusher");
		synchronized (mReadyFence)
		{
			mRunning = true;
			// A thread whose looper MSG_QUIT has already stopped only has to leave run(); it is
			// waited out so a fresh one is launched. A thread still looping goes on: MSG_QUIT sees
			// mRunning and is dropped.
			while (mThreadRunning && !mReady)
			{
				try
				{
					mReadyFence.wait();

				}
				catch (InterruptedException ie)
				{
					;

				}

			}
			// Example: start() right after stop(), before MSG_QUIT runs, finds mReady and
			// mThreadRunning true and returns here; the existing thread keeps forwarding and no
			// MSG_START is posted.
			if (mThreadRunning)
			{
				android.util.Log.w(TAG, "SspDataPusher thread already running");
				return;

			}

			mThreadRunning = true;

			new Thread(this, "SspDataPusher").start();
			while (!mReady)
			{
				try
				{
					mReadyFence.wait();

				}
				catch (InterruptedException ie)
				{
					;

				}

			}

		}

		// Safe to read without the lock only because the loop above ended after run() assigned it.
		mHandler.sendMessage(mHandler.obtainMessage(MSG_START));

	}

	public void stop()
	{
		synchronized (mReadyFence)
		{
			mRunning = false;
			// Nothing is posted before the first start() or once the looper is quitting, since the
			// handler may be gone.
			if (mReady == false)
			{
				return;

			}

		}

		mHandler.sendMessage(mHandler.obtainMessage(MSG_STOP));
		// Queued after any earlier writes, so those are still forwarded before the loop stops.
		mHandler.sendMessage(mHandler.obtainMessage(MSG_QUIT));
		// Don't bother joining the thread; it will finish on its own, eventually.

	}

	public void writeData(SspData data)
	{
		SspPuhserHandler handler;
		synchronized (mReadyFence)
		{
			// Samples arriving before start() or after quitting are silently dropped; copying the
			// handler under the lock avoids run() nulling it between check and use.
			if (!mReady)
			{
				return;

			}
			handler = mHandler;

		}

		handler.sendMessage(handler.obtainMessage(MSG_WRITE_DATA, data));

	}

	@Override
	public void run()
	{
		// The handler constructed next attaches to this thread's looper, so the looper must exist
		// first.
		Looper.prepare();
		synchronized (mReadyFence)
		{
			mHandler = new SspPuhserHandler(this);
			mReady = true;
			mReadyFence.notifyAll();

		}

		Looper.loop();

		android.util.Log.d(TAG, "PuhserHandler thread exiting");
		// Resetting both flags and notifying lets a start() waiting here launch a fresh thread.
		synchronized (mReadyFence)
		{
			mReady = mThreadRunning = false;
			mHandler = null;
			mReadyFence.notifyAll();

		}

	}

	private static class SspPuhserHandler extends Handler
	{
		/**
		 * Weak so pending messages don't pin the pusher; after collection, messages only log a
		 * warning.
		 */
		private WeakReference<SspDataPusher> mWeakPusher;

		public SspPuhserHandler(SspDataPusher pusher)
		{
			mWeakPusher = new WeakReference<SspDataPusher>(pusher);

		}

		@Override
		public void handleMessage(Message msg)
		{
			int what = msg.what;
			Object obj = msg.obj;

			SspDataPusher pusher = mWeakPusher.get();
			if (pusher == null)
			{
				android.util.Log.w(TAG, "PuhserHandler.handleMessage: SspDataPusher is null");
				return;

			}

			switch (what)
			{
			case MSG_START:
				pusher.handleStart();
				break;
			case MSG_STOP:
                pusher.handleStop();
                break;
			case MSG_WRITE_DATA:
				pusher.handleWriteData((SspData) obj);
				break;

			case MSG_QUIT:
				synchronized (pusher.mReadyFence)
				{
					// start() came after stop(): this thread goes on serving it.
					if (pusher.mRunning)
					{
						break;

					}
					// From here writes are dropped, and start() waits for run() to end.
					pusher.mReady = false;

				}
				Looper.myLooper().quit();
				break;
			default:
				// Any code beyond the four MSG_ values throws out of Looper.loop().
				throw new RuntimeException("Unhandled msg what=" + what);

			}

		}

	}

	private static final int MSG_START = 0;
	private static final int MSG_STOP = 1;
	private static final int MSG_WRITE_DATA = 2;
	private static final int MSG_QUIT = 3;

	private void handleStart()
	{

	}

	private void handleStop()
	{

	}

	private void handleWriteData(SspData data)
	{
		mDataForwarder.forwardData(data);

	}

}
