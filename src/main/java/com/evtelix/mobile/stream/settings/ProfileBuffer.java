/*
 * Keeps, for each camera type, the list of queried profile settings and the quality ids chosen as
 * that type's low and high profile, and answers lookups against them. Lists arrive through
 * saveQueriedProfiles and ids through the two setters. Every lookup resolves an id by scanning the
 * type's list for a matching quality. getJsonRepresentation writes the three maps in the shape
 * fromJSon reads back, and fromJSon keeps the first buffer it parses in a static field and returns
 * that afterwards.
 */
package com.evtelix.mobile.stream.settings;

import com.evtelix.mobile.stream.codec.ProfileSettings;
import com.evtelix.mobile.stream.codec.video.CameraManager;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileBuffer {

  /**
   * Set only by a successful fromJSon; once set, fromJSon returns it without parsing its argument.
   */
  static private ProfileBuffer sProfileBufferCache;

  /**
   * Profile lists per camera type, in the order they were saved; that order decides which profile
   * getProfileForResolution picks.
   */
  private final HashMap<CameraManager.CameraType, ArrayList<ProfileSettings>>
      mProfileMap = new HashMap<>();

  /**
   * Quality id of each camera type's high profile, read when getProfileById receives -1.
   */
  private final HashMap<CameraManager.CameraType, Integer> mHighMap
      = new HashMap<>();

  private final HashMap<CameraManager.CameraType, Integer> mLowMap
      = new HashMap<>();

  public static final String PROTOCOL_VERSION = "1";

  /**
   * The stored id goes through getProfileById, so it must match the quality of a profile in the
   * type's list or that call throws.
   */
  public ProfileSettings getLowProfile(CameraManager.CameraType cameraType)
      throws ProfileBufferException {
    if (!mLowMap.containsKey(cameraType)) {
      throw new ProfileBufferException("No low profile for camera type " + cameraType.name());
    }
    return getProfileById(cameraType, mLowMap.get(cameraType));
  }

  public ProfileSettings getHighProfile(CameraManager.CameraType cameraType)
      throws ProfileBufferException {
    // Id -1 is looked up as the high profile, with its check for a camera type without one.
    return getProfileById(cameraType, -1);
  }

  /**
   * Takes the width from the text before the first x, in any case, and returns the first profile
   * in list order whose width does not exceed it, or null if none does. For "1280X720" and widths
   * 1920, 1280, 640 in that order, 1920 is skipped and the 1280 profile is returned; the height is
   * never read. A type without a list throws ProfileBufferException, and a non-numeric width
   * throws NumberFormatException.
   */
  public ProfileSettings getProfileForResolution(CameraManager.CameraType cameraType, String
      resolution) throws Exception {
    resolution = resolution.toLowerCase();
    String[] resolutionParts = resolution.split("x");
    int resolutionWidth = Integer.parseInt(resolutionParts[0]);

    ProfileSettings resultProfile = null;

    for (ProfileSettings ps : getProfileListForCameraType(cameraType)) {
      if(ps.videoSettings.width <= resolutionWidth) {
        resultProfile = ps;
        break;
      }
    }

    return resultProfile;
  }

  /**
   * Turns the lookup's exception into false, so an id of -1 asks whether the type has a high
   * profile whose id is in its list.
   */
  public boolean supportProfile(CameraManager.CameraType cameraType, int profileId) {
    ProfileSettings p = null;
    try {
      p = getProfileById(cameraType, profileId);
    } catch (ProfileBufferException e) {
      e.printStackTrace();
    }
    return p != null;
  }

  /**
   * Matches id against ProfileSettings.quality rather than list position and returns the first
   * match; -1 is first replaced by the type's stored high id. A missing list, an empty list and an
   * id with no match all end in the same exception.
   */
  public ProfileSettings getProfileById(CameraManager.CameraType cameraType, int id)
      throws ProfileBufferException {
    int qualityId = id;

    if(id == -1) {
      if (!mHighMap.containsKey(cameraType)) {
        throw new ProfileBufferException("No high profile for camera type " + cameraType.name());
      }
      qualityId = mHighMap.get(cameraType);
    }

    ProfileSettings p = null;

    ArrayList<ProfileSettings> cameraProfilesList = mProfileMap.get(cameraType);
    if(cameraProfilesList != null && !cameraProfilesList.isEmpty()) {
      for (ProfileSettings profileSettings : cameraProfilesList) {
        if(profileSettings.quality == qualityId) {
          p = profileSettings;
          break;
        }
      }

    }

    if (p != null) {
      return p;
    }
    else {
      throw new ProfileBufferException("No profile for type and id");
    }
  }

  /**
   * Joins every type's list in HashMap iteration order, so the order across camera types is not
   * defined.
   */
  public ArrayList<ProfileSettings> getAllList() {
    ArrayList<ProfileSettings> allProfileList = new ArrayList<>();

    for (Map.Entry<CameraManager.CameraType, ArrayList<ProfileSettings>> entry :
        mProfileMap.entrySet()) {
      allProfileList.addAll(entry.getValue());
    }

    return allProfileList;
  }

  public void setLowProfileForType(CameraManager.CameraType type, int profileId) {
    mLowMap.put(type, profileId);
  }

  public void setHighProfileForType(CameraManager.CameraType type, int profileId) {
    mHighMap.put(type, profileId);
  }

  /**
   * Returns the stored list itself, so changes made through it change this buffer.
   */
  public ArrayList<ProfileSettings> getProfileListForCameraType(CameraManager.CameraType type)
      throws ProfileBufferException {

    if (!hasListForType(type)) {
      throw new
          ProfileBufferException("No profile list from camera type " + type.name());
    }
    else {
      return mProfileMap.get(type);
    }
  }

  public boolean hasListForType(CameraManager.CameraType type) {
    return mProfileMap.containsKey(type);
  }

  /**
   * Replaces any earlier list for the type and keeps the given list by reference.
   */
  public void saveQueriedProfiles(CameraManager.CameraType cameraType, ArrayList<ProfileSettings>
      profileList) {

    mProfileMap.put(cameraType, profileList);
  }

  public static class ProfileBufferException extends Exception {
    public ProfileBufferException(String msg) {
      super(msg);
    }
  }

  /**
   * In lowProfiles and highProfiles the keys are camera type ids and the values quality ids, both
   * written as strings. profiles holds one array per type under camera_ followed by the type id,
   * each element from ProfileSettings.toJson.
   */
  public JSONObject getJsonRepresentation() throws JSONException {
    JSONObject json = new JSONObject();

    JSONObject jsonLowProfiles = new JSONObject();

    for (Map.Entry<CameraManager.CameraType,Integer> entry :
        mLowMap.entrySet()) {

      jsonLowProfiles.put("" + entry.getKey().getId(), ""+entry.getValue());

    }

    json.put("lowProfiles", jsonLowProfiles);

    JSONObject jsonHighProfiles = new JSONObject();

    for (Map.Entry<CameraManager.CameraType,Integer> entry :
        mHighMap.entrySet()) {

      jsonHighProfiles.put("" + entry.getKey().getId(), ""+entry.getValue());

    }

    json.put("highProfiles", jsonHighProfiles);

    JSONObject jsonSupportedProfiles = new JSONObject();

    for ( Map.Entry<CameraManager.CameraType, ArrayList<ProfileSettings>> entry :
        mProfileMap.entrySet()) {
      JSONArray cameraProfileArray = new JSONArray();

      for (ProfileSettings p  : entry.getValue()) {
        cameraProfileArray.put(p.toJson());
      }

      jsonSupportedProfiles.put("camera_" + entry.getKey().getId(), cameraProfileArray);
    }

    json.put("profiles", jsonSupportedProfiles);

    return json;
  }

  /**
   * Parses the string keys and values back to ints, and reads profiles only for camera types whose
   * camera_ key is present. A JSONException is printed and gives null, leaving the cache unset so
   * a later call parses again. A non-numeric key or id surfaces as an uncaught
   * NumberFormatException.
   */
  public static ProfileBuffer fromJSon(String json) {

    if (sProfileBufferCache != null) {
      return sProfileBufferCache;
    }

    try {
      ProfileBuffer profileBuffer = new ProfileBuffer();

      JSONObject jsonObject = new JSONObject(json);
      jsonObject.put("version", PROTOCOL_VERSION);

      JSONObject jsonLowObject = jsonObject.getJSONObject("lowProfiles");
      Iterator<String> lowIter =  jsonLowObject.keys();

      while (lowIter.hasNext() ){

        String key = lowIter.next();
        profileBuffer.setLowProfileForType(CameraManager.CameraType.fromId(Integer.parseInt(key)),
            Integer.parseInt(jsonLowObject.getString(key)));

      }

      JSONObject jsonHighObject = jsonObject.getJSONObject("highProfiles");
      Iterator<String> highIter =  jsonHighObject.keys();

      while (highIter.hasNext() ){

        String key = highIter.next();
        profileBuffer.setHighProfileForType(CameraManager.CameraType.fromId(Integer.parseInt(key)),
            Integer.parseInt(jsonHighObject.getString(key)));

      }

      JSONObject jsonProfilesObject = jsonObject.getJSONObject("profiles");

      // Walks the known camera types rather than the JSON keys, so entries whose ids match no type
      // are ignored.
      for (CameraManager.CameraType type : CameraManager.CameraType.values()) {

        if (jsonProfilesObject.has("camera_" + type.getId())) {

          ArrayList<ProfileSettings> profileList = new ArrayList<>();

          JSONArray profileArray = jsonProfilesObject.getJSONArray("camera_" + type.getId());

          for (int i = 0; i < profileArray.length(); i++) {
            profileList.add(ProfileSettings.fromJSon(profileArray.getString(i)));
          }

          profileBuffer.saveQueriedProfiles(type, profileList);
        }
      }

      sProfileBufferCache = profileBuffer;

      return profileBuffer;

    } catch (JSONException e) {
      e.printStackTrace();
    }

    return null;
  }

  /**
   * Uploads the JSON text's bytes, in the platform default charset, to Firebase Storage. A failure
   * only prints its stack trace, and the success listener does nothing.
   */
  private void debugStoreSettings(JSONObject profileBufferJson) {
    // Create a storage reference from our app
    FirebaseStorage storage = FirebaseStorage.getInstance();

    StorageReference storageRef = storage.getReferenceFromUrl("gs://profile-storage.example");

    // Name the uploaded file after the current date
    StorageReference jsonCfgRef = storageRef.child(new Date().toString());

    UploadTask uploadTask = jsonCfgRef.putBytes(profileBufferJson.toString().getBytes());

    uploadTask.addOnFailureListener(new OnFailureListener() {
      @Override
      public void onFailure(Exception exception) {
        exception.printStackTrace();
      }
    }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
      @Override
      public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {

      }
    });

  }
}
