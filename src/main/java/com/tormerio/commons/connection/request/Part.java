package com.tormerio.commons.connection.request;

import java.io.InputStream;

/**
 * One part of a multipart post: its form name, the file name and content type sent with it, and
 * the stream its bytes are read from.
 */
public class Part {
    private String name;
    private String fileName;
    private String contentType;
    private InputStream stream;

    public Part(String name, String fileName, String contentType, InputStream stream) {
        this.name = name;
        this.fileName = fileName;
        this.contentType = contentType;
        this.stream = stream;
    }

    public String getName() {
        return name;
    }

    public String getFileName() {
        return fileName;
    }

    public String getContentType() {
        return contentType;
    }

    public InputStream getStream() {
        return stream;
    }
}
