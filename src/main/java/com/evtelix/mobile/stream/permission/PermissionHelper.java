/*
 * Checks a set of runtime permissions for an activity and reports the outcome through listeners.
 * checkPermissions either shows a Settings dialog for the first permission that needs a rationale,
 * asks the system for all missing ones in one request under a random request code, or reports
 * success straight away. The activity must forward its permission-result callback to
 * onRequestPermissionsResult, which matches that code and tells each item's listener and the
 * optional overall listener.
 */
package com.evtelix.mobile.stream.permission;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class PermissionHelper {

    private int requestCode;
    private Random random = new Random();

    /**
     * Keyed by permission name, so adding a second item for the same permission replaces the
     * first.
     */
    private Map<String, PermissionItem> items = new HashMap<String, PermissionItem>();
    private PermissionResultListener listener;

    public void addPermission(PermissionItem item) {
        items.put(item.permission, item);
    }

    public void setListener(PermissionResultListener listener) {
        this.listener = listener;
    }

    public void checkPermissions(final Activity activity) {

        if (activity == null || activity.isFinishing()) {
            return;
        }

        boolean granted = true;

        // A new code from 0 to 5999 on each call; a result carrying an earlier call's code is
        // ignored.
        requestCode = Math.abs(random.nextInt(6000));

        Collection<PermissionItem> values = items.values();

        // This local list shadows the items field inside this method and gathers the names still
        // to request.
        List<String> items = new ArrayList<>();

        for (PermissionItem item : values) {

            if (ContextCompat.checkSelfPermission(activity, item.permission) != PackageManager.PERMISSION_GRANTED) {

                // The dialog ends the check: no request is sent and no listener is called,
                // whatever the remaining items; which item hits this first follows the HashMap's
                // order.
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, item.permission)) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(item.title);
                    builder.setMessage(item.importantMessage);
                    builder.setCancelable(false);
                    builder.setPositiveButton("Settings", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // An explicit component pinned to the stock Settings app; on devices
                            // without that activity the action alone opens the app details.
                            ComponentName cn = new ComponentName("com.android.settings", "com.android.settings.applications.InstalledAppDetails");

                            Intent intent = new Intent();
                            intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
                            intent.setComponent(cn);
                            try {
                                activity.startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                // Without that Settings activity, the intent is resent with only
                                // its action and package data.
                                intent.setComponent(null);
                                activity.startActivity(intent);
                            }
                        }

                    });
                    builder.show();

                    return;

                } else {
                    granted = false;

                    items.add(item.permission);
                }
            }
        }

        if (items.size() > 0) {
            // The overall result then comes later through onRequestPermissionsResult.
            ActivityCompat.requestPermissions(activity, items.toArray(new String[items.size()]), requestCode);
            return;
        }


        // Reached only when every item is already granted or none were added, so granted is still
        // true.
        if (listener != null)
            listener.onResult(granted);

    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        if (requestCode != this.requestCode)
            return;

        Collection<PermissionItem> values = items.values();

        boolean granted = false;

        // An empty result array, as when the request is interrupted, tells every item false.
        if (grantResults.length > 0) {


            granted = true;

            int i = 0;

            for (int result : grantResults) {

                // Results are paired with permission names by index; the first denial stops the
                // loop, so later items get no callback.
                PermissionItem item = items.get(permissions[i]);

                if (result != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    item.listener.onResult(false);
                    break;
                }

                item.listener.onResult(true);

                i++;
            }

        } else {

            for (PermissionItem item : values) {
                item.listener.onResult(false);
            }

        }


        if (listener != null)
            listener.onResult(granted);

    }


    public static class PermissionItem {
        private PermissionResultListener listener;
        private String title;
        private String importantMessage;
        private String permission;

        /**
         * title and importantMessage fill the rationale dialog; listener gets this permission's
         * own result.
         */
        public PermissionItem(String permission, String title, String importantMessage, PermissionResultListener listener) {
            this.permission = permission;
            this.importantMessage = importantMessage;
            this.title = title;
            this.listener = listener;
        }
    }

    public static interface PermissionResultListener {
        public void onResult(boolean granted);
    }

}
