// Stand-in for Fast Android Networking's error (see AndroidNetworking): any failed request.
package com.androidnetworking.error;

public class ANError extends Exception {
    public ANError(String message, Throwable cause) {
        super(message, cause);
    }
}
