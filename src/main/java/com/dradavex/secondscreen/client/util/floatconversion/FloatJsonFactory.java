/*
 * Adds no behaviour to JsonFactory. The serialVersionUID is fixed because JsonFactory is
 * Serializable, and this keeps serialized instances compatible.
 */
package com.dradavex.secondscreen.client.util.floatconversion;

import com.fasterxml.jackson.core.JsonFactory;

/**
 * The JSON factory for the wire and the web bridge. Jackson writes a float by its shortest
 * decimal form (0.1f as 0.1, not as the double 0.10000000149011612), which is what the far side
 * reads back as the same float.
 */
public class FloatJsonFactory extends JsonFactory {

	private static final long serialVersionUID = 1L;
}
