/*
 * Plain holder whose public fields carry a response code, message, name and token.
 */
package com.dorlelin.myapplication.post;

public class ApiResult {
    public int code;
    public String message;
    public String name;
    public String token;
}
