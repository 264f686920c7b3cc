/*
 * Hands data items to the forwarder on a dedicated Looper thread, in the order writeData queued
 * them. start() launches that thread and blocks until its handler exists. writeData and stop()
 * post messages to it, and MSG_QUIT ends the loop unless start() ran again meanwhile. The flags
 * and mHandler are shared between caller threads and the looper thread and change under
 * mReadyFence.
 */
package com.serenegiant.usb.encoder.biz;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

public class RtmpDataPusher implements Runnable
{
	private static final String TAG = "RtmpDataPusher";
	private static final boolean VERBOSE = false;

	public static final int RTMP_DATA_TYPE_VIDEO = 0;
	public static final int RTMP_DATA_TYPE_AUDIO = 1;

	private RtmpDataForwarder mDataForwarder;

	/**
	 * mReady means the handler accepts messages; mThreadRunning means a thread is inside run().
	 */
	private Object mReadyFence = new Object();
	private boolean mReady;
	private boolean mRunning;
	private boolean mThreadRunning;
	private volatile PuhserHandler mHandler;

	/**
	 * The array is kept by reference and forwarded later on another thread, so the caller should
	 * not refill it until forwardData has run.
	 */
	public static class RtmpData
	{
		public byte[] data;
		public int length;
		public long pts;
		public int dataType;

		public RtmpData(byte[] data, int length, long pts, int dataType)
		{
			this.data = data;
			this.length = length;
			this.pts = pts;
			this.dataType = dataType;
		}
	}

	public interface RtmpDataForwarder
	{
		public void forwardData(RtmpData data);

	}

	public RtmpDataPusher(RtmpDataForwarder dataForwarder)
	{
		mDataForwarder = dataForwarder;
    }

    public boolean isRunning()
	{
		synchronized (mReadyFence)
		{
			return mRunning;

		}

	}

	public void start()
	{
		android.util.Log.d(TAG, "Start RtmpDataPusher");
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
			// Example: stop() then start() before MSG_QUIT is handled leaves both flags true, so
			// this returns without posting MSG_START and the old thread keeps serving.
			if (mThreadRunning)
			{
				android.util.Log.w(TAG, "RtmpDataPusher thread already running");
				return;

			}

			mThreadRunning = true;

			new Thread(this, "RtmpDataPusher").start();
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

		// Read outside the lock; non-null because the wait above ends only once run() has set it.
		mHandler.sendMessage(mHandler.obtainMessage(MSG_START));

	}

	public void stop()
	{
		synchronized (mReadyFence)
		{
			mRunning = false;
			if (mReady == false)
			{
				return;

			}

		}

		// Both share one queue, so writes posted earlier are forwarded before the loop quits.
		mHandler.sendMessage(mHandler.obtainMessage(MSG_STOP));

		mHandler.sendMessage(mHandler.obtainMessage(MSG_QUIT));
		// Don't bother joining the thread; it will finish on its own, eventually.

	}

	public void writeData(RtmpData data)
	{
		PuhserHandler handler;
		synchronized (mReadyFence)
		{
			// Data written before start() or after quitting is dropped; the handler is copied
			// under the lock because run() nulls mHandler on exit.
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
		// Must precede creating the handler, which binds to this thread's looper.
		Looper.prepare();
		synchronized (mReadyFence)
		{
			mHandler = new PuhserHandler(this);
			mReady = true;
			mReadyFence.notifyAll();

		}

		Looper.loop();

		android.util.Log.d(TAG, "PuhserHandler thread exiting");
		// Notifying releases a start() waiting for this thread to end.
		synchronized (mReadyFence)
		{
			mReady = mThreadRunning = false;
			mHandler = null;
			mReadyFence.notifyAll();

		}

	}

	private static class PuhserHandler extends Handler
	{
		/**
		 * Weak, so queued messages don't keep the pusher alive; once it is collected, messages are
		 * logged and dropped.
		 */
		private WeakReference<RtmpDataPusher> mWeakPusher;

		public PuhserHandler(RtmpDataPusher pusher)
		{
			mWeakPusher = new WeakReference<RtmpDataPusher>(pusher);

		}

		@Override
		public void handleMessage(Message msg)
		{
			int what = msg.what;
			Object obj = msg.obj;

			RtmpDataPusher pusher = mWeakPusher.get();
			if (pusher == null)
			{
				android.util.Log.w(TAG, "PuhserHandler.handleMessage: RtmpDataPusher is null");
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
				pusher.handleWriteData((RtmpData) obj);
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
				// Only the four MSG_ codes are posted here; the exception propagates out of
				// Looper.loop().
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

	private void handleWriteData(RtmpData data)
	{
		mDataForwarder.forwardData(data);

	}

}
