/*
 * Holds the frame size, frame rate and bit rate of a video stream, with the bit rate in the
 * bits-per-second units that CamcorderProfile uses. Instances come from a CamcorderProfile, from
 * explicit values, or from JSON that toJson writes under the same four keys, so fromJson(toJson())
 * gives back equal fields.
 */
package com.evtelix.mobile.stream.codec.video;

import android.media.CamcorderProfile;
import android.media.MediaCodecInfo;

import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoSettings {
    public static final String TAG = "VideoSettings";

    public int width;
    public int height;

    public int frameRate;

    public int bitRate;

    /**
     * Used by fromJson, which fills every field.
     */
    private VideoSettings(){

    }

    public VideoSettings(CamcorderProfile profile) {
        width = profile.videoFrameWidth;
        height = profile.videoFrameHeight;
        bitRate = profile.videoBitRate;
        frameRate = profile.videoFrameRate;
    }

    public VideoSettings(int width, int height, int frameRate, int bitRate) {
        this.frameRate = frameRate;
        this.bitRate = bitRate;
        this.width = width;
        this.height = height;
    }

    /**
     * Scales bitRate by a percentage: 1,000,000 at 50 gives 500,000, and 0 gives 0.
     */
    public int getBitRateForQuality(int percentual) {
        // Computed in long, so a bit rate above about 21 Mbps at 100 does not wrap.
        return (int) ((long) bitRate * percentual / 100);
    }

    /**
     * getInt throws JSONException for a missing or non-numeric key, so a partial object yields no
     * settings.
     */
    public static VideoSettings fromJson(JSONObject jsonObject) throws JSONException{
        VideoSettings sets = new VideoSettings();
        sets.width = jsonObject.getInt("width");
        sets.height = jsonObject.getInt("height");
        sets.bitRate = jsonObject.getInt("bitRate");
        sets.frameRate = jsonObject.getInt("frameRate");
        return sets;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("width", width);
        jsonObject.put("height", height);
        jsonObject.put("bitRate", bitRate);
        jsonObject.put("frameRate", frameRate);
        return jsonObject;
    }

    @Override
    public String toString() {
        // Groups digits with the default locale's separator, so 1000000 shows as 1,000,000 in
        // English locales.
        DecimalFormat df = new DecimalFormat("#,###");
        StringBuffer buffer = new StringBuffer();
        buffer.append("Width: " + width).append("\n")
            .append("Height: " + height).append("\n")
            .append("Frame rate: " + frameRate).append("\n")
            .append("Bit rate: "+ df.format(bitRate)).append("\n");
        return buffer.toString();
    }

    /**
     * Returns the semi-planar YUV 4:2:0 constant whatever the fields hold.
     */
    public int getColorFormat() {
        return MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
    }
}
