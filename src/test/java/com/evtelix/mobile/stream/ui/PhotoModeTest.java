/*
 * Checks the photo path end to end: a StandInServer is started on the app's fixed API port, and
 * the capture activity is opened in PHOTO mode with cam1 and its password stored. A click on the
 * picture button must upload the phone camera's picture and show the server's reply. The test
 * checks both the on-screen message and the server's log line for the upload, so the request and
 * the answer are each covered.
 */
package com.evtelix.mobile.stream.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.evtelix.mobile.server.ServerManager;
import com.evtelix.mobile.stream.PhoneDevice;
import com.evtelix.mobile.stream.R;
import com.evtelix.mobile.stream.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Photo mode, the picture goes to the server's image upload. */
@RunWith(RobolectricTestRunner.class)
public class PhotoModeTest {

    @Test
    public void thePictureButtonSendsThePictureToTheServerAndShowsItsAnswer() throws Exception {
        // The app calls the server's API on its fixed HTTP port.
        String apiPort = String.valueOf(ServerManager.API_HTTP_PORT);
        // The HTTP port is pinned to ServerManager.API_HTTP_PORT for the upload, while open()
        // still stores the server's own httpPort and streamPort as the app's settings.
        try (StandInServer server = new StandInServer("--http-port", apiPort, "--device", "cam1:secret")) {
            Intent photo = new Intent(RuntimeEnvironment.getApplication(), StreamCaptureActivity.class)
                    .putExtra(CapturableActivity.CaptureMode.KEY, CapturableActivity.CaptureMode.PHOTO);
            StreamCaptureActivity a = StreamTest.open(photo, server.httpPort, server.streamPort, "secret");
            // PHOTO mode swaps the visible controls: the picture button container shows and the
            // stream button container is gone.
            assertEquals(View.VISIBLE, a.findViewById(R.id.picture_button_container).getVisibility());
            assertEquals(View.GONE, a.findViewById(R.id.stream_button_container).getVisibility());

            a.getPictureButton().performClick();
            TextView message = a.findViewById(R.id.message_info_text);
            // runUntil polls until the condition holds or 20000 ms pass, and returns false on
            // timeout; the message must carry the record number the server returns.
            assertTrue(PhoneDevice.runUntil(() -> message.getText().toString().contains("RECORD_NUMBER=1"), 20000));
            String upload = server.logged("/Interface/LPR/ProcessImage").get(0);
            // The logged byte count must equal PhoneCamera.PICTURE's length, so the whole picture
            // went out, with a 200 status and RESPONSE_CODE=0; the upload line is the failure
            // message, so a mismatch shows what was sent.
            assertTrue(upload, upload.contains("(" + PhoneDevice.PhoneCamera.PICTURE.length + " bytes) -> 200 RESPONSE_CODE=0"));
        }
    }
}
