// Stands in for com.google.firebase.storage.StorageReference (firebase-storage): a path in the
// in-memory FirebaseStorage stand-in. Only what ProfileBuffer calls.
package com.google.firebase.storage;

public class StorageReference {

    private final FirebaseStorage mStorage;
    private final String mPath;

    StorageReference(FirebaseStorage storage, String path) {
        mStorage = storage;
        mPath = path;
    }

    public StorageReference child(String pathString) {
        // No slash normalising inside pathString, unlike the real child.
        return new StorageReference(mStorage, mPath.endsWith("/") ? mPath + pathString : mPath + "/" + pathString);
    }

    /**
     * Stores a copy of the bytes under this path; the returned task has already succeeded.
     */
    public UploadTask putBytes(byte[] bytes) {
        mStorage.mObjects.put(mPath, bytes.clone());
        return new UploadTask(new UploadTask.TaskSnapshot());
    }
}
