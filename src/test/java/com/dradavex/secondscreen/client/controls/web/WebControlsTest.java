/*
 * Drives web controls without a real page. The host sends loadControlsUrl, the test reads the
 * view's private mWebControls once it appears, and then it calls the WebView's client and the
 * bmnative bridge by hand. The first test follows the page through loading, the injected script,
 * the bridge getting ready, URL changes, messages both ways and a latency reply. The second shows
 * that an error on the first load ends the host's session.
 */
package com.dradavex.secondscreen.client.controls.web;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dradavex.secondscreen.client.ClientTestBase;
import com.dradavex.secondscreen.client.channel.ChannelType;
import com.dradavex.secondscreen.client.model.Invoke;
import com.dradavex.secondscreen.client.model.TaggedArray;
import com.dradavex.secondscreen.stubs.GameHostStandIn;
import com.dradavex.secondscreen.stubs.StandIns;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Web controls. Robolectric's WebView runs no page, so the test plays the page: it calls
 * the WebView's client and the "bmnative" bridge as the page and the injected script would.
 */
public class WebControlsTest extends ClientTestBase {

	private static final String URL = "http://127.0.0.1:8080/pad.html";

	private WebView loadControls(GameHostStandIn host) throws Exception {
		host.send(ChannelType.MESSAGE, "loadControlsUrl", URL);
		// the view keeps its web controls to itself until the page has loaded
		waitFor("the web controls", () -> ReflectionHelpers.getField(view, "mWebControls") != null);
		final WebControls controls = ReflectionHelpers.getField(view, "mWebControls");
		return controls.getView();
	}

	private static String read(InputStream in) throws Exception {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int b = in.read(); b >= 0; b = in.read()) {
			out.write(b);
		}
		return out.toString();
	}

	@Test
	public void pageIsLoadedFromTheHostAndTalksToItThroughTheBridge() throws Exception {
		final GameHostStandIn host = connectedHost(null);
		final WebView web = loadControls(host);
		final String url = URL.replace("127.0.0.1", InetAddress.getByName("127.0.0.1").getHostName());
		assertEquals(url, shadowOf(web).getLastLoadedUrl());

		final WebViewClient client = shadowOf(web).getWebViewClient();
		// A request for bm-inject.js is answered with InjectedBridge.SOURCE; any other file, such
		// as the css, gets null, which leaves the WebView to load it itself.
		assertEquals(InjectedBridge.SOURCE,
				read(client.shouldInterceptRequest(web, url + "/../bm-inject.js").getData()));
		assertNull(client.shouldInterceptRequest(web, url + "/../pad.css"));
		client.onPageStarted(web, url, null);
		client.onPageFinished(web, url);
		// After onPageFinished the WebView becomes the view's first child.
		assertEquals(web, view.getChildAt(0));

		final ExposedJsInterface bridge =
				(ExposedJsInterface) shadowOf(web).getJavascriptInterface("bmnative");
		bridge.onBridgeReady();
		waitFor("the parsed notice", () -> !host.calls("onControlSchemeParsed").isEmpty());
		// A new page start with a query string must reach the host as onControlsUrlChange.
		client.onPageStarted(web, url + "?level=2", null);
		// Of these two score calls only one reaches messageFromJs, the one carrying ["a",3], as
		// the checks below show.
		bridge.sendToHost("score", 2, "[\"a\",3]");
		bridge.sendToHost("score", 5, "[1]");
		// A button press reaches the host as a call named after the button.
		bridge.sendButton("fire", "down");
		waitFor("the button", () -> !host.calls("fire").isEmpty());

		assertArrayEquals(new Object[] { url + "?level=2" }, host.calls("onControlsUrlChange").get(0));
		final List<Object[]> fromJs = host.calls("messageFromJs");
		assertEquals(1, fromJs.size());
		final Invoke score = (Invoke) fromJs.get(0)[0];
		assertEquals("score", score.getMethodName());
		assertEquals(Arrays.asList("a", 3), Arrays.asList(StandIns.args(score)));

		final TaggedArray params = new TaggedArray();
		params.values = new Object[] { 1, "x", true };
		host.send(ChannelType.MESSAGE, "messageToJs", "hello", params);
		final String[] polled = new String[1];
		// Polls until the page has a message; each entry pairs a method name with its parameters
		// as JSON.
		waitFor("the message for the page", () -> (polled[0] = bridge.pollMessages(true)) != null);
		assertEquals("[[\"hello\",[1,\"x\",true]]]", polled[0]);
		bridge.testLatency();
		// testLatency queues a latencyReply with no parameters, and the next poll finds the queue
		// empty and gives null.
		assertEquals("[[\"latencyReply\",[]]]", bridge.pollMessages(false));
		assertNull(bridge.pollMessages(false));
	}

	@Test
	public void aFailedFirstLoadDisconnectsTheHost() throws Exception {
		final GameHostStandIn host = connectedHost(null);
		final WebView web = loadControls(host);
		// Error code -2 on the first load's URL.
		shadowOf(web).getWebViewClient().onReceivedError(web, -2, "unreachable", URL);
		waitFor("the disconnect", () -> events.contains("disconnected Alpha"));
		waitFor("the host's side closed", () -> !host.isConnected());
		assertEquals(0, view.getChildCount());
	}
}
