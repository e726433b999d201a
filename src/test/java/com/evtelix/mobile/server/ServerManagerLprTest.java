/*
 * Runs ServerManager's LPR calls and HttpUtils against one server process, started once for the
 * class on the API port with two devices, two LPR configurations and one known plate. Each test
 * re-points AppParams at that server and rebuilds the manager. For HTTP and multipart edge cases,
 * serveOnce opens a throwaway loopback socket that answers a single request with fixed raw bytes
 * and can hold the line open. multipart records everything a listener receives, in order, so that
 * whole sequences can be compared.
 */
package com.evtelix.mobile.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.evtelix.mobile.stream.AppParams;
import com.evtelix.mobile.stream.PhoneDevice;
import com.evtelix.mobile.stream.StandInServer;
import com.evtelix.mobile.stream.net.http.HttpUtils;
import com.evtelix.mobile.stream.net.http.Response;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

/** ServerManager's LPR API and HttpUtils against the server stand-in on the API port 8601. */
@RunWith(RobolectricTestRunner.class)
public class ServerManagerLprTest {

    private static StandInServer server;
    private ServerManager manager;

    @BeforeClass
    public static void startServer() throws Exception {
        // These arguments back the assertions below: Gate1 is linked to cam1, Gate2 to no device,
        // cam2 has no configuration, and ABC123 is a plate that queries find.
        server = new StandInServer("--http-port", String.valueOf(ServerManager.API_HTTP_PORT),
                "--device", "cam1", "--device", "cam2", "--lpr", "Gate1=cam1", "--lpr", "Gate2", "--plate", "ABC123");
    }

    @AfterClass
    public static void stopServer() {
        server.close();
    }

    @Before
    public void configure() {
        // Set before buildFromParams so the new manager points at this server.
        AppParams.setAdminHost("127.0.0.1");
        AppParams.setAdminPort(server.httpPort);
        manager = ServerManager.buildFromParams();
    }

    private static int recordNumber(String answer) {
        Matcher m = Pattern.compile("RECORD_NUMBER=(\\d+)").matcher(answer);
        // The answer is the failure message, so a missing record number shows what the server
        // sent.
        assertTrue(answer, m.find());
        return Integer.parseInt(m.group(1));
    }

    /** A one-request server on a loopback port: reads the request head, writes answer, holds the line holdMs. */
    private static URI serveOnce(String answer, long holdMs) throws Exception {
        // Port 0 takes any free port and backlog 1 fits the single request; binding here, before
        // the thread starts, means the port is known and listening when the URI is returned.
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (ServerSocket s = socket; Socket c = s.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream()));
                // Skips the request head up to its blank line; if the client closes first,
                // readLine returns null and that exception is swallowed with the rest.
                while (!in.readLine().isEmpty()) {
                }
                c.getOutputStream().write(answer.getBytes(StandardCharsets.UTF_8));
                // Holding the connection open without sending more bytes is what lets a client
                // read timeout shorter than holdMs fire.
                Thread.sleep(holdMs);
            } catch (Exception ignored) {
            }
        }).start();
        return URI.create("http://127.0.0.1:" + socket.getLocalPort() + "/");
    }

    /** What sendMultipart hands its listener: lines, "part " + each part, "error " + an error. */
    private static List<String> multipart(URI uri, String boundary, int timeout) throws Exception {
        final List<String> got = new ArrayList<>();
        HttpUtils.sendMultipart(uri, null, "GET", false, timeout, boundary, new HttpUtils.MultipartListener() {
            public void onNewBoundary(String data) {
                got.add("part " + data);
            }

            public void onNewLine(String data) {
                got.add(data);
            }

            public void onConnected() {
            }

            public void onError(Exception e) {
                got.add("error " + e);
            }

            public boolean shouldKeepReading() {
                return true;
            }
        });
        return got;
    }

    @Test
    public void listsQueriesAndControlsRecognition() throws Exception {
        assertEquals(new HashSet<>(Arrays.asList("Gate1", "Gate2")), manager.listConfigurations());

        assertTrue(manager.queryPlate("ABC123", "Gate1").contains("FOUND=TRUE"));
        assertTrue(manager.queryPlate("XYZ999", "Gate1").contains("FOUND=FALSE"));

        manager.controlRecognition(ServerManager.LprCommand.START, "Gate1");
        manager.controlRecognition(ServerManager.LprCommand.STOP, "Gate1");
        try {
            // A configuration name the server does not know must throw, and the exact message text
            // is compared.
            manager.controlRecognition(ServerManager.LprCommand.START, "No=where");
            fail();
        } catch (Exception e) {
            assertEquals("Unknown LPR configuration No=where (2)", e.getMessage());
        }
    }

    @Test
    public void assignedConfigurationIsFoundAndValidated() throws Exception {
        ServerManager.LprConfigurationResponse found = manager.getLprConfiguration("cam1");
        assertEquals(200, found.status);
        assertEquals("Gate1", found.configurationName);
        assertTrue(found.success);

        ServerManager.LprConfigurationResponse none = manager.getLprConfiguration("cam2");
        assertNull(none.configurationName);
        assertFalse(none.success);

        // An unknown device comes back as an error inside the response rather than as a thrown
        // exception.
        ServerManager.LprConfigurationResponse error = manager.getLprConfiguration("cam9");
        assertEquals("Unknown mobile camera cam9 (1)", error.error.getMessage());
    }

    @Test
    public void uploadedPhotosAreReadBackAndMonitored() throws Exception {
        byte[] photo = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};
        // Record numbers are parsed from each upload answer, and the first photo is then read back
        // byte for byte in binary mode.
        int first = recordNumber(HttpUtils.sendPost(manager.getPhotoUploadURI(), photo).getResultText());
        int second = recordNumber(HttpUtils.sendPost(manager.getPhotoUploadURI(), "x".getBytes()).getResultText());
        assertArrayEquals(photo, HttpUtils.sendGet(manager.getPhotoURI(first), true).getResultData());

        final List<String> parts = new ArrayList<>();
        // Any error fails the test through AssertionError; every part the Gate1 monitor sends is
        // collected and then searched for both uploads.
        HttpUtils.sendMultipart(manager.getLprEventMonitoringUrl("Gate1", 1).toUri(), null, "GET", false,
                10000, "--evtelixboundary", new HttpUtils.MultipartListener() {
                    public void onNewBoundary(String data) {
                        parts.add(data);
                    }

                    public void onNewLine(String data) {
                    }

                    public void onConnected() {
                    }

                    public void onError(Exception e) {
                        throw new AssertionError(e);
                    }

                    public boolean shouldKeepReading() {
                        return true;
                    }
                });
        // IMAGE_SIZE is the upload length: 7 bytes for the photo array and 1 for "x".
        assertTrue(parts.toString(), parts.contains("RECORD_NUMBER=" + first + "\r\nLPRCONFIGURATIONS=Gate1\r\nIMAGE_SIZE=7\r\n"));
        assertTrue(parts.toString(), parts.contains("RECORD_NUMBER=" + second + "\r\nLPRCONFIGURATIONS=Gate1\r\nIMAGE_SIZE=1\r\n"));
    }

    @Test
    public void httpUtilsPostsParamsAndGetsAsync() throws Exception {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("plate", "ABC123");
        params.put("lane", "2");
        assertEquals("plate=ABC123&lane=2", HttpUtils.paramsToString(params));
        assertNull(HttpUtils.paramsToString(new LinkedHashMap<>()));
        // Keys and values are percent-encoded as UTF-8, with space as %20, & as %26 and = as %3D,
        // and each of the two non-ASCII characters becomes two bytes.
        assertEquals("a%26b=c%3Dd%20%C3%A7%D7%90", HttpUtils.paramsToString(Map.of("a&b", "c=d \u00e7\u05d0")));

        // Posting the map uploads its encoded form as the body, which the async read-back below
        // returns as the stored image.
        int record = recordNumber(HttpUtils.sendPost(manager.getPhotoUploadURI(), params).getResultText());

        // One-element arrays let the callbacks hand their results to the test thread, which polls
        // them with runUntil up to its 10000 limit.
        final Response[] async = new Response[1];
        HttpUtils.sendAsyncGet(manager.getPhotoURI(record), true, response -> async[0] = response);
        assertTrue(PhoneDevice.runUntil(() -> async[0] != null, 10000));
        assertEquals(200, async[0].getStatusCode());
        assertEquals("plate=ABC123&lane=2", new String(async[0].getResultData(), StandardCharsets.UTF_8));

        final Exception[] failed = new Exception[1];
        // A server that closes without answering must reach onError rather than onResponse.
        HttpUtils.sendAsyncGet(serveOnce("", 0), true, new HttpUtils.OnResponseListener() {
            public void onResponse(Response response) {
            }

            public void onError(Exception e) {
                failed[0] = e;
            }
        });
        assertTrue(PhoneDevice.runUntil(() -> failed[0] != null, 10000));
    }

    @Test
    public void errorWithoutBodyIsAResponseAndABrokenDownloadAnHttpException() throws Exception {
        String error = "HTTP/1.1 500 Server Error\r\nContent-Length: 0\r\n\r\n";
        // A 500 with an empty body comes back as a Response, not an exception, in both text and
        // binary mode.
        Response text = HttpUtils.sendGet(serveOnce(error, 0), false);
        assertEquals(500, text.getStatusCode());
        assertEquals("", text.getResultText());
        assertEquals(500, HttpUtils.sendGet(serveOnce(error, 0), true).getStatusCode());
        try {
            // The chunk header announces a (hex, 10) bytes, but only three arrive before the
            // socket closes, so the download must fail.
            HttpUtils.sendGet(serveOnce("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\na\r\nabc", 0), true);
            fail();
        } catch (HttpUtils.HttpException e) {
            assertEquals("Premature EOF", e.getMessage());
        }
    }

    @Test
    public void multipartCountsBodyBytesSkipsPreambleTakesNoBoundaryAndTimesOut() throws Exception {
        // Raw answer: a preamble line, then a part whose Content-Length 8 covers "A=1", CRLF and
        // "B=2" (3+2+3 bytes), then the closing boundary.
        String answer = "HTTP/1.1 200 OK\r\nConnection: close\r\n\r\nhello\r\n--b\r\nContent-Length: 8\r\n\r\nA=1\r\nB=2\r\n--b--\r\n";
        List<String> lines = Arrays.asList("hello", "--b", "Content-Length: 8", "", "A=1", "B=2", "--b--");
        List<String> withPart = new ArrayList<>(lines);
        // The part is expected right after its last counted line and before the closing boundary,
        // while every line is still reported.
        withPart.add(6, "part A=1\r\nB=2\r\n");
        assertEquals(withPart, multipart(serveOnce(answer, 0), "--b", 5000));
        assertEquals(lines, multipart(serveOnce(answer, 0), null, 5000));
        try {
            // The server holds the line for 3000 without sending, so the 300 read timeout fires
            // first.
            multipart(serveOnce("", 3000), "--b", 300);
            fail();
        } catch (HttpUtils.HttpException e) {
            assertEquals("Read timed out", e.getMessage());
        }
    }

    @Test
    public void httpsApiCallsKeepThePlatformChecks() {
        // The preference is written after the manager was built, so the assertion expects the
        // scheme to follow it at call time.
        RuntimeEnvironment.getApplication().getSharedPreferences("app_params", Context.MODE_PRIVATE).edit().putBoolean("use_ssl_api_call", true).commit();
        assertEquals("https", manager.getPhotoUploadURI().getScheme());
        assertFalse(HttpsURLConnection.getDefaultHostnameVerifier() instanceof ServerManager.NullHostNameVerifier);
    }
}
