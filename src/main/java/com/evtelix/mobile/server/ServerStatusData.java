package com.evtelix.mobile.server;

import java.util.Map;

/**
 * Server status read from the GetStatus answer. A status other than 0 means no status could be
 * used; 10 is given when the server version is not supported.
 */
public class ServerStatusData {

    public static final int STATUS_OK = 0;

    public int status;
    public boolean isAdminServerActive;
    public int httpServerPort;
    public int streamServerPort;

    public ServerStatusData(int status) {
        this.status = status;
    }

    public ServerStatusData(Map<String, String> map) {
        // Starts from STATUS_OK, so a status built from a map always counts as a success.
        this(STATUS_OK);
        // The map keys are the enum constant names as written, so renaming a constant changes the
        // key that is read.
        isAdminServerActive = ServerManager.getBoolean(StatusKeys.ADMIN_SERVER_ACTIVE.name(), map);
        httpServerPort = ServerManager.getInt(StatusKeys.HTTP_SERVER_PORT.name(), map);
        streamServerPort = ServerManager.getInt(StatusKeys.STREAM_SERVER_PORT.name(), map);
    }

    public boolean isSuccess() {
        return status == STATUS_OK;
    }

    public enum StatusKeys {
        ADMIN_SERVER_ACTIVE, HTTP_SERVER_PORT, STREAM_SERVER_PORT
    }
}
