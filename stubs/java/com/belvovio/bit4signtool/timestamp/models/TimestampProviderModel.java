package com.belvovio.bit4signtool.timestamp.models;

import java.io.Serializable;

/** Stand-in for the signing library's timestamp provider: a TSA's name, URL and credentials. */
public class TimestampProviderModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String url;
    private String username;
    private String password;

    public TimestampProviderModel() {
    }

    public TimestampProviderModel(String name, String url, String username, String password) {
        this.name = name;
        this.url = url;
        this.username = username;
        this.password = password;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    @Override
    public String toString() {
        return name;
    }
}
