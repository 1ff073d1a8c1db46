/*
 * Nested stopwatch for logging: tic pushes the current time, and each tac pops the newest start
 * and logs the elapsed milliseconds at verbose level while LOG is set.
 */
package com.torletro.yousnap.util;

import android.util.Log;

import java.util.Stack;

public class TicTac2
{
	private static final String TAG = "TicTac2";
	private final Stack<Long> tictac = new Stack<Long>();
	protected boolean LOG = true;

	protected void logError(long now, String message)
	{
		if (LOG)
			Log.i(TAG, "X_X [tic = N/A, tac = " + now + "] : " + message);
	}

	protected void logTac(String string)
	{
		if (LOG)
			Log.v(TAG, string);
	}

	public void reset()
	{
		tictac.clear();
	}

	public void setLog(boolean bLog)
	{
		LOG = bLog;
	}

	public void tac(String message)
	{
		Long now = System.currentTimeMillis();

		if (tictac.size() < 1)
		{
			logError(now, message);
		}
		else
		{
			Long back = tictac.pop();
			StringBuilder sb = new StringBuilder();
			// Depth is read after the pop, so the outermost pair logs with no indent; a tac with
			// nothing open logs an info line with tic shown as N/A instead.
			int indent = tictac.size();
			for (int i = 0; i < indent; ++i)
				sb.append(" ");
			sb.append("[").append(now - back).append("] : ").append(message);
			logTac(sb.toString());
		}
	}

	public void tac(String format, Object... args)
	{
		tac(String.format(format, args));
	}

	public void tic()
	{
		tictac.push(System.currentTimeMillis());
	}
}
