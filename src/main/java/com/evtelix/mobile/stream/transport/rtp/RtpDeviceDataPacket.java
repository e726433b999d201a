/*
 * Builds an RTP packet whose payload is JSON carrying the device brand, model and session id. Each
 * update adds latitude and longitude, then reserializes the object. The brand and model map is
 * filled once and shared by all instances through a static field.
 */
package com.evtelix.mobile.stream.transport.rtp;

import android.os.Build;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RtpDeviceDataPacket extends RtpPacket
{
    private static final Object TAG = RtpDeviceDataPacket.class.getSimpleName();

    private JSONObject mPayloadJSON;
    private int mSessionId;

    /**
     * Filled on first use and then kept for the life of the process.
     */
    private static HashMap<String, String> sDeviceModelCache;

    private Map<String, String> getDeviceModelData()
    {

        if (sDeviceModelCache == null)
        {
            sDeviceModelCache = new HashMap<>();
            sDeviceModelCache.put("brand", Build.MANUFACTURER);
            sDeviceModelCache.put("model", Build.MODEL);
        }

        return sDeviceModelCache;
    }

    public RtpDeviceDataPacket(int sessionId)
    {
        mSessionId = sessionId;
        build();
    }

    private void build()
    {

        mPayloadJSON = new JSONObject(getDeviceModelData());
        try
        {
            mPayloadJSON.put("sessionId", mSessionId);
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Each call replaces the previous coordinates and rebuilds the payload. It is sent with the
     * device-data payload type, frame number 1 and timestamp -1. org.json rejects NaN or infinite
     * values with a JSONException.
     */
    public void update(double latitude, double longitude) throws Exception
    {
        mPayloadJSON.put("lat", latitude);
        mPayloadJSON.put("long", longitude);

        byte[] data = mPayloadJSON.toString().getBytes("US-ASCII");
        // The content is set first so that the length passed below matches the payload just
        // written.
        setBufferContentAndFlip(data);
        setBufferAttributes(
                RTP_PAYLOAD_TYPE_DEVICE_DATA,
                1,
                -1,
                data.length,
                mSessionId);
    }
}
