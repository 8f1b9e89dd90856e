package com.belvovio.bit4signtool.models;

import java.io.Serializable;

/** Stand-in for the signing library's file description: the file to sign. */
public class FileInfo implements Serializable {

    private final String path;
    private final String name;

    public FileInfo(String path, String name, String mimeType, long size) {
        this.path = path;
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }
}
