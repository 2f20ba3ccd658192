package com.dradavex.secondscreen.client;

import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.dradavex.secondscreen.client.channel.ByteChannel;
import com.dradavex.secondscreen.client.controls.basic.ButtonInputHandler;
import com.dradavex.secondscreen.client.controls.basic.ControlView;
import com.dradavex.secondscreen.client.controls.basic.ControlViewBuilder;
import com.dradavex.secondscreen.client.controls.parser.ControlScheme;
import com.dradavex.secondscreen.client.controls.parser.ControlSchemeParseTask;
import com.dradavex.secondscreen.client.controls.parser.ControlSchemeParser;
import com.dradavex.secondscreen.client.controls.parser.ParseDelegate;
import com.dradavex.secondscreen.client.controls.web.WebControls;
import com.dradavex.secondscreen.client.controls.web.WebControlsDelegate;
import com.dradavex.secondscreen.client.model.ByteChunk;
import com.dradavex.secondscreen.client.session.ControlsUrlListener;
import com.dradavex.secondscreen.client.session.InternalSession;
import com.dradavex.secondscreen.client.util.ExecutorUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Where the control UI and the status UI are shown. It will start in the
 * loading state (the loading layout with its progress bar), and as the
 * control scheme loads, the progress bar will update.
 * 
 * Once loading is complete, the controls are built and this view will
 * contain only the controls.
 */
public class SecondScreenView extends FrameLayout {

	/**
	 * Log tag for control scheme requests.
	 */
	private static final String TAG = "SecondScreenView";

	private InternalSession mSession;

	private ControlViewBuilder mControlBuilder;

	private WebControls mWebControls;

	/**
	 * -1 means no loading layout; addLoadingView() skips any value of 0 or below, so nothing is
	 * shown while loading.
	 */
	private int mLoadingLayoutResource = -1;

	/**
	 * Used unless the progress_bar attribute names another id; if the loading layout has no view
	 * with this id, every progress update is skipped.
	 */
	private int mProgressBarId = android.R.id.progress;

	private ProgressBar mProgressBar;

	private boolean mControlSchemeRequested;

	private ControlSchemeParseTask mParseTask;

	/**
	 * Raw update payloads that arrive before the controls are built, kept in arrival order and
	 * cleared by reset().
	 */
	private final List<byte[]> mPendingControlUpdates = new ArrayList<byte[]>();

	private final InternalParseDelegate mParseDelegate = new InternalParseDelegate();

	private final InternalUrlListener mUrlListener = new InternalUrlListener();

	private final InternalByteChannelDelegate mByteChannelDelegate = new InternalByteChannelDelegate();

	private final InternalWebControlsDelegate mWebControlsDelegate = new InternalWebControlsDelegate();

	public SecondScreenView(Context context) {
		super(context);
	}

	public SecondScreenView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		parseAttrs(attrs);
	}

	public SecondScreenView(Context context, AttributeSet attrs) {
		super(context, attrs);

		parseAttrs(attrs);
	}

	private void parseAttrs(AttributeSet attrs) {

		String namespace = "http://dradavex.com/secondscreen";

		mLoadingLayoutResource = attrs.getAttributeResourceValue(namespace,
			"loading_layout", mLoadingLayoutResource);

		mProgressBarId = attrs.getAttributeResourceValue(namespace,
			"progress_bar", mProgressBarId);

		// UI for layout XML
		if (isInEditMode()) {
			addLoadingView();
		}

	}

	private void addLoadingView() {

		// nothing to inflate without a loading layout
		if (mLoadingLayoutResource <= 0) {
			return;
		}

		Context context = getContext();

		if (context == null) {
			return;
		}

		LayoutInflater inflater = LayoutInflater.from(context);

		// With a null root the inflated view's own layout_* attributes are not applied; addView()
		// gives it the default FrameLayout params.
		View loadingView = inflater.inflate(mLoadingLayoutResource, null);

		addView(loadingView);

		mProgressBar = (ProgressBar) findViewById(mProgressBarId);

	}

	/**
	 * Binding a new session first resets the old one, so only one session ever delivers data to
	 * this view.
	 */
	void bindToSession(final InternalSession session) {

		if (session == mSession) {
			// unneccessary rebinding
			return;
		}

		if (mSession != null) {
			// the old session, if any, is no longer being displayed
			// stop receiving its messages and reset controls.
			reset();
		}

		// reset() removes all children, so after a rebind this puts the loading view back; an
		// existing child is left in place.
		if (getChildCount() == 0) {
			// kinda hacky.. ideally we'd know the right time to add, but this
			// is
			// a lazy case.
			addLoadingView();
		}

		mSession = session;
		mSession.setControlsView(this);

		// Does nothing until the view has a nonzero size; onSizeChanged() retries.
		requestControlScheme();

	}

	/**
	 * Returns the view to its unbound state. Children, the parse task, both control builders,
	 * session listeners and queued updates are all dropped, so the next binding requests a fresh
	 * scheme.
	 */
	public void reset() {

		removeAllViews();
		mProgressBar = null;

		if (mParseTask != null) {
			mParseTask.cancel();
			mParseTask = null;
		}

		if (mWebControls != null) {
			mWebControls.cleanUp();
			mWebControls = null;
		}

		if (mControlBuilder != null) {
			mControlBuilder.cleanUp();
			mControlBuilder = null;
		}

		if (mSession != null) {
			// set to null before detaching. if session disconnects, when it
			// calls
			// reset, mSession will already be null so avoid recursion.
			InternalSession session = mSession;
			mSession = null;
			session.setByteChannelDelegate(null);
			session.setControlsUrlListener(null);
			session.setMessageToJsListener(null);
			session.setControlsView(null);
		}

		mPendingControlUpdates.clear();
		mControlSchemeRequested = false;

	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		requestControlScheme();
	}

	/**
	 * Needs mControlBuilder and mSession to be set; callers only reach this after the controls are
	 * built.
	 */
	private void parseControlUpdate(byte[] data) {

		ControlSchemeParser parser = new ControlSchemeParser();

		ControlScheme scheme = parser.parseFromData(data);

		mControlBuilder.update(scheme);

		// have to send back an "update parsed" message.
		mSession.getRpcSender().sendInvoke("onUpdateParsed");

	}

	/**
	 * Sends at most one request per binding; reset() clears the flag. Both the session and a
	 * nonzero size are required because the scheme is laid out for this view's size.
	 */
	private void requestControlScheme() {

		if (mControlSchemeRequested) {
			return;
		} else if (mSession == null) {
			return;
		} else if (getWidth() <= 0 || getHeight() <= 0) {
			// not yet sized!
			return;
		}

		// control layout is constrained by the size of this view.
		int width = getWidth();
		int height = getHeight();

		Log.d(TAG, "requesting control scheme: (" + width + "," + height + ")");

		// Listeners go in before the request so no reply can arrive unhandled.
		mSession.setByteChannelDelegate(mByteChannelDelegate);
		mSession.setControlsUrlListener(mUrlListener);
		mSession.requestControlScheme(width, height);
		mControlSchemeRequested = true;

	}

	private void setControlView(View view) {

		// Both web control callbacks pass the same view, so the second call must not remove and
		// re-add it.
		if (getChildCount() == 1 && getChildAt(0) == view) {
			// already set
			return;
		}

		removeAllViews();
		addView(view);

		// download/parse progress bar is dropped immediately once
		// any component starts building the actual control.
		mProgressBar = null;

	}

	/**
	 * Without a call to super, no child view state is saved or restored either.
	 */
	@Override
	protected void dispatchSaveInstanceState(
		SparseArray<Parcelable> container) {
		// not implemented!. dont save anything.
	}

	@Override
	protected void dispatchRestoreInstanceState(
		SparseArray<Parcelable> container) {
		// not implememnted.. restore not called because nothing saved.
	}

	private class InternalUrlListener implements ControlsUrlListener {

		@Override
		public void onControlsUrl(String url) {

			mWebControls = new WebControls(getContext(), mSession
					.getRpcSender(), mWebControlsDelegate);

			// WebControlsDelegate is now responsible for adding the
			// WebControls view to the layout, once it is loaded
			// and receiving messages.
			mWebControls.load(url);

		}

	}

	private class InternalByteChannelDelegate implements
			ByteChannel.Delegate {

		@Override
		public void onByteChunkProgress(ByteChunk chunk) {
			// provide feedback while the control scheme is loading
			if (chunk.setId.equals("testXML")
					&& mProgressBar != null) {
				// The secondary bar shows bytes received so far. For example, startByte 4096 plus
				// chunkSize 1024 of totalSize 10000 gives 5120/10000.
				mProgressBar.setMax(chunk.totalSize);
				mProgressBar.setSecondaryProgress(chunk.startByte + chunk.chunkSize);
			}
		}

		@Override
		public void onByteChunkComplete(ByteChunk chunk, byte[] data) {
			if (chunk.setId.equals("testXML")) {

				if (mProgressBar != null) {
					mProgressBar.setMax(chunk.totalSize);
					mProgressBar.setSecondaryProgress(chunk.startByte + chunk.chunkSize);
				}

				// A newer full scheme replaces any parse still running, so only the latest one is
				// handled.
				if (mParseTask != null) {
					mParseTask.cancel();
				}

				// Parsed for the current size; width and height are above 0 here because a request
				// is only sent once sized.
				mParseTask = new ControlSchemeParseTask(data, mParseDelegate,
						getWidth(), getHeight());

				ExecutorUtils.execute(mParseTask);

			} else if (chunk.setId.equals("updateXML")) {

				// updates can only be applied once the controls are built;
				// until then they are queued.

				if (mControlBuilder != null) {
					parseControlUpdate(data);
				} else {
					// have to wait
					mPendingControlUpdates.add(data);
				}

			}

		}

	}

	/**
	 * When the control scheme is parsed, the control view is built and shown.
	 */
	private class InternalParseDelegate implements ParseDelegate {

		@Override
		public void handleControlScheme(ControlScheme scheme) {

			// These flags only ever switch input on; nothing in this view switches it off.
			if (scheme.isAccelerometerEnabled()) {
				mSession.enableAccelerometer(true);
			}

			if (scheme.isTouchEnabled()) {
				mSession.enableTouch(true);
			}

			// controlBuilder knows about Controls which have to be fed (and
			// updated)
			mControlBuilder = new ControlViewBuilder(getContext(),
					new ButtonInputHandler(mSession.getRpcSender()));

			mControlBuilder.setDpadHandler(mSession.getDpadHandler());
			mControlBuilder.setSliderHandler(mSession.getSliderHandler());

			// Queued updates are applied in arrival order, after the build and before the view is
			// shown, so the first frame already includes them.
			ControlView controlView = mControlBuilder.build(scheme);

			// apply updates that arrived before the controls were built
			for (byte[] data : mPendingControlUpdates) {
				parseControlUpdate(data);
			}
			mPendingControlUpdates.clear();

			controlView.setTransformedTouchListener(mSession.getTouchListener());

			setControlView(controlView);
			mSession.sendControlSchemeParsed();
		}

		@Override
		public void setParseProgress(int progress) {

			if (mProgressBar != null) {
				mProgressBar.setProgress(progress);
			}
		}

	}

	private class InternalWebControlsDelegate implements
			WebControlsDelegate {

		@Override
		public void onWebControlsReady() {

			setControlView(mWebControls.getView());
			// Wired up before the listener is set and before parsing is reported, so messages have
			// somewhere to go.
			mWebControls.onMessageToJs(mSession);
			mSession.setMessageToJsListener(mWebControls);
			mSession.sendControlSchemeParsed();

		}

		@Override
		public void onWebControlsLoaded() {
			// ready to be added to view.
			setControlView(mWebControls.getView());
		}

		@Override
		public void onWebControlsLoadFailed() {
			// let the session handle the failure.
			mSession.onFailedToLoadControls();
		}

		@Override
		public void onWebControlsProgress(int progress) {

			if (mProgressBar != null) {
				// Web load progress is a percentage, so the max left over from byte counts is
				// replaced.
				mProgressBar.setMax(100);
				mProgressBar.setProgress(progress);
			}

		}
	}

}
