/*
 * Holds an integer code and a response string, both publicly mutable.
 */
package com.welnerel.iwatch.library;

public class ApiResponse {
    public int code;
    public String response;
}
