// Stand-in for the product server's exception when a value does not fit its variable's type.
package com.brarotro.scrittura.remote;

public class ValidationException extends Exception {
    public ValidationException(String message) {
        super(message);
    }
}
