// Stands in for com.google.firebase.storage.UploadTask (firebase-storage): the finished upload to
// the in-memory FirebaseStorage stand-in, telling play-services-tasks listeners on the main thread.
// Only what ProfileBuffer calls.
package com.google.firebase.storage;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

public class UploadTask {

    public static class TaskSnapshot {
        TaskSnapshot() {
        }
    }

    private final TaskSnapshot mSnapshot;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    UploadTask(TaskSnapshot snapshot) {
        mSnapshot = snapshot;
    }

    /**
     * An in-memory upload cannot fail, so the listener is never called.
     */
    public UploadTask addOnFailureListener(OnFailureListener listener) {
        return this;
    }

    public UploadTask addOnSuccessListener(final OnSuccessListener<? super TaskSnapshot> listener) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSuccess(mSnapshot);
            }
        });
        return this;
    }
}
