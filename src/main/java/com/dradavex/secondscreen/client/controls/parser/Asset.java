/*
 * Links a name to an integer resource reference; DisplayObject.getResourceForName looks references
 * up by this name.
 */
package com.dradavex.secondscreen.client.controls.parser;

class Asset
{
	private String name;
	private int resourceRef;
	
	public String getName()
	{
		return name;
	}
	public void setName(String name)
	{
		this.name = name;
	}
	public int getResourceRef()
	{
		return resourceRef;
	}
	public void setResourceRef(int resourceRef)
	{
		this.resourceRef = resourceRef;
	}

	
}
