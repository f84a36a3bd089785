package com.galridex.reader.network;

/**
 * The body and HTTP status code of one backend call.
 */
public class ServiceResponse {

    private final String response;
    private final int statusCode;

    public ServiceResponse(String response, int statusCode) {
        this.response = response == null ? "" : response;
        this.statusCode = statusCode;
    }

    public String getResponse() {
        return response;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
