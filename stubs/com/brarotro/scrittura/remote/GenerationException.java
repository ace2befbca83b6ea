// Stand-in for the product server's exception when a document cannot be generated.
package com.brarotro.scrittura.remote;

public class GenerationException extends Exception {
    public GenerationException(String message) {
        super(message);
    }
}
