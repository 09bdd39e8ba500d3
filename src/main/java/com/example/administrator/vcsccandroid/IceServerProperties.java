/*
 * Holds ICE server connection settings (uri, user name, password) in public static fields, so they
 * are shared across the process and can be read or written directly or through the static
 * accessors.
 */
package com.example.administrator.vcsccandroid;

public class IceServerProperties {
    public static String uri;
    public static String userName;
    public static String password;

    public static String getUri() {
        return uri;
    }

    public static void setUri(String uri) {
        IceServerProperties.uri = uri;
    }

    public static String getUserName() {
        return userName;
    }

    public static void setUserName(String userName) {
        IceServerProperties.userName = userName;
    }

    public static String getPassword() {
        return password;
    }

    public static void setPassword(String password) {
        IceServerProperties.password = password;
    }
}
