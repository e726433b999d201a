/*
 * Pairs a message string resource with an INFO or ERROR type and an optional exception, and builds
 * display text from it with a Context. A fixed set of shared static descriptions covers the common
 * stream, connection, location and application states.
 */
package com.evtelix.mobile.stream.ui;

import android.content.Context;

import com.evtelix.mobile.stream.R;

public class ScreenMessageDescription {

    public int id;
    public ScreenMessageType type;
    public Exception exception;

    public ScreenMessageDescription(ScreenMessageType type, int id) {

        this.id = id;
        this.type = type;
    }

    public String getMessage(Context context) {
        String message = context.getResources().getString(id);
        // With an exception attached, its message follows the resource text on a new line; without
        // one, only the resource text is returned.
        return exception != null ? message + "\n" + exception.getMessage() : message;
    }
    /**
     * Appends the extra text directly, with no separator, and ignores any attached exception.
     */
    public String getMessage(Context context, String extraInfo) { return context.getResources().getString(id) + extraInfo; }

    /**
     * Sets the exception on this same instance and returns it for chaining. When called on one of
     * the static descriptions below, the exception stays attached for every later user of that
     * description.
     */
    public ScreenMessageDescription withException(Exception e) { exception = e; return this; }

    public static ScreenMessageDescription acquiringGpsCoordInfo = new ScreenMessageDescription(ScreenMessageType.INFO, R.string.acquiring_gps_coord);
    public static ScreenMessageDescription streamTerminatingInfo = new ScreenMessageDescription(ScreenMessageType.INFO, R.string.stream_terminating_info);
    public static ScreenMessageDescription connectingToServerInfo = new ScreenMessageDescription(ScreenMessageType.INFO, R.string.connecting_to_server_info);

    public static ScreenMessageDescription streamError = new ScreenMessageDescription(ScreenMessageType.ERROR, R.string.stream_error);
    public static ScreenMessageDescription connectionError = new ScreenMessageDescription(ScreenMessageType.ERROR, R.string.connection_error);
    public static ScreenMessageDescription streamTerminatedInfo = new ScreenMessageDescription(ScreenMessageType.INFO, R.string.stream_terminated_info);
    public static ScreenMessageDescription applicationError = new ScreenMessageDescription(ScreenMessageType.ERROR, R.string.application_error);
}
