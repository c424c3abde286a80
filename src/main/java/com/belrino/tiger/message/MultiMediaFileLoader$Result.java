package com.belrino.tiger.message;

/**
 * CONNECT_FAILED means the request failed; OTHER_FAILED covers file and response errors.
 */
public enum MultiMediaFileLoader$Result {
    SUCCESS,
    CONNECT_FAILED,
    OTHER_FAILED,
}
