/*
 * Runs the native onPostMessageAtUiThread callback on the Android main thread: postMessage wraps
 * its four long arguments in a Runnable and queues it on one shared Handler bound to the main
 * Looper, so the callback runs later rather than inside postMessage.
 */
package com.belrazo.audio;

import android.os.Handler;
import android.os.Looper;

public class UIThreadSwitcher
{
	private native void onPostMessageAtUiThread(long srcObj, long idiMsg, long iWPara, long iLPara);

	public void postMessage(final long srcObj, final long idiMsg, final long iWPara, final long iLPara)
	{
		HandlerOnUIThread.getInstance().post(new Runnable()
		{
			@Override
			public void run()
			{
				onPostMessageAtUiThread(srcObj, idiMsg, iWPara, iLPara);
			}
		});
	}

	private static class HandlerOnUIThread
	{
		private Handler m_handler = null;
		private static HandlerOnUIThread m_instance = null;

		private HandlerOnUIThread()
		{
			m_handler = new Handler(Looper.getMainLooper());
		}

		/**
		 * Synchronized so that concurrent first calls still create only one Handler.
		 */
		public static synchronized HandlerOnUIThread getInstance()
		{
			if (m_instance == null)
				m_instance = new HandlerOnUIThread();

			return m_instance;
		}

		public void post(Runnable r)
		{
			m_handler.post(r);
		}
	}
}
