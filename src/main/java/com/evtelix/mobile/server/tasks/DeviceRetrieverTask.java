/*
 * Checks the server version on a background thread, fetches the server status and lists the
 * devices for the host of the first Address, then passes the result to a listener on the UI
 * thread. doInBackground stores the sorted device names and any exception in fields. onPostExecute
 * reads those fields to choose between onError and onResult. kill cancels the task and sets a
 * flag, so no callback is delivered after it.
 */
package com.evtelix.mobile.server.tasks;

import android.os.AsyncTask;

import com.evtelix.mobile.log.Log;
import com.evtelix.mobile.server.DeviceData;
import com.evtelix.mobile.server.ServerManager;
import com.evtelix.mobile.server.ServerStatusData;
import com.evtelix.mobile.stream.net.Address;

import java.util.Arrays;
import java.util.Collection;

public class DeviceRetrieverTask extends AsyncTask<Address, Integer, ServerStatusData> {

    private static final Object TAG = DeviceRetrieverTask.class.getSimpleName();

    private String[] mDeviceNames;

    private DeviceRetrieverTaskListener mDeviceRetrieverTaskListener;

    private boolean mIsKilled;
    private Exception mError;

    public DeviceRetrieverTask(DeviceRetrieverTaskListener listener) {
        mDeviceRetrieverTaskListener = listener;
    }

    /**
     * Cancels with interruption and marks the task killed; onPostExecute checks this flag as well
     * as isCancelled, so a result that arrives late is dropped.
     */
    public void kill() {
        this.cancel(true);
        mIsKilled = true;
    }

    public boolean isKilled() {
        return mIsKilled;
    }

    @Override
    protected ServerStatusData doInBackground(Address... params) {
        ServerManager serverManager = ServerManager.buildFromParams();

        try {
            // An incompatible server returns a status built from a fixed code without listing
            // devices, so onResult then receives null names.
            boolean isCompatibleServerVersion = ServerManager.buildFromParams().isCompatibleServerVersion();
            if (!isCompatibleServerVersion) {
                return new ServerStatusData(10);
            } else {
                ServerStatusData status = serverManager.requestServerStatus();

                Collection<DeviceData> deviceList = serverManager.listDevices(params[0].getHost(), status);
                for (DeviceData deviceData : deviceList) {
                    Log.d(TAG, "-> " + deviceData.toString());
                }

                String[] deviceNames = new String[deviceList.size()];

                int deviceInd = 0;
                for (DeviceData deviceData : deviceList) {
                    deviceNames[deviceInd++] = deviceData.name;
                }

                // Uses the natural String ordering, which is case-sensitive: for example "Cam2"
                // and "Cam10" end up as "Cam10", "Cam2".
                Arrays.sort(deviceNames);
                mDeviceNames = deviceNames;

                return status;
            }

        } catch (Exception e) {
            // Any failure, including calling execute without an Address, is kept in mError and
            // null is returned; onPostExecute then reports onError instead of onResult.
            e.printStackTrace();
            mError = e;
            return null;
        }


    }

    @Override
    protected void onPostExecute(final ServerStatusData status) {
        if (!mIsKilled && !isCancelled() && mDeviceRetrieverTaskListener != null) {
            if (mError != null) {
                mDeviceRetrieverTaskListener.onError(mError);
            } else {
                mDeviceRetrieverTaskListener.onResult(status, mDeviceNames);
            }
        }
    }

    public interface DeviceRetrieverTaskListener {
        void onError(Exception e);

        void onResult(ServerStatusData status, String[] deviceList);
    }
}
