/*
 * Holds an HTTP status code with either a text or a byte body, chosen by the constructor; the
 * other body stays null.
 */
package com.evtelix.mobile.stream.net.http;

public class Response {

    private String result;
    private int statusCode;

    private byte[] resultData;

    public Response(String result, int statusCode) {
        this.result = result;
        this.statusCode = statusCode;
    }

    public Response(byte[] resultData, int statusCode) {
        this.resultData = resultData;
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getResultText() {
        return result;
    }

    public byte[] getResultData() {
        return resultData;
    }

    @Override
    public String toString() {
        // Only the text body is shown, so a byte-body response prints data: null.
        return "Response Code: " + statusCode + ", data: " + result;
    }
}
