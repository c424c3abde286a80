package com.tormerio.commons.connection.http;

/**
 * The request methods BaseRequest sends.
 */
public enum HttpMethod {
    GET, POST, DELETE
}
