/*
 * Image sampling mode; any string other than "nearest" maps to BILINEAR.
 */
package com.dradavex.secondscreen.client.controls.parser;

public enum SampleMode
{
	NEAREST_NEIGHBOR,
	BILINEAR;

	static SampleMode fromString(String string)
	{
		if ("nearest".equals(string))
			return NEAREST_NEIGHBOR;
		
		return BILINEAR;
	}
}
