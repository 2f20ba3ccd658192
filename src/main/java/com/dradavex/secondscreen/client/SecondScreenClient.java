/*
 * Owns one RegistryConnection for its whole life and, from start on, one LocalDevice and one
 * SmartConnection. Each connecting host gets a fresh GameSession, which becomes the
 * SmartConnection's packet handler and is bound to the controls view. The client itself receives
 * the device, abort, version and registry callbacks and forwards them to the listeners the app
 * set, each of which may be null. Only one host session exists at a time, and stop uses the
 * connection that start creates, so it must follow start.
 */
package com.dradavex.secondscreen.client;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.dradavex.secondscreen.client.device.AddressSource;
import com.dradavex.secondscreen.client.device.Device;
import com.dradavex.secondscreen.client.device.DeviceListener;
import com.dradavex.secondscreen.client.device.LocalDevice;
import com.dradavex.secondscreen.client.net.RegistryConnection;
import com.dradavex.secondscreen.client.net.SmartConnection;
import com.dradavex.secondscreen.client.net.VersionFailureHandler;
import com.dradavex.secondscreen.client.net.WifiStatus;
import com.dradavex.secondscreen.client.session.GameSession;
import com.dradavex.secondscreen.client.session.SessionAbortHandler;

import java.util.List;
import java.util.UUID;

/**
 * The library's start. Finds hosts through the registry, asks a chosen host to connect, and runs a
 * GameSession for the host that connects, shown in the app's SecondScreenView. Call from the main
 * thread; every listener is called there too.
 */
public class SecondScreenClient implements DeviceListener, SessionAbortHandler,
		VersionFailureHandler, RegistryConnection.ChangeListener {

	private static final String TAG = "SecondScreenClient";

	private final Context mContext;

	private final RegistryConnection mRegistry;

	private LocalDevice mLocalDevice;

	private SmartConnection mConnection;

	private GameSession mSession;

	private Device mHostDevice;

	private SecondScreenView mControlsView;

	private RpcTarget mSdkRpcHandler;

	private RegistryConnection.ChangeListener mHostListener;

	private DeviceListener mDeviceListener;

	private VersionFailureHandler mVersionFailureHandler;

	public SecondScreenClient(Context context, String registryHost, int registryPort,
			String appId) {
		mContext = context;
		mRegistry = new RegistryConnection(registryHost, registryPort, appId);
		// The client hears host list changes first and forwards them to mHostListener.
		mRegistry.setDelegate(this);
	}

	public void start() {
		TypeRegistryBuilder.init();
		// A new random id is made on every start, so each start presents this phone as a different
		// device.
		mLocalDevice = new LocalDevice(Build.MODEL, UUID.randomUUID().toString(),
				new AddressSource(mContext));
		// Started before the registry connects, so the address it registers carries both ports.
		mConnection = new SmartConnection(this, mLocalDevice, this);
		mConnection.start();
		mRegistry.setLocalDevice(mLocalDevice);
		mRegistry.setWifiStatus(WifiStatus.fromContext(mContext));
		mRegistry.connect();
	}

	/**
	 * Disconnects the host, if any, closes the registry connection and the phone's ports.
	 */
	public void stop() {
		// The registry closes first, then the host is disconnected while the connection is still
		// open, and the connection closes last.
		mRegistry.close();
		if (mHostDevice != null) {
			mConnection.disconnectDevice(mHostDevice);
		}
		mConnection.close();
	}

	public List<HostInfo> getHosts() {
		return mRegistry.getHosts();
	}

	/**
	 * Asks the host, through the registry, to connect to this device.
	 */
	public void connectToHost(HostInfo host) {
		mRegistry.requestConnectionFrom(host);
	}

	public void setControlsView(SecondScreenView view) {
		mControlsView = view;
		// Binding at once covers a view set after a host has already connected; otherwise
		// onDeviceConnected binds it later.
		if (mSession != null) {
			view.bindToSession(mSession);
		}
	}

	public void sendSdkRpc(String methodName, Object... params) {
		// With no session the call is dropped, not queued.
		if (mSession != null) {
			mSession.sendSdkRpc(methodName, params);
		}
	}

	/**
	 * Kept and given to every new session. Host SDK invokes wait until it is set.
	 */
	public void setSdkRpcHandler(RpcTarget handler) {
		mSdkRpcHandler = handler;
		if (mSession != null) {
			mSession.setSdkRpcHandler(handler);
		}
	}

	public void setHostListener(RegistryConnection.ChangeListener listener) {
		mHostListener = listener;
	}

	public void addRegistryConnectionListener(RegistryConnectionListener listener) {
		mRegistry.addConnectionListener(listener);
	}

	public void setDeviceListener(DeviceListener listener) {
		mDeviceListener = listener;
	}

	public void setVersionFailureHandler(VersionFailureHandler handler) {
		mVersionFailureHandler = handler;
	}

	@Override
	public void onDeviceConnected(Device device) {
		Log.d(TAG, "Host connected: " + device);
		// A host connecting while another is held replaces its session, and the old session ends
		// before the new one is made.
		if (mSession != null) {
			mSession.end();
		}
		mHostDevice = device;
		mSession = new GameSession(mLocalDevice, device, mConnection.createSender(device), this,
				mContext);
		// The kept handler, possibly null, is passed on, so a handler set before any connection
		// reaches the new session.
		mSession.setSdkRpcHandler(mSdkRpcHandler);
		// Set before start, so packets arriving once the session starts already reach it.
		mConnection.setPacketHandler(mSession);
		mSession.start();
		if (mControlsView != null) {
			mControlsView.bindToSession(mSession);
		}
		if (mDeviceListener != null) {
			mDeviceListener.onDeviceConnected(device);
		}
	}

	@Override
	public void onDeviceDisconnected(Device device) {
		Log.d(TAG, "Host disconnected: " + device);
		// Only the current host's loss ends the session; a disconnect of any other device is only
		// passed on to the listener.
		if (device == mHostDevice) {
			// Clearing the handler first stops packets from reaching a session that is ending.
			mConnection.setPacketHandler(null);
			mSession.end();
			mSession = null;
			mHostDevice = null;
		}
		if (mDeviceListener != null) {
			mDeviceListener.onDeviceDisconnected(device);
		}
	}

	@Override
	public void abortWithMessage(String message) {
		Log.w(TAG, message);
		// With no host connected, the message is only logged.
		if (mHostDevice != null) {
			mConnection.disconnectDevice(mHostDevice);
		}
	}

	@Override
	public void remoteWasTooOld() {
		if (mVersionFailureHandler != null) {
			mVersionFailureHandler.remoteWasTooOld();
		}
	}

	@Override
	public void deviceWasTooOld() {
		if (mVersionFailureHandler != null) {
			mVersionFailureHandler.deviceWasTooOld();
		}
	}

	/**
	 * Forwards registry host changes, which are dropped when no listener is set; getHosts still
	 * reads the registry's list.
	 */
	@Override
	public void onHostListChanged(List<HostInfo> hosts) {
		if (mHostListener != null) {
			mHostListener.onHostListChanged(hosts);
		}
	}

	@Override
	public void handleHostConnectFailed(String deviceId) {
		if (mHostListener != null) {
			mHostListener.handleHostConnectFailed(deviceId);
		}
	}
}
