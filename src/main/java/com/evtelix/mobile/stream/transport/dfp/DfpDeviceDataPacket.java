/*
 * Builds a device-data message whose JSON payload holds the phone's brand and model plus the
 * latest latitude and longitude, framed with only the 10-byte protocol header. update refreshes
 * the coordinates and re-serializes the payload; getHeaderBuf then writes a header whose size is
 * taken from that payload.
 */
package com.evtelix.mobile.stream.transport.dfp;

import android.os.Build;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class DfpDeviceDataPacket extends DfpPacket {
    private static final int HEADER_LENGTH = 10;
    /**
     * Filled on first use and then shared by every instance, since the build properties it reads
     * do not change.
     */
    private static HashMap<String, String> sDeviceModelCache;

    private Map<String, String> getDeviceModelData() {
        if (sDeviceModelCache == null) {
            sDeviceModelCache = new HashMap<>();
            sDeviceModelCache.put("brand", Build.MANUFACTURER);
            sDeviceModelCache.put("model", Build.MODEL);
        }
        return sDeviceModelCache;
    }

    public DfpDeviceDataPacket() {
        super();
        mMessageType = MessageType.DeviceData;
        mHeaderBuf = ByteBuffer.allocateDirect(HEADER_LENGTH);
        mPayloadJSON = new JSONObject(getDeviceModelData());
    }

    private JSONObject mPayloadJSON;

    protected JSONObject getPayloadJSON() {
        return mPayloadJSON;
    }

    public ByteBuffer getHeaderBuf() {
        mHeaderBuf.clear();
        writeHeader();
        return mHeaderBuf;
    }

    private void writeHeader() {
        mHeaderBuf.clear();
        // The total is the 10 header bytes plus the payload that update last wrote, so update must
        // have run before the header is requested.
        writeProtocolHeader(HEADER_LENGTH + getPayloadSize());
    }

    public void update(double latitude, double longitude) throws Exception {
        mPayloadJSON.put("lat", String.valueOf(latitude).replace(",", "."));
        mPayloadJSON.put("long", String.valueOf(longitude).replace(",", "."));
        byte[] payloadBytes = mPayloadJSON.toString().getBytes("US-ASCII");
        mPayloadBuf = getPayloadBuf(payloadBytes.length);
        mPayloadBuf.put(payloadBytes);
        mPayloadBuf.position(0);
        Log.d("DfpDeviceDataPacket", mPayloadJSON.toString());
    }
}
