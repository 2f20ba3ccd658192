/*
 * Layout orientation; any string other than "landscape" maps to PORTRAIT.
 */
package com.dradavex.secondscreen.client.controls.parser;

public enum Orientation
{
	PORTRAIT,
	LANDSCAPE;
	
	static Orientation fromString(String string)
	{
		if ("landscape".equals(string))
			return LANDSCAPE;
		
		return PORTRAIT;
	}
}
