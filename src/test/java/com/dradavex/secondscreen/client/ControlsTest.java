/*
 * Tests the scheme exchange, and the controls it produces, against one connected host, Alpha. The
 * first test checks the RequestXML arguments, chunked loading with progress, and the parsed
 * notice. The second sends updateXML before and after the base scheme. The third plays the example
 * scheme's button, dpad and slider, and the last turns touchEnabled on and follows TouchSet
 * phases. Every assertion reads what the host received, through calls for invokes and messages for
 * typed packets.
 */
package com.dradavex.secondscreen.client;

import android.view.MotionEvent;
import android.widget.ProgressBar;

import com.dradavex.secondscreen.client.model.DpadState;
import com.dradavex.secondscreen.client.model.SliderState;
import com.dradavex.secondscreen.client.model.TouchPhase;
import com.dradavex.secondscreen.client.model.TouchSet;
import com.dradavex.secondscreen.stubs.GameHostStandIn;
import com.dradavex.secondscreen.stubs.StandIns;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/**
 * The native scheme, its updates, the player's input and touch forwarding.
 */
public class ControlsTest extends ClientTestBase {

	/**
	 * Format arguments are the id, the left edge and extra attributes. With width 0.35, a button
	 * at left 0.1 spans x 0.1 to 0.45 and one at 0.55 spans 0.55 to 0.9; both span y 0.1 to 0.3,
	 * where taps at 0.2 land.
	 */
	private static final String BUTTON = "<DisplayObject type=\"button\" id=\"%d\" left=\"%s\" top=\"0.1\""
			+ " width=\"0.35\" height=\"0.2\" %s><Asset name=\"up\" resourceRef=\"1\"/></DisplayObject>";

	/**
	 * Wraps display objects in the root element that an update is parsed from.
	 */
	private static String update(String... objects) {
		return "<BMApplicationScheme>" + String.join("", objects) + "</BMApplicationScheme>";
	}

	/**
	 * Each call's arguments as one string, such as [down], so lists compare directly.
	 */
	private static List<String> calls(GameHostStandIn host, String method) {
		final List<String> calls = new ArrayList<String>();
		for (Object[] args : host.calls(method)) {
			calls.add(Arrays.toString(args));
		}
		return calls;
	}

	@Test
	public void schemeIsAskedForAtTheViewsSizeLoadedWithProgressAndShown() throws Exception {
		final GameHostStandIn host = connectedHost(null);
		waitFor("the request", () -> !host.calls("RequestXML").isEmpty());
		final Object[] request = host.calls("RequestXML").get(0);
		// The request's first two arguments are the view's height, then its width.
		assertEquals(Arrays.asList(view.getHeight(), view.getWidth()), Arrays.asList(request).subList(0, 2));

		// resource 8 cannot be decoded: it is left without an image
		final byte[] scheme = exampleScheme().replaceFirst("<DisplayObject",
				"<Resource id=\"8\"><data>iVBORw0K=GgoAAAA</data></Resource><DisplayObject").getBytes();
		final ProgressBar progress = view.findViewById(android.R.id.progress);
		// The arguments are the offset, the total length and the bytes. After the first 1000
		// bytes, the bar's secondary progress is 1000 and its max is the whole length.
		host.sendChunk("testXML", 0, scheme.length, Arrays.copyOf(scheme, 1000));
		waitFor("the progress", () -> progress.getSecondaryProgress() == 1000);
		assertEquals(scheme.length, progress.getMax());

		// The rest, from offset 1000, completes the scheme, which is then parsed and shown.
		host.sendChunk("testXML", 1000, scheme.length, Arrays.copyOfRange(scheme, 1000, scheme.length));
		controls();
		waitFor("the parsed notice", () -> host.calls("onControlSchemeParsed").size() == 1);
		// The parsed notice carries the request's third argument back.
		assertEquals(request[2], host.calls("onControlSchemeParsed").get(0)[0]);

		host.close();
		waitFor("the disconnect", () -> events.contains("disconnected Alpha"));
		// Losing the host removes the controls from the view.
		assertEquals(0, view.getChildCount());
	}

	@Test
	public void updatesWaitForTheBuildThenApplyAtOnce() throws Exception {
		final GameHostStandIn host = connectedHost(null);
		// Waiting for the request places the updates after the phone asked for the scheme but
		// before it has one to apply them to.
		waitFor("the request", () -> !host.calls("RequestXML").isEmpty());
		// before the build: the button's function changes and a second button comes
		host.sendChunks("updateXML", update(String.format(BUTTON, 10, "0.1", "functionHandler=\"jump\""),
				String.format(BUTTON, 14, "0.55", "functionHandler=\"shield\"")).getBytes(), 100);
		// does not fit its set, so it is dropped
		host.sendChunk("updateXML", 50, 60, new byte[20]);
		// The base scheme comes after the updates, so they must be held until it has been built.
		host.sendChunks("testXML", exampleScheme().getBytes(), 4096);
		controls();
		// One notice, for the complete update; the chunk that did not fit produces none.
		waitFor("the update", () -> host.calls("onUpdateParsed").size() == 1);

		// Button 10 now calls jump and button 14 calls shield, and each tap sends down then up, so
		// two taps give two shield calls.
		tap(0.25f, 0.2f);
		tap(0.7f, 0.2f);
		waitFor("the presses", () -> calls(host, "shield").size() == 2);
		assertEquals(List.of("[down]", "[up]"), calls(host, "jump"));

		// Hiding button 10 leaves jump at its first pair of calls while shield rises to four.
		host.sendChunks("updateXML", update(String.format(BUTTON, 10, "0.1",
				"functionHandler=\"jump\" hidden=\"yes\""),
				String.format(BUTTON, 14, "0.55", "functionHandler=\"shield\"")).getBytes(), 4096);
		waitFor("the second update", () -> host.calls("onUpdateParsed").size() == 2);
		tap(0.25f, 0.2f);
		tap(0.7f, 0.2f);
		waitFor("the presses", () -> calls(host, "shield").size() == 4);
		assertEquals(List.of("[down]", "[up]"), calls(host, "jump"));
		// fire, the example scheme's own handler for that button, is never called, because the
		// first update replaced it.
		assertEquals(List.of(), calls(host, "fire"));
	}

	@Test
	public void buttonDpadAndSliderSendThePlayersInput() throws Exception {
		// The slider's id becomes 5, with a starting value of 0.4.
		final GameHostStandIn host =
				connectedHost(exampleScheme().replace("sliderId=\"1\"", "sliderId=\"5\" value=\"0.4\""));
		tap(0.25f, 0.2f);
		// Pressing at 0.725 and moving right to 0.85 gives the dpad state 1,0, and the release
		// returns it to 0,0.
		StandIns.touch(controls(), MotionEvent.ACTION_DOWN, 0.725f, 0.2f);
		StandIns.touch(controls(), MotionEvent.ACTION_MOVE, 0.85f, 0.2f);
		StandIns.touch(controls(), MotionEvent.ACTION_UP, 0.85f, 0.2f);
		StandIns.touch(controls(), MotionEvent.ACTION_DOWN, 0.3f, 0.75f);
		StandIns.touch(controls(), MotionEvent.ACTION_MOVE, 0.7f, 0.75f);
		StandIns.touch(controls(), MotionEvent.ACTION_UP, 0.7f, 0.75f);
		// Four slider states: the starting value, the press, the move and the release.
		waitFor("the slider", () -> host.messages(SliderState.class).size() == 4);

		assertEquals(List.of("[down]", "[up]"), calls(host, "fire"));
		final List<String> dpad = new ArrayList<String>();
		for (DpadState state : host.messages(DpadState.class)) {
			dpad.add(state.horizontal + "," + state.vertical);
		}
		assertEquals(List.of("1,0", "0,0"), dpad);
		// the scheme's starting value comes first, under the scheme's id
		final List<SliderState> slider = host.messages(SliderState.class);
		final float[] values = { slider.get(0).value, slider.get(1).value, slider.get(2).value,
				slider.get(3).value };
		// The expected values follow (x − 0.15) / 0.7: pressing at 0.3 gives about 0.214, and
		// moving to 0.7 gives about 0.786, which the release repeats.
		assertArrayEquals(new float[] { 0.4f, 0.15f / 0.7f, 0.55f / 0.7f, 0.55f / 0.7f }, values, 1e-4f);
		// down is false for the starting value, true while the slider is held, and false on
		// release.
		assertEquals(List.of(false, true, true, false),
				List.of(slider.get(0).down, slider.get(1).down, slider.get(2).down, slider.get(3).down));
		assertEquals(5, slider.get(0).sliderId);
	}

	@Test
	public void touchesAreForwardedWhenTheSchemeEnablesThem() throws Exception {
		final GameHostStandIn host =
				connectedHost(exampleScheme().replace("orientation=", "touchEnabled=\"yes\" orientation="));
		// The touch thread schedules its sends on the test clock, so the clock keeps moving while
		// the test waits.
		StandIns.touch(controls(), MotionEvent.ACTION_DOWN, 0.5f, 0.5f);
		// Each check advances the clock by 50 ms, so the scheduled send gets to run.
		waitFor("the touch", () -> {
			idleFor(50);
			return !host.messages(TouchSet.class).isEmpty();
		});
		StandIns.touch(controls(), MotionEvent.ACTION_UP, 0.5f, 0.5f);
		waitFor("the end", () -> {
			idleFor(50);
			return phases(host).contains(TouchPhase.ENDED);
		});
		// The first forwarded set starts with BEGAN.
		assertEquals(TouchPhase.BEGAN, phases(host).get(0));
	}

	/**
	 * The phase of the first touch in each TouchSet, in arrival order.
	 */
	private static List<TouchPhase> phases(GameHostStandIn host) {
		final List<TouchPhase> phases = new ArrayList<TouchPhase>();
		for (TouchSet touches : host.messages(TouchSet.class)) {
			phases.add(touches.getTouch(0).getPhase());
		}
		return phases;
	}
}
