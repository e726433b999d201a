// Stands in for com.google.firebase.storage.FirebaseStorage (firebase-storage, which no repository
// here serves): an in-memory store that keeps the bytes put under each reference's path for the
// life of the process. Only what ProfileBuffer calls.
package com.google.firebase.storage;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FirebaseStorage {

    private static FirebaseStorage sInstance;

    // Path (the bucket URL plus the child names) -> stored bytes.
    final Map<String, byte[]> mObjects = new ConcurrentHashMap<>();

    private FirebaseStorage() {
    }

    public static synchronized FirebaseStorage getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseStorage();
        }
        return sInstance;
    }

    public StorageReference getReferenceFromUrl(String url) {
        // Accepts any string; the real one rejects malformed URLs.
        return new StorageReference(this, url);
    }
}
