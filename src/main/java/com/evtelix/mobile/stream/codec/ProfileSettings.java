/*
 * Captures one profile's camera type, position, quality and audio and video settings, either from
 * a CamcorderProfile or from JSON, and writes them back as JSON. toJson and fromJSon use the same
 * five keys, so a written object read back restores every field. The camera type is stored as its
 * id; on reading, any id other than the front camera's becomes BACK.
 */
package com.evtelix.mobile.stream.codec;

import android.media.CamcorderProfile;

import com.evtelix.mobile.stream.codec.audio.AudioSettings;
import com.evtelix.mobile.stream.codec.video.CameraManager;
import com.evtelix.mobile.stream.codec.video.VideoSettings;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Audio and video settings of one CamcorderProfile accepted by a camera; quality is the
 * profile's CamcorderProfile quality, index its place among the accepted profiles.
 */
public class ProfileSettings {

    public int quality;
    public VideoSettings videoSettings;
    public AudioSettings audioSettings;

    private CameraManager.CameraType cameraType;
    private int index;

    /**
     * Private so instances come only from the two factory methods.
     */
    private ProfileSettings() {
    }

    public static ProfileSettings fromProfile(CameraManager.CameraType cameraType, CamcorderProfile profile, int index) {
        ProfileSettings settings = new ProfileSettings();
        settings.cameraType = cameraType;
        settings.index = index;
        settings.quality = profile.quality;
        settings.videoSettings = new VideoSettings(profile);
        // The profile's sample rate is snapped to the nearest AAC rate, e.g. 44000 becomes 44100.
        settings.audioSettings = new AudioSettings(profile);
        return settings;
    }

    /**
     * Throws JSONException if any of the five keys is missing or has the wrong type.
     */
    public static ProfileSettings fromJSon(String json) throws JSONException {
        JSONObject jsonObject = new JSONObject(json);
        ProfileSettings settings = new ProfileSettings();
        settings.cameraType = CameraManager.CameraType.fromId(jsonObject.getInt("cameraType"));
        settings.index = jsonObject.getInt("index");
        settings.quality = jsonObject.getInt("quality");
        settings.videoSettings = VideoSettings.fromJson(jsonObject.getJSONObject("videoSettings"));
        settings.audioSettings = AudioSettings.fromJson(jsonObject.getJSONObject("audioSettings"));
        return settings;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("cameraType", cameraType.getId());
        jsonObject.put("index", index);
        jsonObject.put("quality", quality);
        jsonObject.put("videoSettings", videoSettings.toJson());
        jsonObject.put("audioSettings", audioSettings.toJson());
        return jsonObject;
    }
}
