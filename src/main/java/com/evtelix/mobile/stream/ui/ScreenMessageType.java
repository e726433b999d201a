package com.evtelix.mobile.stream.ui;

/**
 * Kind of the message shown on the capture screen; CLEAR goes with an empty message that hides it.
 */
public enum ScreenMessageType {
    INFO, ERROR, CLEAR
}
