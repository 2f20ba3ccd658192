/*
 * Runs the layout parse as a Runnable and passes its results back through a Handler. Progress byte
 * counts and the finished ControlScheme travel as messages to a ParseDelegate, so the delegate is
 * called on the handler's thread, not on the thread that runs the parse. The delegate is held
 * weakly, and cancel drops every later message.
 */
package com.dradavex.secondscreen.client.controls.parser;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public class ControlSchemeParseTask implements Runnable
{
	/**
	 * Message codes: UPDATE_PROGRESS carries the byte count in arg1, and GOT_CONTROLS carries the
	 * scheme in obj.
	 */
	private static final int UPDATE_PROGRESS = 1;
	private static final int GOT_CONTROLS = 2;
	
	private static class InternalHandler extends Handler
	{
		/**
		 * The weak reference means queued messages do not keep the delegate alive; once it is
		 * cleared or collected, handleMessage returns without acting.
		 */
		private final WeakReference<ParseDelegate> mReference;

		InternalHandler(ParseDelegate delegate)
		{
			mReference = new WeakReference<ParseDelegate>(delegate);
		}

		public void cancel()
		{
			// Messages that are already queued stay queued but are ignored when handled, because
			// get then returns null.
			mReference.clear();
		}

		@Override
		public void handleMessage(final Message msg)
		{
			final ParseDelegate delegate = mReference.get();
			if (delegate == null)
				return;

			switch (msg.what)
			{
			case UPDATE_PROGRESS:
				delegate.setParseProgress(msg.arg1);
				break;
			case GOT_CONTROLS:
				delegate.handleControlScheme((ControlScheme) msg.obj);
				break;
			default:
				break;
			}
		}

	}
	
	
	private final byte[] mLayoutData;

	private final InternalHandler mHandler;
	private final int mWidth, mHeight;

	public ControlSchemeParseTask(byte[] layoutData, ParseDelegate delegate,
	    int w, int h)
	{
		mLayoutData = layoutData;
		// The Handler is built here, so it binds to the Looper of the thread constructing the
		// task, and that thread must have a Looper.
		mHandler = new InternalHandler(delegate);
		mWidth = w;
		mHeight = h;
	}

	public void cancel()
	{
		mHandler.cancel();
	}

	/**
	 * Parses synchronously on whichever thread calls run; only the resulting messages cross to the
	 * handler's thread.
	 */
	public void run()
	{
		final ControlSchemeParser parser = new ControlSchemeParser();
		parser.setDisplaySize(mWidth, mHeight);
		parser.setProgressHandler(new ControlSchemeParser.ProgressHandler()
		{
			public void setProgress(int bytesRead)
			{
				// Posts one message per progress callback, passing the parser's cumulative byte
				// count as arg1.
				mHandler.sendMessage(mHandler.obtainMessage(UPDATE_PROGRESS, bytesRead, 0));
			}
		});

		final ControlScheme scheme = parser.parseFromData(mLayoutData);

		if (scheme != null)
		{
			mHandler.sendMessage(mHandler.obtainMessage(GOT_CONTROLS, 0, 0, scheme));
		}
	}
}
