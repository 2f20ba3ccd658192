/*
 * Drives ExampleActivity end to end under Robolectric. A GameHostStandIn is given the example
 * scheme and registered with a RegistryStandIn, Wi-Fi is switched on, and the activity is launched
 * with an Intent naming the registry's port. The test then waits for the first ControlView and
 * plays a tap and a slider drag. It waits until the host holds a released SliderState, then prints
 * every packet the host received through describe.
 */
package com.dradavex.secondscreen.example;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;

import com.dradavex.secondscreen.client.SecondScreenView;
import com.dradavex.secondscreen.client.controls.basic.ControlView;
import com.dradavex.secondscreen.client.io.Packet;
import com.dradavex.secondscreen.client.model.Invoke;
import com.dradavex.secondscreen.client.model.SliderState;
import com.dradavex.secondscreen.stubs.GameHostStandIn;
import com.dradavex.secondscreen.stubs.RegistryStandIn;
import com.dradavex.secondscreen.stubs.StandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

/**
 * Runs the example app against the registry and game host stand-ins on 127.0.0.1: the app lists
 * the host and asks it to connect, the host sends example/scheme.xml, and a player presses the
 * button and moves the slider. Prints what the host received. Not part of the test run; see the
 * README for the command.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRunner {

	@Test
	public void run() throws Exception {
		final RegistryStandIn registry = new RegistryStandIn();
		final GameHostStandIn host = new GameHostStandIn("Example game", 1);
		host.setScheme(Files.readAllBytes(Paths.get("example/scheme.xml")), 1024);
		host.register("127.0.0.1", registry.getPort(), ExampleActivity.APP_ID);
		// Wi-Fi must be on before setup runs onCreate, because SecondScreenClient.start reads
		// WifiStatus from the context at that moment.
		StandIns.wifiOn(RuntimeEnvironment.getApplication());

		final Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleActivity.class)
				.putExtra(ExampleActivity.EXTRA_REGISTRY_HOST, "127.0.0.1")
				.putExtra(ExampleActivity.EXTRA_REGISTRY_PORT, registry.getPort());
		final ActivityController<ExampleActivity> activity =
				Robolectric.buildActivity(ExampleActivity.class, intent).setup();
		final SecondScreenView controls = activity.get().findViewById(R.id.controls);
		// The scheme arrives over the network and is parsed off the main thread, so the first
		// child becomes a ControlView only some time after setup returns.
		StandIns.waitFor("the controls", () -> controls.getChildAt(0) instanceof ControlView);

		final View view = controls.getChildAt(0);
		// Coordinates are fractions of the view's size. The first pair presses and releases the
		// button near the top left, and the last three drag the slider from 0.3 to 0.7 across, at
		// 0.75 of the height.
		StandIns.touch(view, MotionEvent.ACTION_DOWN, 0.25f, 0.2f);
		StandIns.touch(view, MotionEvent.ACTION_UP, 0.25f, 0.2f);
		StandIns.touch(view, MotionEvent.ACTION_DOWN, 0.3f, 0.75f);
		StandIns.touch(view, MotionEvent.ACTION_MOVE, 0.7f, 0.75f);
		StandIns.touch(view, MotionEvent.ACTION_UP, 0.7f, 0.75f);
		// Waiting for a state with down false means the release has arrived; the held states sent
		// during the drag come before it.
		StandIns.waitFor("the slider's release", () -> host.messages(SliderState.class).stream()
				.anyMatch(slider -> !slider.down));

		System.out.println("The host received:");
		for (Packet packet : host.received()) {
			System.out.println("  " + describe(packet));
		}
		// Destroying the activity runs onDestroy, which stops the client and closes its ports
		// before the host and registry close theirs.
		activity.destroy();
		host.close();
		registry.close();
	}

	/**
	 * An Invoke shows as its method name and arguments, a SliderState as its id, value and held
	 * flag, and anything else as packet type and message.
	 */
	private static String describe(Packet packet) {
		final Object message = packet.getMessage();
		if (message instanceof Invoke) {
			return ((Invoke) message).getMethodName() + Arrays.toString(StandIns.args((Invoke) message));
		}
		if (message instanceof SliderState) {
			final SliderState slider = (SliderState) message;
			return "SliderState[slider " + slider.sliderId + ", value " + slider.value
					+ (slider.down ? ", held]" : ", released]");
		}
		return packet.getPacketType() + " " + message;
	}
}
