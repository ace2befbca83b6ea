/*
 * Checked exception the tools throw when the property bag lacks resid.
 */
package com.brarotro.inbound;

public class DemoException extends Exception {

    public DemoException() {
	super();
    }

    public DemoException(String message) {
	super(message);
    }
}
