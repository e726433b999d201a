/*
 * Exercises the settings sheet and the device chooser of StreamCaptureActivity against a
 * StandInServer. Settings fields are filled through the small type/text/error helpers, and each
 * test waits on runUntil because saving, listing devices and showing errors finish off the test's
 * own call. The first test covers field validation, saving when the sheet collapses and restoring
 * on the next start. The second covers the sorted device list, what a pick stores, and the
 * connection, version and empty-list errors. The third covers a chooser that recovers on resume.
 * AppParams and PropertyStore are the shared state the tests read back.
 */
package com.evtelix.mobile.stream.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evtelix.mobile.stream.AppParams;
import com.evtelix.mobile.stream.PhoneDevice;
import com.evtelix.mobile.stream.R;
import com.evtelix.mobile.stream.StandInServer;
import com.evtelix.mobile.stream.props.PropertyStore;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;

/** The settings sheet and the device chooser, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SettingsAndChooserTest {

    /**
     * The Robolectric application, used both for PhoneDevice.setUp and as the context the
     * activities run in.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void settingsRefuseEmptyAndBadFieldsAndAreSavedOnCollapseAndShownOnNextStart() {
        // setUp without any AppParams values, so no server is configured when the screen opens.
        PhoneDevice.setUp(app);
        StreamCaptureActivity a = StreamTest.open(null);
        assertTrue(PhoneDevice.runUntil(a::isBottomSheetVisible, 10000)); // nothing set: the sheet opens

        // Validation runs in field order: the empty address is reported first, then the empty
        // port, then a non-numeric port.
        a.findViewById(R.id.device_chooser_button).performClick();
        // error() wraps the layout's error in String.valueOf, so a missing error compares as
        // "null" and fails here instead of throwing.
        assertEquals("Enter the server address", error(a, R.id.connectionAddressInputLayout));
        type(a, R.id.connectionAddressInput, "127.0.0.1");
        a.findViewById(R.id.device_chooser_button).performClick();
        assertEquals("Enter the server port", error(a, R.id.connectionPortInputLayout));
        type(a, R.id.connectionPortInput, "86x");
        a.findViewById(R.id.device_chooser_button).performClick();
        // The non-numeric port error is read from the text field itself, not from its
        // TextInputLayout like the two errors before it.
        assertEquals("The port must be a number", ((TextView) a.findViewById(R.id.connectionPortInput)).getError());

        type(a, R.id.connectionPortInput, "8700");
        type(a, R.id.device_password_text, "secret");
        SeekBar quality = a.findViewById(R.id.qualityPctSeekBar);
        quality.setProgress(80);
        // setProgress alone does not count as a user change, so the listener is called by hand
        // with fromUser true and then the touch ends; after that the encode session holds 80.
        shadowOf(quality).getOnSeekBarChangeListener().onProgressChanged(quality, 80, true);
        shadowOf(quality).getOnSeekBarChangeListener().onStopTrackingTouch(quality);
        assertEquals(80, a.getEncodeSession().getQualityPct());
        // This name is 33 characters long, one over the limit, so saving below must show the
        // length dialog.
        type(a, R.id.device_selection_name, "a-device-name-of-thirty-three-chr");
        a.findViewById(R.id.setup_connection_button).performClick();

        // Saving happens after the click, so the test waits for the port; the address and password
        // are then read back right away.
        assertTrue(PhoneDevice.runUntil(() -> AppParams.getAdminPort() == 8700, 10000));
        assertEquals("127.0.0.1", AppParams.getAdminHost());
        assertEquals("secret", AppParams.getDeviceAuthPassword());
        // The name is refused with a dialog, yet the address, port and password above are still
        // saved.
        assertEquals("The device name can have at most 32 characters.", dialogMessage());

        // A second activity must load every saved value back into its fields, including the
        // quality slider.
        StreamCaptureActivity next = StreamTest.open(null);
        assertEquals("127.0.0.1", text(next, R.id.connectionAddressInput));
        assertEquals("8700", text(next, R.id.connectionPortInput));
        assertEquals("secret", text(next, R.id.device_password_text));
        assertEquals(80, ((SeekBar) next.findViewById(R.id.qualityPctSeekBar)).getProgress());
    }

    @Test
    public void chooserListsSortedDevicesStoresThePickAndReportsConfigurationAndErrors() throws Exception {
        PhoneDevice.setUp(app);
        // Two devices are registered out of order, cam2 before cam1, so the list order below comes
        // from the chooser.
        try (StandInServer server = new StandInServer("--device", "cam2", "--device", "cam1:secret")) {
            StreamCaptureActivity a = StreamTest.open(null);
            assertTrue(PhoneDevice.runUntil(a::isBottomSheetVisible, 10000));
            type(a, R.id.connectionAddressInput, "127.0.0.1");
            type(a, R.id.connectionPortInput, String.valueOf(server.httpPort));
            type(a, R.id.device_selection_name, "cam1");

            a.findViewById(R.id.device_chooser_button).performClick();
            // chooser() waits 100 ms and then looks the dialog up by its fragment tag.
            DeviceChooserDialogFragment chooser = chooser(a);
            ListView list = chooser.getDialog().findViewById(R.id.locations_items_list);
            assertTrue(PhoneDevice.runUntil(() -> list.getVisibility() == View.VISIBLE, 20000));
            assertEquals("Select a device", ((TextView) chooser.getDialog().findViewById(R.id.dialog_title_text)).getText().toString());
            // The items come back sorted by name, cam1 before cam2.
            assertEquals("cam1", list.getAdapter().getItem(0));
            assertEquals("cam2", list.getAdapter().getItem(1));
            // The check icon marks the device whose name is typed in the sheet (cam1); the other
            // row is INVISIBLE rather than GONE.
            assertEquals(View.VISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.check_icon).getVisibility());
            assertEquals(View.INVISIBLE, list.getAdapter().getView(1, null, list).findViewById(R.id.check_icon).getVisibility());
            PropertyStore.setProp(a, CapturableActivity.CONNECTION_ADDRESSES_LIST_KEY, "127.0.0.10;");
            // Picking row 1 (cam2) stores the name, the server's stream port for it, and fills the
            // name field.
            list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
            assertEquals("127.0.0.10;127.0.0.1;", PropertyStore.getStringProp(a, CapturableActivity.CONNECTION_ADDRESSES_LIST_KEY, ""));
            assertEquals(server.streamPort, AppParams.getStreamPort());
            assertEquals("cam2", AppParams.getDeviceName());
            assertEquals("cam2", text(a, R.id.device_selection_name));
            // Only waits for the dialog to close; the result is not checked.
            PhoneDevice.runUntil(() -> chooser(a) == null, 5000);

            // A typed name clears the stream port; collapsing then asks the server in configuration-only mode.
            type(a, R.id.device_selection_name, "cam1");
            // Typing into the name field clears the stored stream port to 0 right away.
            assertEquals(0, AppParams.getStreamPort());
            a.findViewById(R.id.setup_connection_button).performClick();
            // Collapsing the sheet asks the server for cam1's configuration, which brings the
            // stream port back.
            assertTrue(PhoneDevice.runUntil(() -> AppParams.getStreamPort() == server.streamPort, 20000));
            assertEquals("cam1", AppParams.getDeviceName());

            int closed;
            // Binding port 0 gets a free port from the system; closing the socket right after
            // leaves nothing listening there, so connections are refused.
            try (ServerSocket s = new ServerSocket(0)) {
                closed = s.getLocalPort();
            }
            // One server reports version 7.2.0, which the chooser must reject; the other has no
            // devices at all.
            try (StandInServer old = new StandInServer("--device", "cam1", "--version", "7.2.0");
                 StandInServer empty = new StandInServer()) {
                assertEquals("Could not connect to the server", chooserError(a, closed));
                assertEquals("The server version is not supported", chooserError(a, old.httpPort));
                assertEquals("No devices found on the server", chooserError(a, empty.httpPort));
            }
        }
    }

    @Test
    public void aChooserResumedAfterAnErrorHidesItWhenTheServerAnswers() throws Exception {
        // A free port with nothing on it, which the server below binds later.
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        PhoneDevice.setUp(app);
        // Built directly instead of through StreamTest.open, so no preview wait runs; only the
        // settings fields are used.
        ActivityController<StreamCaptureActivity> c = Robolectric.buildActivity(StreamCaptureActivity.class).setup();
        type(c.get(), R.id.connectionAddressInput, "127.0.0.1");
        type(c.get(), R.id.connectionPortInput, String.valueOf(port));
        c.get().findViewById(R.id.device_chooser_button).performClick();
        Dialog dialog = chooser(c.get()).getDialog();
        View error = dialog.findViewById(R.id.error_text);
        // The first query fails, since nothing listens yet, and the chooser shows its error.
        assertTrue(PhoneDevice.runUntil(() -> error.getVisibility() == View.VISIBLE, 20000));
        // The server now takes the port the chooser failed on.
        try (StandInServer server = new StandInServer("--device", "cam1", "--http-port", String.valueOf(port))) {
            // Pausing and resuming the activity must make the open chooser query again; the list
            // then shows and the error is hidden.
            c.pause().resume();
            View list = dialog.findViewById(R.id.locations_items_list);
            assertTrue(PhoneDevice.runUntil(() -> list.getVisibility() == View.VISIBLE, 20000));
            assertEquals(View.GONE, error.getVisibility());
        }
    }

    /**
     * Opens the chooser for one port, waits for its error and dismisses it. It waits for the
     * fragment to be gone so the next call does not find the old one by its tag. The text is read
     * from the held view after dismissal.
     */
    private static String chooserError(StreamCaptureActivity a, int port) {
        type(a, R.id.connectionPortInput, String.valueOf(port));
        a.findViewById(R.id.device_chooser_button).performClick();
        DeviceChooserDialogFragment chooser = chooser(a);
        TextView error = chooser.getDialog().findViewById(R.id.error_text);
        assertTrue(PhoneDevice.runUntil(() -> error.getVisibility() == View.VISIBLE, 20000));
        chooser.dismiss();
        PhoneDevice.runUntil(() -> chooser(a) == null, 5000);
        return error.getText().toString();
    }

    private static DeviceChooserDialogFragment chooser(StreamCaptureActivity a) {
        // runUntil with a condition that is never true simply runs the main loop for 100 ms, so
        // pending fragment changes land before the lookup; the result is null when no chooser is
        // attached.
        PhoneDevice.runUntil(() -> false, 100);
        return (DeviceChooserDialogFragment) a.getSupportFragmentManager().findFragmentByTag("Devices");
    }

    /**
     * setText fires the field's text watchers like typing does; the name field relies on this to
     * clear the stream port.
     */
    private static void type(StreamCaptureActivity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    private static String text(StreamCaptureActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String error(StreamCaptureActivity a, int layoutId) {
        return String.valueOf(((TextInputLayout) a.findViewById(layoutId)).getError());
    }

    /**
     * Reads the message of the latest dialog Robolectric has shown, or null if none; StreamTest
     * uses it too.
     */
    static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null ? null : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
