package com.evtelix.mobile.server;

import android.util.Log;

import com.evtelix.mobile.stream.AppParams;
import com.evtelix.mobile.stream.net.Address;
import com.evtelix.mobile.stream.net.http.HttpUtils;
import com.evtelix.mobile.stream.net.http.Response;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Class used to communicate with the server.
 */
public class ServerManager {

    public static final int API_HTTP_PORT = 8601;
    public static final int API_HTTPS_PORT = 8401;
    private static final String DEVICES_ACTION = "/MobileDevices/GetDevices";
    private static final String EXTERNAL_SENSOR_CONTROL_ACTION = "/Interface/LPR/ExternalSensorControl?LPRConfiguration=";
    private static final String LPR_MONITORING_ACTION = "/Interface/LPR/MonitorEvents?LPRConfigurations=";
    private static final String PHOTO_UPLOAD_ACTION = "/Interface/LPR/ProcessImage?";
    private static final String QUERY_PLATE_ACTION = "/Interface/LPR/QueryPlate?LPRConfiguration=";
    private static final String RESPONSE_FORMAT_TEXT = "&ResponseFormat=Text";
    private static final String RESPONSE_FORMAT_XML = "&ResponseFormat=XML";
    private static final String REQUEST_LPR_LIST_ACTION = "/Interface/LPR/GetLPRConfigurations";
    private static final String REQUEST_PHOTO_ACTION = "/Interface/LPR/GetRecordImage?RecordNumber=";
    private static final String REQUEST_LPR_VALIDATE_SETTINGS = "/Interface/LPR/Mobile/ValidateSettings?";
    private static final String REQUEST_LPR_GET_ASSIGNED_CONFIGURATION = "/Interface/LPR/Mobile/GetAssignedLPRConfiguration?";
    private static final String SERVER_INFO_ACTION = "/Server/GetInfo";
    private static final String STATUS_ACTION = "/Network/GetStatus";
    private Address mBaseAddress;
    private AuthUser mAuthUser;

    protected ServerManager(Address baseAddress) {
        // Defaults to the user name "admin" with no password, so URLs carry no AuthPass.
        this(baseAddress, new AuthUser("admin", null));
    }

    protected ServerManager(Address baseAddress, AuthUser authUser) {
        mBaseAddress = baseAddress;
        mAuthUser = authUser;
    }

    public static ServerManager buildFromParams() {
        Address address = new Address(AppParams.getAdminHost(), AppParams.getAdminPort(), false);
        // The base address is plain HTTP on the admin host and port. API calls replace the port
        // and protocol via getApiAddress.
        AuthUser authUser = new AuthUser(AppParams.getApiAuthUsername("admin"), AppParams.getApiAuthPassword());
        return new ServerManager(address, authUser);
    }

    public static boolean getBoolean(String key, Map<String, String> map) {
        String resultString = map.get(key);
        // A missing key reads as false. Boolean.valueOf yields true only for "true", ignoring
        // case.
        if (resultString == null) return false;
        return Boolean.valueOf(resultString);
    }

    public static int getInt(String key, Map<String, String> map) {
        String resultString = map.get(key);
        // Only a missing key maps to 0. Non-numeric text makes Integer.valueOf throw
        // NumberFormatException.
        if (resultString == null) return 0;
        return Integer.valueOf(resultString);
    }

    public static String getString(String key, Map<String, String> map) {
        // Returns null when the key is absent, or when the server sent an empty value.
        return map.get(key);
    }

    public Address getBaseAddress() {
        return mBaseAddress;
    }

    /**
     * Gets the HTTP port number defined for API.
     *
     * @return if AppParams doesn't have a value for this, sets default port numbers according
     * to the protocol chosen (HTTP or HTTPS)
     */
    private int getHttpPort() {
        // The default port follows the protocol: 8401 with SSL and 8601 without. A port set in
        // AppParams takes precedence over either.
        int defaultPort = AppParams.useSslApiCall() ? API_HTTPS_PORT : API_HTTP_PORT;
        return AppParams.getApiHttpPort(defaultPort);
    }

    /**
     * Get a copy of the server address, but with the API port and the correct protocol (HTTP or HTTPS)
     *
     * @return the API address
     */
    private Address getApiAddress() {
        // Port and protocol are set on the clone, never on mBaseAddress itself, so later calls
        // still start from the configured base.
        Address apiAddress = mBaseAddress.clone();
        int port = getHttpPort();
        apiAddress.setPort(port);
        apiAddress.setSSL(AppParams.useSslApiCall());
        return apiAddress;
    }

    /**
     * Gets the URI to upload the image to the server
     *
     * @return the URI
     */
    public URI getPhotoUploadURI() {
        Address address = getApiAddress();
        // The action constant already ends in '?', so the user part follows it directly without a
        // separator.
        address.setPath(PHOTO_UPLOAD_ACTION + getUserUrlPart(mAuthUser) + RESPONSE_FORMAT_TEXT);
        return address.toUri();
    }

    /**
     * Gets the URI to retrieve the image from the server
     *
     * @param recordNumber the UID key of the image.
     * @return the URI
     */
    public URI getPhotoURI(int recordNumber) {
        Address address = getApiAddress();
        // The record number is the first query value, so the user part needs a leading '&'.
        address.setPath(REQUEST_PHOTO_ACTION + recordNumber + "&" + getUserUrlPart(mAuthUser) + RESPONSE_FORMAT_TEXT);
        return address.toUri();
    }

    /**
     * Gets the address for receiving notifications from the server
     *
     * @param lprName           the name of the LPR configuration
     * @param keepAliveInterval the keep alive interval set
     * @return the address
     */
    public Address getLprEventMonitoringUrl(String lprName, int keepAliveInterval) {
        Address address = getApiAddress();
        address.setPath(LPR_MONITORING_ACTION + lprName +
                "&KeepAliveInterval=" + keepAliveInterval +
                "&" + getUserUrlPart(mAuthUser) +
                "&IncludePlateDetails=TRUE" +
                RESPONSE_FORMAT_TEXT);
        return address;
    }

    /**
     * Sends a query to the server
     *
     * @param plate              the License Plate number to query
     * @param recognitionProfile the LPR configuration to search on
     * @return the result of the query
     * @throws Exception
     */
    public String queryPlate(String plate, String recognitionProfile) throws Exception {
        Address address = getApiAddress();
        address.setPath(QUERY_PLATE_ACTION + recognitionProfile +
                "&LicensePlate=" + plate +
                "&IncludePlateDetails=TRUE&" +
                getUserUrlPart(mAuthUser) +
                RESPONSE_FORMAT_TEXT);
        URI uri = getServiceUri(address, null);
        // The raw result text is returned as is; unlike the other calls, it is not parsed into a
        // map.
        Response response = HttpUtils.sendGet(uri, false);
        return response.getResultText();
    }

    /**
     * Sends an external command to the server
     *
     * @param command            the command to execute
     * @param recognitionProfile the Lpr profile to configure
     * @throws Exception
     */
    public void controlRecognition(LprCommand command, String recognitionProfile) throws Exception {
        Address address = getApiAddress();
        address.setPath(EXTERNAL_SENSOR_CONTROL_ACTION +
                recognitionProfile +
                "&Action=" + command.cmd +
                "&" + getUserUrlPart(mAuthUser) +
                RESPONSE_FORMAT_TEXT);
        URI uri = getServiceUri(address, null);
        Response response = HttpUtils.sendGet(uri, true);
        ResponseMap resultMap = processResponse(response);
        // Any RESPONSE_CODE other than "0" is raised as an exception carrying the server message
        // and code.
        if (!resultMap.get("RESPONSE_CODE").equals("0"))
            throw new Exception(resultMap.get("RESPONSE_MESSAGE") + " (" + resultMap.get("RESPONSE_CODE") + ")");
    }

    /**
     * Gets the LPR configuration assigned to a device and validates it
     *
     * @param mobileCamera the mobile device ID
     * @return the response with the status, the configuration name, its validity and any error
     * @throws HttpUtils.HttpException
     * @throws IOException
     */
    public LprConfigurationResponse getLprConfiguration(String mobileCamera) throws HttpUtils.HttpException, IOException {
        LprConfigurationResponse response = new LprConfigurationResponse();
        Address address = getApiAddress();
        address.setPath(REQUEST_LPR_GET_ASSIGNED_CONFIGURATION + getUserUrlPart(mAuthUser) +
                "&MobileCamera=" + mobileCamera +
                RESPONSE_FORMAT_TEXT);
        URI uri = getServiceUri(address, null);
        Response httpResponse = HttpUtils.sendGet(uri, true);
        // The HTTP status is always recorded. Any status other than 200 leaves success false and
        // both the name and error null.
        response.status = httpResponse.getStatusCode();
        if (httpResponse.getStatusCode() == HttpURLConnection.HTTP_OK) {
            ResponseMap map = processResponse(httpResponse);
            int respCode = Integer.parseInt(map.get("RESPONSE_CODE"));
            // A non-zero server code is stored in error instead of thrown, so callers must check
            // error as well as success.
            if (respCode != 0) {
                String message = map.get("RESPONSE_MESSAGE");
                response.error = new Exception(message + " (" + respCode + ")");
            } else {
                // When FOUND is absent or not "true", the result keeps success false and
                // configurationName null with no error.
                if (map.isTrue("FOUND")) {
                    String configurationName = map.get("LPRCONFIGURATION");
                    // Issues a second request, so success is true only if the assigned
                    // configuration also validates for this device.
                    response.success = validateConfiguration(mobileCamera, configurationName);
                    response.configurationName = configurationName;
                }
            }
        }
        return response;
    }

    /**
     * Gets a list of LPR configurations in the server
     *
     * @return the names of all the configurations
     * @throws Exception
     */
    public Collection<String> listConfigurations() throws Exception {
        Address address = getApiAddress();
        address.setPath(REQUEST_LPR_LIST_ACTION + "?" + getUserUrlPart(mAuthUser) + RESPONSE_FORMAT_TEXT);
        URI uri = getServiceUri(address, null);
        Response response = HttpUtils.sendGet(uri, true);
        HashSet<String> listHashSet = new HashSet<>();
        if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
            ResponseMap map = processResponse(response);
            // A reply without COUNT yields an empty collection. Names are read from
            // LPRCONFIGURATION_1_NAME up to LPRCONFIGURATION_<COUNT>_NAME, and duplicates collapse
            // in the set.
            if (!map.containsKey("COUNT")) return listHashSet;
            String listCount = map.get("COUNT");
            int count = Integer.parseInt(listCount);
            for (int i = 1; i <= count; i++) {
                String lprName = map.get("LPRCONFIGURATION_" + i + "_NAME");
                listHashSet.add(lprName);
            }
        }
        return listHashSet;
    }

    /**
     * Validate an LPR configuration for a device
     *
     * @param mobileCamera  the mobile device ID
     * @param recognitionId the name of the LPR configuration
     * @return True if the configuration is Valid
     * @throws HttpUtils.HttpException
     * @throws IOException
     */
    private boolean validateConfiguration(String mobileCamera, String recognitionId) throws HttpUtils.HttpException, IOException {
        LprConfigurationResponse response = new LprConfigurationResponse();
        Address address = getApiAddress();
        address.setPath(REQUEST_LPR_VALIDATE_SETTINGS + getUserUrlPart(mAuthUser) +
                "&MobileCamera=" + mobileCamera +
                "&LPRConfiguration=" + recognitionId +
                RESPONSE_FORMAT_TEXT);
        URI uri = getServiceUri(address, null);
        Response httpResponse = HttpUtils.sendGet(uri, true);
        response.status = httpResponse.getStatusCode();
        if (httpResponse.getStatusCode() == HttpURLConnection.HTTP_OK) {
            ResponseMap map = processResponse(httpResponse);
            // A missing VALID key, or any status other than 200, counts as not valid.
            return map.isTrue("VALID");
        } else
            return false;
    }

    /**
     * Generates the URL API part of the user and password
     *
     * @param authUser the user to authenticate
     * @return the URL part
     */
    private String getUserUrlPart(AuthUser authUser) {
        // A user name is required for every API call. The password is optional: "AuthUser=admin"
        // without one, "AuthUser=admin&AuthPass=x" with one.
        if (authUser == null || authUser.getUsername() == null)
            throw new IllegalArgumentException("Auth user or username cannot be null");
        String partUser = "AuthUser=" + authUser.getUsername();
        if (authUser.getPassword() != null) partUser += "&AuthPass=" + authUser.getPassword();
        return partUser;
    }

    /**
     * Checks if the server version is 7.2.1 or higher
     *
     * @return True if the server version is compatible
     * @throws Exception
     */
    public boolean isCompatibleServerVersion() throws Exception {
        // Uses the base address as configured, not the API port and protocol from getApiAddress.
        Address address = mBaseAddress.clone();
        address.setPath(SERVER_INFO_ACTION);
        URI uri = getServiceUri(address, null);
        Response response = HttpUtils.sendGet(uri, true);
        ResponseMap resultMap = processResponse(response);
        int major = Integer.parseInt(resultMap.get("VERSION_MAJOR"));
        int minor = Integer.parseInt(resultMap.get("VERSION_MINOR"));
        int rel = Integer.parseInt(resultMap.get("VERSION_RELEASE"));
        // Accepts 7.2.1 and later. For example, 7.2.0 gives false, while 7.2.1, 7.3.0 and 8.0.0
        // give true.
        if (major > 7) return true;
        if (major == 7) {
            if (minor == 2 && rel >= 1) return true;
            if (minor > 2) return true;
        }
        return false;
    }

    /**
     * Disables SSL certificate checking, allowing self-signed certificates.
     */
    private void disableSSLCertificateChecking() {
        HttpsURLConnection.setDefaultHostnameVerifier(new NullHostNameVerifier());
        TrustManager[] trustAllCerts = new TrustManager[]{new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return null;
            }
        }};
        SSLContext sc = null;
        try {
            sc = SSLContext.getInstance("TLS");
            sc.init(null, trustAllCerts, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests the status of the server
     *
     * @return the current status of the server
     * @throws Exception
     */
    public ServerStatusData requestServerStatus() throws Exception {
        // Like the version check, this goes to the base address rather than the API address.
        Address address = mBaseAddress.clone();
        address.setPath(STATUS_ACTION);
        URI uri = getServiceUri(address, null);
        Response response = HttpUtils.sendGet(uri, true);
        ResponseMap resultMap = processResponse(response);
        return new ServerStatusData(resultMap);
    }

    /**
     * Reads the mobile devices from the server
     *
     * @param host             the host name
     * @param serverStatusData the server status
     * @return the mobile devices
     * @throws Exception
     */
    public Collection<DeviceData> listDevices(String host, ServerStatusData serverStatusData) throws Exception {
        // Only an active admin server is queried. The request uses the HTTP port reported in the
        // status and plain HTTP, not the base address port or the SSL setting.
        if (!serverStatusData.isAdminServerActive) throw new Exception("Server is not active");
        int port = serverStatusData.httpServerPort;
        Address address = new Address(host, port, false, DEVICES_ACTION);
        URI uri = getServiceUri(address, null);
        Response response = HttpUtils.sendGet(uri, true);
        ResponseMap resultMap = processResponse(response);
        return DeviceData.fromMap(resultMap);
    }

    /**
     * Reads the response from the server
     *
     * @param response the server response
     * @return the server response, as a map
     * @throws IOException
     */
    private ResponseMap processResponse(Response response) throws IOException {
        // Bytes are decoded with the platform default charset because no charset is given to the
        // reader.
        ByteArrayInputStream inputStream = new ByteArrayInputStream(response.getResultData());
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        ResponseMap map = new ResponseMap();
        String line;
        while ((line = reader.readLine()) != null) {
            if (line.contains("=")) {
                // A split limit of 2 keeps any further '=' in the value, so "A=b=c" gives key "A"
                // and value "b=c". An empty value is stored as null, and lines without '=' are
                // dropped.
                String[] keyValueline = line.split("=", 2);
                map.put(keyValueline[0], keyValueline[1].isEmpty() ? null : keyValueline[1]);
            }
        }
        return map;
    }

    /**
     * Converts the address of the service to a URI
     *
     * @param baseAddress the address
     * @param queryParams unused
     * @return the complete URI
     */
    private URI getServiceUri(Address baseAddress, String queryParams) {
        if (baseAddress == null) throw new RuntimeException("Endpoint address is not defined");
        return baseAddress.toUri();
    }

    /**
     * Commands that can be sent to the server
     */
    public enum LprCommand {
        START("Start"), STOP("Stop");
        /**
         * This text is sent as the Action parameter of the sensor control request.
         */
        String cmd;

        LprCommand(String cmd) {
            this.cmd = cmd;
        }
    }

    /**
     * Class to send the authentication information
     */
    public static class AuthUser {
        private String password;
        private String username;

        public AuthUser(String username, String password) {
            this.username = username;
            this.password = password;
        }

        public String getUsername() {
            return username;
        }

        public String getPassword() {
            return password;
        }
    }

    /**
     * Hostname verifier that accepts every host
     */
    public class NullHostNameVerifier implements HostnameVerifier {

        @Override
        public boolean verify(String hostname, SSLSession session) {
            Log.i("RestUtilImpl", "Approving certificate for " + hostname);
            return true;
        }
    }

    // HashMap with default boolean value
    public static class ResponseMap extends HashMap<String, String> {
        /**
         * A missing key, a null value (empty on the wire) and any text other than "true" in any
         * case all give false.
         */
        public boolean isTrue(String key) {
            if (containsKey(key)) {
                String resultString = get(key);
                if (resultString == null)
                    return false;
                return Boolean.valueOf(resultString);
            }
            return false;
        }
    }

    /**
     * Class to store all the data expected from a server query about an LPR configuration
     */
    public static class LprConfigurationResponse {
        /**
         * status is the HTTP status code. success is true only when a configuration was found and
         * validated.
         */
        public int status;
        public boolean success;
        public String configurationName;
        public Exception error;
    }
}
