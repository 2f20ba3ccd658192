/*
 * Parses a small XML control scheme with ControlSchemeParser and checks the model it builds. That
 * model holds the scheme flags, one resource decoded from base64 into a bitmap, and display
 * objects with their asset names, hit rect and sample mode. The display size set on the parser
 * decides how far images are scaled down, and the scheme's orientation decides whether that size
 * is swapped. A resource that cannot be decoded leaves a null image but does not stop the parse.
 */
package com.dradavex.secondscreen.client.controls.parser;

import android.graphics.Bitmap;
import android.graphics.RectF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ControlSchemeParserTest {

	/** A solid 16x128 PNG, in base64 broken over two lines. */
	private static final String IMAGE = "iVBORw0KGgoAAAANSUhEUgAAABAAAACACAIAAACN9351AAAAMElEQVR4nO3LsQ0AAAzCM\n"
			+ "P5/ur2BGUsZ41xS1d0AAAAAAAAAAAAAAAAAAAAAAAyCB8mF+GrFi4qQAAAAAElFTkSuQmCC";

	/**
	 * Only the orientation attribute and the resource data vary between tests; progress callbacks
	 * are collected into the given list.
	 */
	private static ControlScheme parse(String orientation, String data, List<Integer> progress) {
		final ControlSchemeParser parser = new ControlSchemeParser();
		// a portrait display; a landscape scheme swaps it to 200x32
		parser.setDisplaySize(32, 200);
		parser.setProgressHandler(new ControlSchemeParser.ProgressHandler() {
			@Override
			public void setProgress(int bytesProcessed) {
				progress.add(bytesProcessed);
			}
		});
		// The scheme samples nearest, the button overrides that with linear, and the slider has no
		// sample attribute of its own.
		return parser.parseFromData(("<?xml version=\"1.0\"?>\n"
				+ "<BMApplicationScheme orientation=\"" + orientation + "\" touchEnabled=\"yes\""
				+ " accelerometerEnabled=\"no\" sample=\"nearest\">\n"
				+ "<Resource id=\"7\"><data>" + data + "</data></Resource>\n"
				+ "<DisplayObject type=\"button\" id=\"3\" left=\"0.1\" top=\"0.2\" width=\"0.3\""
				+ " height=\"0.4\" functionHandler=\"jump\" sample=\"linear\">\n"
				+ "<Asset name=\"up\" resourceRef=\"7\"/><Asset name=\"down\" resourceRef=\"8\"/>\n"
				+ "<HitRect left=\"0\" top=\"0.1\" width=\"0.5\" height=\"0.6\"/>\n"
				+ "</DisplayObject>\n"
				+ "<DisplayObject type=\"slider\" id=\"4\" orientation=\"horizontal\" value=\"0.5\"/>\n"
				+ "</BMApplicationScheme>").getBytes());
	}

	@Test
	public void schemeGivesFlagsResourcesAndObjectsWithTheirAssetsAndHitRect() {
		final List<Integer> progress = new ArrayList<Integer>();
		final ControlScheme scheme = parse("portrait", IMAGE, progress);

		assertEquals(Orientation.PORTRAIT, scheme.getOrientation());
		assertTrue(scheme.isTouchEnabled());
		assertFalse(scheme.isAccelerometerEnabled());
		// The scheme carries no size attribute.
		assertFalse(scheme.hasSize());
		final Resource resource = scheme.getResources().iterator().next();
		assertEquals(7, resource.getId());
		// Halving the image would give 8x64, which reaches neither 32 wide nor 200 high on this
		// portrait display, so it keeps its 16x128 size.
		assertEquals(16, resource.getImage().getWidth());
		assertEquals(128, resource.getImage().getHeight());

		final DisplayObject button = scheme.getLayout().get(0);
		assertEquals("button", button.getType());
		assertEquals("jump", button.getFunctionHandler());
		assertEquals(7, button.getResourceForName("up"));
		assertEquals(8, button.getResourceForName("down"));
		// A name the object has no asset for gives -1.
		assertEquals(-1, button.getResourceForName("background"));
		// The button's linear sampling maps to BILINEAR.
		assertEquals(SampleMode.BILINEAR, button.getSampleMode());
		final RectF rect = new RectF();
		button.fillRect(rect);
		// fillRect turns left, top, width and height into edges: right 0.1 + 0.3 = 0.4, bottom 0.2
		// + 0.4 = 0.6.
		assertEquals(new RectF(0.1f, 0.2f, 0.4f, 0.6f), rect);
		button.fillHitRect(rect);
		// The hit rect's bottom is 0.1 + 0.6, which float arithmetic gives as 0.70000005.
		assertEquals(new RectF(0f, 0.1f, 0.5f, 0.70000005f), rect);

		final DisplayObject slider = scheme.getLayout().get(1);
		// A horizontal slider reads as LANDSCAPE.
		assertEquals(Orientation.LANDSCAPE, slider.getOrientation());
		// Without its own sample attribute, the slider takes the scheme's nearest.
		assertEquals(SampleMode.NEAREST_NEIGHBOR, slider.getSampleMode());
		assertEquals(0.5f, slider.getValue(), 0f);
		assertFalse(progress.isEmpty());
	}

	@Test
	public void landscapeSchemeSwapsTheDisplaySizeThatImagesAreScaledTo() {
		final Bitmap image = parse("landscape", IMAGE, new ArrayList<Integer>()).getResources()
				.iterator().next().getImage();
		// halved while either half reaches 200x32: 16x128 -> 8x64 -> 4x32
		assertEquals(4, image.getWidth());
		assertEquals(32, image.getHeight());
	}

	@Test
	public void badBase64LeavesTheResourceWithoutAnImageAndTheParseGoesOn() {
		// '*' is not a base64 character, so decoding fails.
		final ControlScheme scheme = parse("portrait", "not*base64", new ArrayList<Integer>());
		assertNull(scheme.getResources().iterator().next().getImage());
		// Both display objects are still parsed after the bad resource.
		assertEquals(2, scheme.getLayout().size());
	}
}
