package com.evtelix.mobile.stream.codec.audio;

import android.media.CamcorderProfile;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Audio parameters for an encode session, taken from a CamcorderProfile or JSON. The audio is
 * always encoded as mono AAC LC.
 */
public class AudioSettings {

    /**
     * Always one of the rates that ADTS can express.
     */
    public SamplingRate samplingRate;

    public int bitRate;

    private AudioSettings() {
    }

    public AudioSettings(CamcorderProfile profile) {
        samplingRate = SamplingRate.fromRate(profile.audioSampleRate);
        bitRate = profile.audioBitRate;
    }

    public static AudioSettings fromJson(JSONObject jsonObject) throws JSONException {
        AudioSettings sets = new AudioSettings();
        // The JSON holds the rate in Hz, not the ADTS index.
        sets.samplingRate = SamplingRate.fromRate(jsonObject.getInt("samplingRate"));
        sets.bitRate = jsonObject.getInt("bitRate");
        return sets;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("samplingRate", samplingRate.getRate());
        jsonObject.put("bitRate", bitRate);
        return jsonObject;
    }

    /**
     * The AAC sampling frequencies; the id is the sampling frequency index of the ADTS header and
     * of the AudioSpecificConfig.
     */
    public enum SamplingRate {
        /**
         * Ids must stay 0 to 12 in this order, since they are written into and read from ADTS
         * headers.
         */
        RATE_96000(0, 96000),
        RATE_88200(1, 88200),
        RATE_64000(2, 64000),
        RATE_48000(3, 48000),
        RATE_44100(4, 44100),
        RATE_32000(5, 32000),
        RATE_24000(6, 24000),
        RATE_22050(7, 22050),
        RATE_16000(8, 16000),
        RATE_12000(9, 12000),
        RATE_11025(10, 11025),
        RATE_8000(11, 8000),
        RATE_7350(12, 7350);

        private final int mId;
        private final int mRate;

        SamplingRate(int id, int rate) {
            mId = id;
            mRate = rate;
        }

        public int getId() {
            return mId;
        }

        public int getRate() {
            return mRate;
        }

        /**
         * The listed rate nearest to the given one, e.g. 44100 for 44000.
         */
        public static SamplingRate fromRate(int rate) {
            // Only a strictly smaller distance replaces the current pick, so a tie keeps 44100 or
            // else the higher rate, e.g. 23025 gives 24000.
            SamplingRate nearest = RATE_44100;
            for (SamplingRate r : values()) {
                if (Math.abs(r.mRate - rate) < Math.abs(nearest.mRate - rate)) {
                    nearest = r;
                }
            }
            return nearest;
        }

        /**
         * Null for an index without a rate (13 to 15).
         */
        public static SamplingRate fromId(int id) {
            for (SamplingRate r : values()) {
                if (r.mId == id) {
                    return r;
                }
            }
            return null;
        }
    }
}
