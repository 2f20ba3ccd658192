/*
 * Builds a ControlScheme from a UTF-8 XML layout through SAX callbacks. startElement creates
 * Resource, DisplayObject and Asset objects and fills them from attributes, while the
 * currentResource and currentDisp fields track the open parent so that nested HitRect, Asset and
 * data children attach to it. Text inside a data element is buffered, then on its end tag it is
 * base64-decoded in place and turned into a bitmap, downsampled against the display size. Every
 * parse adds to the single scheme created in the constructor, and byte progress goes to the
 * optional ProgressHandler.
 */
package com.dradavex.secondscreen.client.controls.parser;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;
import android.util.Xml;

import com.dradavex.secondscreen.client.util.Base64;
import com.dradavex.secondscreen.client.util.ProgressInputStream;
import com.dradavex.secondscreen.client.util.UnsafeByteArrayOutputStream;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ControlSchemeParser extends DefaultHandler
{
	private static final String TAG = "ControlSchemeParser";
	
	public interface ProgressHandler
	{
		public void setProgress(int bytesProcessed);
	}

	/**
	 * When null, updateProgress reports nothing.
	 */
	private ProgressHandler progressHandler;

	private final ControlScheme appScheme;

	/**
	 * The Resource whose element is open; parseImageResource stores the decoded bitmap here, and
	 * the Resource end tag clears it.
	 */
	private Resource currentResource = null;
	private DisplayObject currentDisp = null;
	
	/**
	 * True from a data start tag until parseImageResource runs at its end tag; only then is
	 * character text buffered.
	 */
	private boolean inData = false;
	
	private ProgressInputStream inputStream;
	
	/**
	 * Created on the first data text with a 64 KiB initial capacity, then reset and reused for
	 * each later image.
	 */
	private UnsafeByteArrayOutputStream outputStream;

	/**
	 * Defaults to 1024x1024 until setDisplaySize is called; these bound image downscaling and may
	 * be swapped to match the scheme's orientation.
	 */
	private int displayWidth = 1024;
	private int displayHeight = 1024;
	/**
	 * Allocated once, on first use, as 16 KiB of decode temp storage, and shared by every later
	 * bitmap decode in this parser.
	 */
	private byte[] decodeScratchBuffer;
	
	/**
	 * The default copied into each new DisplayObject; the root element's sample attribute changes
	 * it for objects that start after the root.
	 */
	private SampleMode globalSampleMode = SampleMode.BILINEAR;

	public ControlSchemeParser()
	{
		appScheme = new ControlScheme();
	}

	public void setProgressHandler(final ProgressHandler handler)
	{
		this.progressHandler = handler;
	}

	public void setDisplaySize(final int w, final int h)
	{
		this.displayWidth = w;
		this.displayHeight = h;
	}

	private void updateProgress()
	{
		// Reports the running byte count from the wrapping stream, not a per-element amount.
		if (progressHandler != null)
			progressHandler.setProgress(inputStream.getBytesRead());
	}

	public ControlScheme parseFromData(final byte[] data)
	{
		return parseFromStream(new ByteArrayInputStream(data));
	}

	/**
	 * 
	 * @param stream
	 *          The stream to parse layout descriptors out of.
	 * 
	 * @return A {@code ControlScheme} parsed from the given {@code InputStream}.
	 */
	private ControlScheme parseFromStream(final InputStream stream)
	{
		// Any exception, including a number or color that fails to parse, is logged and ends the
		// parse; the partly filled scheme is still returned, so this never returns null.
		try
		{
			// Must be assigned before parsing starts, because the SAX callbacks call
			// updateProgress, which reads from this stream.
			inputStream = new ProgressInputStream(stream);
			Xml.parse(inputStream, Xml.Encoding.UTF_8, this);
		}
		catch (Exception e)
		{
			Log.e(TAG, "Error parsing control scheme", e);
		}
		return appScheme;
	}

	/**
	 * Takes a {@code ControlScheme} object and acts on any attributes in the SAX
	 * attributes object by setting the corresponding property on the given
	 * {@code node}.
	 * 
	 * @param atts
	 *          The XML element's attributes.
	 * @param node
	 *          The {@code ControlScheme} object.
	 */
	private void setAttributes(final Attributes atts, final ControlScheme node)
	{
		final int count = atts.getLength();
		for (int i = 0; i < count; i++)
		{

			String attr = atts.getLocalName(i);
			String val = atts.getValue(i);

			// Unknown attributes are ignored; parseBool makes any value other than "no" enable the
			// flag.
			if ("accelerometerEnabled".equals(attr))
				node.setAccelerometerEnabled(parseBool(val));
			else if ("orientation".equals(attr))
				node.setOrientation(Orientation.fromString(val));
			else if ("touchEnabled".equals(attr))
				node.setTouchEnabled(parseBool(val));
			else if ("width".equals(attr))
				node.setWidth(Integer.parseInt(val));
			else if ("height".equals(attr))
				node.setHeight(Integer.parseInt(val));
			else if ("sample".equals(attr))
				globalSampleMode = SampleMode.fromString(val);
		}

		// Swaps the display dimensions so that the longer side matches the scheme orientation.
		// Example: an 800x1280 display with a landscape scheme compares true against false, so it
		// becomes 1280x800. A missing orientation is not LANDSCAPE, so it is treated as portrait.
		if ((node.getOrientation() == Orientation.LANDSCAPE) != (displayWidth > displayHeight))
		{
			final int temp = displayHeight;
			displayHeight = displayWidth;
			displayWidth = temp;
		}
	}

	/**
	 * Parse a text-encoded XML boolean.
	 * 
	 * @param val
	 *          Should either be "yes" or "no".
	 * 
	 * @return false if val is "no", true if anything else.
	 */
	private boolean parseBool(final String val)
	{
		return !"no".equals(val);
	}

	private void setAttributes(final Attributes atts, final Resource node)
	{
		// Only the id attribute is read; without it the Resource keeps its default id.
		final String id = atts.getValue("id");
		if (id != null)
			node.setId(Integer.parseInt(id));
	}

	private void setAttributes(final Attributes atts, final DisplayObject node)
	{
		final int count = atts.getLength();
		for (int i = 0; i < count; i++)
		{

			final String attr = atts.getLocalName(i);
			final String val = atts.getValue(i);

			if ("functionHandler".equals(attr))
				node.setFunctionHandler(val);
			else if ("height".equals(attr))
				node.setHeight(Float.parseFloat(val));
			else if ("left".equals(attr))
				node.setLeft(Float.parseFloat(val));
			else if ("top".equals(attr))
				node.setTop(Float.parseFloat(val));
			else if ("type".equals(attr))
				node.setType(val);
			else if ("width".equals(attr))
				node.setWidth(Float.parseFloat(val));
			else if ("id".equals(attr))
				node.setId(Integer.parseInt(val));
			else if ("hidden".equals(attr))
				node.setHidden(parseBool(val));
			else if ("text".equals(attr))
				node.setText(val);
			else if ("textSize".equals(attr))
				node.setTextSize(Float.parseFloat(val));
			else if ("color".equals(attr))
				node.setColor(Color.parseColor("#" + val));
			else if ("sample".equals(attr))
				node.setSampleMode(SampleMode.fromString(val));
			else if ("deadzone".equals(attr))
				node.setDeadZone(Float.parseFloat(val));
			else if ("orientation".equals(attr))
				node.setOrientation(val.equals("horizontal")
				    ? Orientation.LANDSCAPE
				    : Orientation.PORTRAIT);
			else if ("handleWidth".equals(attr))
				node.setHandleWidth(Float.parseFloat(val));
			else if ("handleHeight".equals(attr))
				node.setHandleHeight(Float.parseFloat(val));
			else if ("value".equals(attr))
				node.setValue(Float.parseFloat(val));
			else if ("sliderId".equals(attr))
				node.setSliderId(Integer.parseInt(val));
		}
	}

	private void parseHitRect(final Attributes atts)
	{
		// Any missing attribute leaves its edge at 0.
		float x = 0, y = 0, w = 0, h = 0;

		final int count = atts.getLength();
		for (int i = 0; i < count; i++)
		{

			String attr = atts.getLocalName(i);
			String val = atts.getValue(i);

			if ("height".equals(attr))
				h = Float.parseFloat(val);
			else if ("left".equals(attr))
				x = Float.parseFloat(val);
			else if ("top".equals(attr))
				y = Float.parseFloat(val);
			else if ("width".equals(attr))
				w = Float.parseFloat(val);
		}

		// A HitRect outside an open DisplayObject is parsed and then dropped.
		if (currentDisp != null)
			currentDisp.setHitRect(x, y, w, h);
	}

	private void setAttributes(final Attributes atts, final Asset node)
	{
		final int count = atts.getLength();
		for (int i = 0; i < count; i++)
		{

			String attr = atts.getLocalName(i);
			String val = atts.getValue(i);

			if ("name".equals(attr))
				node.setName(val);
			else if ("resourceRef".equals(attr))
				node.setResourceRef(Integer.parseInt(val));
		}
	}

	@Override
	public void characters(final char[] ch, final int start, final int length)
	    throws SAXException
	{
		// If we are in a data element, keep appending to data buffer
		if (inData)
		{
			// SAX may split one element's text into several calls, so each chunk is appended to
			// the same buffer.
			if (outputStream == null)
				outputStream = new UnsafeByteArrayOutputStream(1024 * 64);

			updateProgress();
			outputStream.writeAscii(ch, start, length);
		}
	}

	@Override
	public void endElement(final String uri, final String tag, final String qName)
	    throws SAXException
	{

		// Progress is reported on every end tag as well as on data text.
		updateProgress();

		if ("Resource".equals(tag))
		{
			// Clearing the tracked parent stops later elements from attaching to a closed one.
			currentResource = null;
		}
		else if ("DisplayObject".equals(tag))
		{
			currentDisp = null;
		}
		else if ("data".equals(tag))
		{
			parseImageResource();
		}
	}

	/**
	 * Parses and loads the binary image data present in the data stream, which
	 * begins after a "data" start tag and continues until the end tag.
	 */
	private void parseImageResource()
	{
		// Cleared first, so whitespace between later elements is not buffered as image data.
		inData = false;

		// A null buffer means no data text has arrived yet in this parse.
		if (outputStream == null)
		{
			Log.w(TAG, "no image data specified for resource");
			return;
		}

		try
		{
			final byte[] bytes = outputStream.getBuffer();
			// The ASCII text is overwritten in place with decoded bytes; len, not the buffer
			// length, bounds both decodes below.
			final int len = Base64.decodeInPlace(bytes, 0, outputStream.size());
			
			// First decode with inJustDecodeBounds=true to check dimensions
		    final BitmapFactory.Options options = new BitmapFactory.Options();
		    // A bounds-only decode fills outWidth and outHeight without allocating pixels.
		    options.inJustDecodeBounds = true;
		    
		    if (decodeScratchBuffer == null)
		    	decodeScratchBuffer = new byte[16 * 1024];
		    	
		    options.inTempStorage = decodeScratchBuffer;
		    
		    BitmapFactory.decodeByteArray(bytes, 0, len, options);

		    int scale = 1;
		    int imageWidth = options.outWidth;
		    int imageHeight = options.outHeight;
		    // Halves the size while half would still reach the display in either axis. Example: a
		    // 4096x3072 image on a 1024x768 display goes to 2048x1536 (scale 2), then 1024x768
		    // (scale 4); at 512x384 both halves fall short, so the loop stops with scale 4.
		    while (true)
		    {
		    	if (imageWidth / 2 >= displayWidth || imageHeight / 2 >= displayHeight)
		    	 {
		    		 imageWidth /= 2;
		    		 imageHeight /= 2;
		    		 scale *= 2;
		    	 }
		    	else
		    		break;
		    }
		    
		     if (scale > 1)
		     {
		    	 Log.i(TAG, String.format(
		    			 "Downscaling image by %d: from %dx%d to %dx%d",
		    			 scale, options.outWidth, options.outHeight, imageWidth, imageHeight));
		     }
		    
		    // Decode bitmap with inSampleSize set
		    options.inJustDecodeBounds = false;
		    options.inSampleSize = scale;
		    options.inPurgeable = true;
		    options.inInputShareable = true;
		    Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, len, options);
		    // A failed decode returns null, and the resource is then left without an image.
		    if (bitmap != null)
		    	currentResource.setImage(bitmap);
			
		}
		catch (final OutOfMemoryError e)
		{
			Log.e(TAG, "out of memory parsing image");
		}
		catch (final IllegalArgumentException e)
		{
			Log.e(TAG, "error parsing base64", e);
		}
		
		// Runs after success and after either caught error, so the next data element starts with
		// an empty buffer.
		outputStream.reset();
	}

	@Override
	public void startElement(final String uri, final String tag, final String qName,
	    final Attributes atts) throws SAXException
	{

		if ("BMApplicationScheme".equals(tag))
		{
			setAttributes(atts, appScheme);

		}
		else if ("Resource".equals(tag))
		{
			// Registered and tracked before its children, so a nested data element has a resource
			// to receive its bitmap.
			final Resource res = new Resource();
			setAttributes(atts, res);
			appScheme.addResource(res);
			currentResource = res;

		}
		else if ("DisplayObject".equals(tag))
		{
			final DisplayObject disp = new DisplayObject();
			// Set before the attributes so that the object's own sample attribute overrides the
			// global default.
			disp.setSampleMode(globalSampleMode);
			setAttributes(atts, disp);
			appScheme.addDisplayObject(disp);
			currentDisp = disp;

		}
		else if ("Asset".equals(tag))
		{
			final Asset asset = new Asset();
			setAttributes(atts, asset);
			// The asset is attached to the DisplayObject element that is currently open.
			currentDisp.addAsset(asset);
		}
		else if ("data".equals(tag))
		{
			// Only sets the flag; characters does the buffering and the end tag triggers decoding.
			inData = true;
		}
		else if ("HitRect".equals(tag))
		{
			parseHitRect(atts);
		}
	}
}
