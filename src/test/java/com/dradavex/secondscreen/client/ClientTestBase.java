/*
 * Before each test, sets up a RegistryStandIn, a plain Activity holding the example layout, and an
 * unstarted SecondScreenClient whose listeners record into hostLists, registryStates,
 * failedConnects and events. After each test it stops the client, closes every host made through
 * host, and then closes the registry. The helpers build on one another: host registers a
 * GameHostStandIn, startWithWifi starts the client and waits for the registry, connect asks a
 * listed host, and connectedHost does all three for Alpha. The others read what the host or
 * registry received or drive the controls, waiting through StandIns.waitFor because networking and
 * parsing run on other threads.
 */
package com.dradavex.secondscreen.client;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.MotionEvent;

import com.dradavex.secondscreen.client.controls.basic.ControlView;
import com.dradavex.secondscreen.client.device.Device;
import com.dradavex.secondscreen.client.device.DeviceListener;
import com.dradavex.secondscreen.client.io.Packet;
import com.dradavex.secondscreen.client.io.PacketType;
import com.dradavex.secondscreen.client.model.Invoke;
import com.dradavex.secondscreen.client.model.RegistryInfo;
import com.dradavex.secondscreen.client.net.RegistryConnection;
import com.dradavex.secondscreen.client.net.VersionFailureHandler;
import com.dradavex.secondscreen.example.R;
import com.dradavex.secondscreen.stubs.GameHostStandIn;
import com.dradavex.secondscreen.stubs.RegistryStandIn;
import com.dradavex.secondscreen.stubs.StandIns;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * An app as the README shows it: an activity with the example's SecondScreenView, a
 * SecondScreenClient for the registry stand-in, and what its listeners hear.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ClientTestBase {

	protected static final String APP_ID = "game";

	/**
	 * Each entry is one reported host list as name:currentPlayers, kept in the order the client
	 * reported them.
	 */
	protected final List<List<String>> hostLists = new ArrayList<List<String>>();
	/**
	 * One entry per change: true when the registry connection was made, false when it was lost.
	 */
	protected final List<Boolean> registryStates = new ArrayList<Boolean>();
	protected final List<String> failedConnects = new ArrayList<String>();
	/** "connected NAME", "disconnected NAME", "remoteWasTooOld", "deviceWasTooOld" */
	protected final List<String> events = new ArrayList<String>();

	/**
	 * Hosts made through host, all closed in stopApp.
	 */
	private final List<GameHostStandIn> mHosts = new ArrayList<GameHostStandIn>();

	protected RegistryStandIn registry;
	protected Activity activity;
	protected SecondScreenView view;
	protected SecondScreenClient client;

	@Before
	public void startApp() throws Exception {
		registry = new RegistryStandIn();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		activity.setContentView(R.layout.example);
		view = activity.findViewById(R.id.controls);
		// The client is built but not started, so tests can register hosts first and then call
		// startWithWifi.
		client = new SecondScreenClient(activity, "127.0.0.1", registry.getPort(), APP_ID);
		client.setHostListener(new RegistryConnection.ChangeListener() {
			@Override
			public void onHostListChanged(List<HostInfo> hosts) {
				final List<String> names = new ArrayList<String>();
				for (HostInfo host : hosts) {
					// The cast assumes every listed host is a RegistryInfo.
					names.add(host.getName() + ":" + ((RegistryInfo) host).getCurrentPlayers());
				}
				hostLists.add(names);
			}

			@Override
			public void handleHostConnectFailed(String deviceId) {
				failedConnects.add(deviceId);
			}
		});
		client.addRegistryConnectionListener(new RegistryConnectionListener() {
			@Override
			public void onRegistryConnectionChanged(boolean connected) {
				registryStates.add(connected);
			}
		});
		client.setDeviceListener(new DeviceListener() {
			@Override
			public void onDeviceConnected(Device device) {
				events.add("connected " + device.getDeviceName());
			}

			@Override
			public void onDeviceDisconnected(Device device) {
				events.add("disconnected " + device.getDeviceName());
			}
		});
		client.setVersionFailureHandler(new VersionFailureHandler() {
			@Override
			public void remoteWasTooOld() {
				events.add("remoteWasTooOld");
			}

			@Override
			public void deviceWasTooOld() {
				events.add("deviceWasTooOld");
			}
		});
		// Set last, while there is no session yet, so binding happens when a host connects.
		client.setControlsView(view);
	}

	@After
	public void stopApp() throws Exception {
		// Stopping the client first drops the phone's host connection before the hosts close
		// theirs.
		client.stop();
		for (GameHostStandIn host : mHosts) {
			host.close();
			host.leaveRegistry();
		}
		registry.close();
	}

	/**
	 * A game host registered with the registry stand-in.
	 */
	protected GameHostStandIn host(String name, int slot) throws Exception {
		final GameHostStandIn host = new GameHostStandIn(name, slot);
		// Counting the registry's packets first lets the wait tell this registration from earlier
		// ones; with 2 already received, it waits for a third.
		final int seen = registry.received().size();
		host.register("127.0.0.1", registry.getPort(), APP_ID);
		waitFor("the host's registration", () -> registry.received().size() > seen);
		mHosts.add(host);
		return host;
	}

	/**
	 * Wi-Fi goes on before start, since start reads the Wi-Fi status for the registry only then;
	 * the wait ends at the first true in registryStates.
	 */
	protected void startWithWifi() {
		StandIns.wifiOn(activity);
		client.start();
		waitFor("the registry", () -> registryStates.contains(true));
	}

	protected HostInfo listed(String name) {
		for (HostInfo host : client.getHosts()) {
			if (host.getName().equals(name)) {
				return host;
			}
		}
		return null;
	}

	/**
	 * Asks the listed host to connect, as the app would.
	 */
	protected void connect(String name) {
		// The HostInfo is looked up again after the wait, from the client's current list.
		waitFor(name + " listed", () -> listed(name) != null);
		client.connectToHost(listed(name));
	}

	/**
	 * A registered host, listed, asked to connect, and connected.
	 */
	protected GameHostStandIn connectedHost(String scheme) throws Exception {
		// Registered before startWithWifi, so the first host list the client receives can already
		// hold it.
		final GameHostStandIn host = host("Alpha", 1);
		// With a null scheme the host has none to send, and the test drives the scheme exchange
		// itself.
		if (scheme != null) {
			host.setScheme(scheme.getBytes(), 512);
		}
		startWithWifi();
		connect("Alpha");
		// The name comes from the DeviceListener's connected NAME entry.
		waitFor("the connection", () -> events.contains("connected Alpha"));
		return host;
	}

	protected static String exampleScheme() throws Exception {
		return new String(Files.readAllBytes(Paths.get("example/scheme.xml")));
	}

	protected ControlView controls() {
		// The view's first child becomes a ControlView once a scheme has been parsed and shown.
		waitFor("the controls", () -> view.getChildAt(0) instanceof ControlView);
		return (ControlView) view.getChildAt(0);
	}

	/**
	 * Presses and releases at a point of a 320x480 portrait scheme.
	 */
	protected void tap(float x, float y) {
		// controls() waits on each call, so a tap made before the scheme is shown blocks until it
		// appears.
		StandIns.touch(controls(), MotionEvent.ACTION_DOWN, x, y);
		StandIns.touch(controls(), MotionEvent.ACTION_UP, x, y);
	}

	/**
	 * Returns once the phone has handled everything the host sent before: a ping's echo comes
	 * back after them.
	 */
	protected static void barrier(GameHostStandIn host) throws Exception {
		// Echoes are counted before the ping so that an earlier barrier's echo is not mistaken for
		// this one; with 1 echo already received, it waits for a second.
		final int echoes = packets(host, PacketType.ECHO).size();
		host.ping();
		waitFor("the echo", () -> packets(host, PacketType.ECHO).size() > echoes);
	}

	protected static List<Packet> packets(GameHostStandIn host, PacketType type) {
		final List<Packet> packets = new ArrayList<Packet>();
		for (Packet packet : host.received()) {
			if (packet.getPacketType() == type) {
				packets.add(packet);
			}
		}
		return packets;
	}

	/**
	 * The phone's TCP port, as it registered it.
	 */
	protected int phonePort() {
		// The registration with slot id 0 is taken as the phone's, while test hosts use the slot
		// given to host, such as 1 for Alpha.
		for (Packet packet : registry.received()) {
			final Object message = packet.getMessage();
			if (message instanceof Invoke
					&& "registry.register".equals(((Invoke) message).getMethodName())) {
				final RegistryInfo info = (RegistryInfo) StandIns.args((Invoke) message)[0];
				if (info.getSlotId() == 0) {
					return StandIns.address(info).getReliablePort();
				}
			}
		}
		// Reached when no slot 0 registration has arrived yet, for example before startWithWifi.
		throw new AssertionError("the phone has not registered");
	}

	/**
	 * Gives the phone an accelerometer, a gyroscope and a rotation-vector sensor of the kind the
	 * library takes for orientation.
	 */
	protected Sensor[] addMotionSensors() {
		final SensorManager manager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		// Vendor and version are written by reflection because Sensor has no public setters for
		// them.
		final Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
		ReflectionHelpers.setField(rotation, "mVendor", "Google Inc.");
		ReflectionHelpers.setField(rotation, "mVersion", 3);
		final Sensor[] sensors = { ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER),
				ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE), rotation };
		for (Sensor sensor : sensors) {
			// Adding them to the shadow manager makes getDefaultSensor and getSensorList return
			// them.
			shadowOf(manager).addSensor(sensor);
		}
		return sensors;
	}

	/**
	 * Moves the clock, running what the main looper has due.
	 */
	protected static void idleFor(long millis) {
		// Advances Robolectric's paused main looper; posted work due within the span runs now and
		// not before.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	protected static void waitFor(String what, java.util.function.BooleanSupplier condition) {
		StandIns.waitFor(what, condition);
	}
}
