/*
 * Runs a repeating callback on the main thread: startTimer posts a TimerRunnable at once, and each
 * run calls the listener and then reposts itself after mDelayMillis. stopTimer removes the pending
 * post and drops the runnable, which ends the cycle.
 */
package com.belrazo.mxds;

import android.os.Handler;
import android.os.Looper;

public class MXUITimer extends Handler{
	private class TimerRunnable implements Runnable 
	{
		public TimerRunnable() 
		{

		}
		public void run() 
		{
			if(mListener != null)
				mListener.onTimer();
			// Only the current runnable reposts itself, so after stopTimer or a restart, a run
			// already in progress does not reschedule.
			if(mTimerRun == this)
				postDelayed(this, mDelayMillis);
		}
	}
	public interface OnTimerListener
	{
		public void onTimer();
	}
	
	private int mDelayMillis;
	private OnTimerListener mListener;
	private TimerRunnable mTimerRun;
	
	public MXUITimer() {
		super(Looper.getMainLooper());
	}

	public void startTimer(OnTimerListener listener, int delayMillis)
	{
		if(mTimerRun != null) 
			stopTimer();
		mListener = listener;
		mDelayMillis = delayMillis;
		if(mTimerRun == null){
			mTimerRun = new TimerRunnable();
		}
		// The first tick uses post, not postDelayed, so it fires with no delay.
		post(mTimerRun);
	}

	public void stopTimer() {
		removeCallbacks(mTimerRun);
		mTimerRun = null;
	}


	}
