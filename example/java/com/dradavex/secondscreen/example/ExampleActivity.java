/*
 * Wires a SecondScreenClient into an activity: onCreate builds it from the Intent's registry host
 * and port, makes the activity its host listener, hands it the layout's SecondScreenView and
 * starts it, and onDestroy stops it. The mConnectRequested flag keeps one connect request
 * outstanding at a time. It is set when the first non-empty host list arrives and cleared when
 * that host reports a failure, so the next list change retries with whichever host is then first.
 */
package com.dradavex.secondscreen.example;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.dradavex.secondscreen.client.HostInfo;
import com.dradavex.secondscreen.client.SecondScreenClient;
import com.dradavex.secondscreen.client.SecondScreenView;
import com.dradavex.secondscreen.client.net.RegistryConnection;

import java.util.List;

/**
 * The app's part: shows a SecondScreenView, lists the registry's hosts as they change and asks the
 * first one listed to connect. The registry's host name and port come in the launching Intent.
 */
public class ExampleActivity extends Activity implements RegistryConnection.ChangeListener {

	public static final String EXTRA_REGISTRY_HOST = "registry_host";

	public static final String EXTRA_REGISTRY_PORT = "registry_port";

	public static final String APP_ID = "example";

	private static final String TAG = "ExampleActivity";

	private SecondScreenClient mClient;

	private boolean mConnectRequested;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.example);

		// A missing port extra gives 0, which is passed on as the registry port unchanged.
		mClient = new SecondScreenClient(this, getIntent().getStringExtra(EXTRA_REGISTRY_HOST),
				getIntent().getIntExtra(EXTRA_REGISTRY_PORT, 0), APP_ID);
		mClient.setHostListener(this);
		mClient.setControlsView((SecondScreenView) findViewById(R.id.controls));
		mClient.start();
	}

	@Override
	protected void onDestroy() {
		mClient.stop();
		super.onDestroy();
	}

	@Override
	public void onHostListChanged(List<HostInfo> hosts) {
		for (HostInfo host : hosts) {
			Log.i(TAG, "Host: " + host.getName() + " (" + host.getId() + ")");
		}
		// Without the flag, every later list change would send another request to the first host.
		if (!mConnectRequested && !hosts.isEmpty()) {
			mConnectRequested = true;
			mClient.connectToHost(hosts.get(0));
		}
	}

	@Override
	public void handleHostConnectFailed(String deviceId) {
		Log.w(TAG, "Host " + deviceId + " could not connect");
		mConnectRequested = false;
	}
}
