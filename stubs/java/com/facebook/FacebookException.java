// Stand-in for the Facebook SDK's FacebookException: the error a login reports to its FacebookCallback.
package com.facebook;

public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
