package com.evtelix.mobile.stream.net.http;

import android.net.Uri;
import android.os.AsyncTask;

import com.evtelix.mobile.log.Log;

import org.apache.commons.io.IOUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class HttpUtils {

    public static final int DEFAULT_CONNECTION_TIMEOUT = 30000;

    public static Response sendGet(URI uri, boolean binary) throws HttpException {
        return internalSend(uri, null, null, "GET", binary);
    }

    public static void sendAsyncGet(URI uri, boolean binary, OnResponseListener listener) {
        RetrieveTask task = new RetrieveTask(listener, binary);
        task.execute(uri);
    }

    public static Response sendPost(URI uri, byte[] params) throws HttpException {
        return internalSend(uri, null, params, "POST", false);
    }

    public static Response sendPost(URI uri, Map<String, String> params) throws HttpException {
        return sendPost(uri, params, false);
    }

    public static Response sendPost(URI uri, Map<String, String> params, boolean binary) throws HttpException {
        return internalSend(uri, params, null, "POST", binary);
    }

    private static Response internalSend(URI uri, Map<String, String> params, byte[] binaryParams, String requestMethod, boolean binary) throws HttpException {
        return internalSend(uri, params, binaryParams, requestMethod, binary, DEFAULT_CONNECTION_TIMEOUT);
    }

    /**
     * Full request cycle: writes the body only when one is given, then blocks on the response
     * code, so this must not run on the main thread; any IOException surfaces as HttpException.
     */
    private static Response internalSend(URI uri, Map<String, String> params, byte[] binaryParams, String requestMethod, boolean binary, int timeout) throws HttpException {

        try {
            //create a url object
            URL url = uri.toURL();

            //create a urlconnection object
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // Any failure while setting the verifier is only printed, so the request still goes
            // ahead with whatever verifier the connection already had.
            if (connection instanceof HttpsURLConnection) {
                try {
                    useDefaultHostNameVerification((HttpsURLConnection) connection);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            //set the connection and read timeout properties
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            // The method must be set before writeData opens the output stream; once the stream is
            // open the request is committed.
            connection.setRequestMethod(requestMethod);

            connection.setRequestProperty("Accept-Language", "en-US,en;q=0.5");

            //send the raw bytes from 'binaryParams' if given, otherwise the encoded 'params'
            if (binaryParams != null) {
                System.out.println("Post parameters in binary format");
                writeData(binaryParams, connection);
            } else {
                String sParams = paramsToString(params);
                System.out.println("Post parameters : " + sParams);
                if (sParams != null) {
                    writeData(sParams.getBytes(), connection);
                }
            }


            // This is the call that actually sends the request and waits for the headers;
            // everything before it only configures the connection.
            int responseCode = connection.getResponseCode();
            connection.getContentType();

            InputStream is;

            System.out.println("\nSending '" + requestMethod + "' request to URL : " + url.toString());
            System.out.println("Response Code : " + responseCode);

            if (binary) { //expecting binary data
                try { //try to read the body as binary data
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    IOUtils.copy(connection.getInputStream(), output);
                    // Closes a second getInputStream() result, which for HttpURLConnection is the
                    // same stream that was just copied.
                    connection.getInputStream().close();
                    return new Response(output.toByteArray(), responseCode);
                } catch (Exception e) { //if reading failed, read the error stream as text for error handling
                    // With a success status there is no error stream: the download itself failed.
                    if (responseCode < HttpURLConnection.HTTP_BAD_REQUEST) throw new HttpException(e);
                    String resultData = readTextSimple(connection.getErrorStream());
                    return new Response(resultData, responseCode);
                }
            } else { //expecting simple text packet as result
                try {
                    is = connection.getInputStream();
                } catch (Exception e) {
                    is = connection.getErrorStream();
                }

                String resultData = readTextSimple(is);
                if (is != null) is.close();
                return new Response(resultData, responseCode);
            }

        } catch (IOException e) {
            throw new HttpException(e);
        }

    }

    /**
     * Use the platform's default Host Name Verification
     */
    private static void useDefaultHostNameVerification(HttpsURLConnection connection) throws Exception {
        // Sets the platform default verifier, so hostnames are still checked.
        connection.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
    }

    private static void writeData(byte[] params, HttpURLConnection connection) throws IOException {
        // setDoOutput must be called before getOutputStream, otherwise the connection refuses to
        // give an output stream.
        connection.setDoOutput(true);
        DataOutputStream writer = new DataOutputStream(connection.getOutputStream());
        writer.write(params);
        writer.flush();
        writer.close();
    }


    /**
     * Streams a long-lived multipart response line by line to the listener; returns only when the
     * stream ends, the listener stops reading, the thread is interrupted or nothing arrives for
     * timeout milliseconds.
     */
    public static void sendMultipart(URI uri, Map<String, String> params, String requestMethod, boolean binary, int timeout, String boundary, MultipartListener listener) throws HttpException {
        try {
            //create a url object
            URL url = uri.toURL();

            //create a urlconnection object
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();

            //set the connection and read timeout properties
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);

            connection.setRequestMethod(requestMethod);

            InputStream is = null;

            connection.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
            String sParams = paramsToString(params);
            if (sParams != null) {
                connection.setDoOutput(true);
                DataOutputStream writer = new DataOutputStream(connection.getOutputStream());
                // writeBytes keeps the low byte of each char, which is all of paramsToString's
                // URL-encoded (ASCII) text.
                writer.writeBytes(sParams);
                writer.flush();
                writer.close();
            }


            int responseCode = connection.getResponseCode();
            connection.getContentType();

            System.out.println("\nSending '" + requestMethod + "' request to URL : " + url.toString());
            System.out.println("Post parameters : " + sParams);
            System.out.println("Response Code : " + responseCode);

            try {
                is = connection.getInputStream();
                // onConnected fires only after getInputStream succeeded, i.e. for a non-error
                // status.
                listener.onConnected();
                readTextBoundary(is, boundary, listener);
            } catch (Exception e) {
                IOUtils.closeQuietly(is);
                is = connection.getErrorStream();
                // Any failure while reading, including a listener exception, ends up here; the
                // error stream is only closed, never read.
                listener.onError(e);
            }

            IOUtils.closeQuietly(is);


        } catch (IOException e) {
            throw new HttpException(e);
        }

    }


    /**
     * Line breaks are normalised to "\r\n", and a final line always gets one appended, so the
     * result can differ from the raw body. A null stream (an error status without a body) reads
     * as empty text.
     */
    private static String readTextSimple(InputStream stream) throws IOException {
        if (stream == null)
            return "";
        InputStreamReader reader = new InputStreamReader(stream);
        BufferedReader in = new BufferedReader(reader);
        StringBuffer response = new StringBuffer();
        String line = null;
        try {
            while ((line = in.readLine()) != null) {
                response.append(line + "\r\n");
            }
        } finally {
            in.close();
        }
        return response.toString();
    }

    private static void readTextBoundary(InputStream stream, final String boundary, MultipartListener listener) throws IOException {

        InputStreamReader reader = new InputStreamReader(stream);
        BufferedReader in = new BufferedReader(reader);
        String line = null;
        StringBuffer mimePacket = null;

        int contentLengthValue = 0;
        // Bytes of the current packet's body read so far, each line with its "\r\n"; -1 until the
        // empty line that ends the packet's headers.
        int bodyLength = -1;
        while ((line = in.readLine()) != null) {

            // Checked once per line, so stopping takes effect only after the next line arrives.
            if (listener.shouldKeepReading() == false)
                return;
            else if (Thread.currentThread().isInterrupted()) {
                return;
            }

            Log.d("HttpUtils", "line: " + line);
            Log.d("HttpUtils", "             -------- quebra de linha --------         ");


            if ((boundary != null) && (line.contains(boundary))) {

                // A new packet starts on any line containing the boundary; lines before the first
                // such line (a preamble) belong to no packet.
                mimePacket = new StringBuffer();
                bodyLength = -1;
            } else if (bodyLength >= 0) {
                bodyLength += line.getBytes().length + 2;
            } else if ((mimePacket != null) && line.isEmpty()) {
                bodyLength = 0;
            }


            if (line.contains("Content-Length:")) {
                // Takes the text after the last colon, e.g. "Content-Length: 1234" gives 1234; a
                // non-numeric value throws NumberFormatException.
                contentLengthValue = Integer.parseInt(line.substring(line.lastIndexOf(":") + 1, line.length()).trim());
            }

            appendBoundaryLine(mimePacket, line, boundary, true);
            listener.onNewLine(line);

            // The declared length counts the body's bytes, with or without the "\r\n" before the
            // next boundary; the packet is handed on once, when its body has reached it.
            if (contentLengthValue != 0 && bodyLength >= contentLengthValue) {
                listener.onNewBoundary(mimePacket.toString());
                contentLengthValue = 0;
            }

        }


    }


    private static void readTextBoundary_OLD(InputStream stream, final String boundary, MultipartListener listener) throws IOException {

        InputStreamReader reader = new InputStreamReader(stream);
        BufferedReader in = new BufferedReader(reader);
        String line = null;
        StringBuffer mimePacket = null;

        while ((line = in.readLine()) != null) {

            if (listener.shouldKeepReading() == false)
                return;
            else if (Thread.currentThread().isInterrupted()) {
                return;
            }

            Log.d("HttpUtils", "line: " + line);
            Log.d("HttpUtils", "             -------- quebra de linha --------         ");

            ///as seguintes checagens deverão ser feitas
            /*
            1) se a linha for boundary e final do pacote mime, significa que temos um mimepacket pronto
            2) se a linha contiver o boundary
            3) aguardar até a linha ser final, após completar o irá gerar o novo mimepacket
             */

            if ((boundary != null) && (line.contains(boundary))) {

                if (line.trim().endsWith(boundary)) {

                    if (mimePacket != null) {
                        appendBoundaryLine(mimePacket, line, boundary, true);
                        Log.d("HttpUtils", "new boundary detectado! ");

                        listener.onNewBoundary(mimePacket.toString());
                    }
                }

                //cria um novo packet mime
                mimePacket = new StringBuffer();

                //se for apenas o boundary, não anexa no mimepacket
                if (line.trim().startsWith(boundary)) {
                    appendBoundaryLine(mimePacket, line, boundary, true);
                }

            } else {
                appendBoundaryLine(mimePacket, line, boundary, true);
            }

            listener.onNewLine(line);

        }

    }


    /**
     * Drops lines that are empty once the boundary is removed and, with stripHeader, any line
     * starting with "Content-", e.g. "Content-Type: image/jpeg"; drops every line while no packet
     * has started (no buffer, as before the first boundary or with no boundary at all).
     */
    private static void appendBoundaryLine(StringBuffer buffer, String line, String boundary, boolean stripHeader) {

        if (buffer == null)
            return;

        //caso não seja vazio, adiciona o pacote
        String newLine = line.replace(boundary, "").trim();

        if (newLine.trim().equals(""))
            return;

        if ((stripHeader) && (newLine.startsWith("Content-")))
            return;

        //TODO - append but strip the headers too, this might break the binary data as header lines within binary data does exist
        buffer.append(newLine);
        buffer.append("\r\n");
    }

    /**
     * Joins URL-encoded entries as "k1=v1&k2=v2" in the map's iteration order; returns null for a
     * null or empty map so callers skip writing a body.
     */
    public static String paramsToString(Map<String, String> params) {

        if (params == null)
            return null;

        String cmpStr = null;

        for (Map.Entry<String, String> entry : params.entrySet()) {

            if (cmpStr == null)
                cmpStr = "";

            String sPart = Uri.encode(entry.getKey()) + "=" + Uri.encode(entry.getValue()) + "&";
            cmpStr += sPart;
        }

        if (cmpStr == null)
            return null;

        //remove the last &
        return cmpStr.substring(0, cmpStr.length() - 1);
    }

    public static interface MultipartListener {
        public void onNewBoundary(String data);

        public void onNewLine(String data);

        public void onConnected();

        public void onError(Exception e);

        public boolean shouldKeepReading();
    }


    public static interface OnResponseListener {
        public void onResponse(Response response);

        /** Called instead of onResponse when the request failed; by default hands on null. */
        public default void onError(Exception e) {
            onResponse(null);
        }
    }

    static class RetrieveTask extends AsyncTask<URI, Void, Response> {

        private OnResponseListener mOnResponseListener;
        private boolean mBinary;
        private Exception mException;

        RetrieveTask(OnResponseListener resposneListener, boolean binary) {
            mOnResponseListener = resposneListener;
            mBinary = binary;
        }

        protected Response doInBackground(URI... uris) {
            try {
                // The GET runs on the background thread; only the first URI passed to execute is
                // used.
                return internalSend(uris[0], null, null, "GET", mBinary);
            } catch (HttpException e) {
                mException = e;
                e.printStackTrace();
            }
            // On failure onPostExecute passes the stored exception to the listener's onError.
            return null;
        }

        protected void onPostExecute(Response response) {
            if (mException != null)
                mOnResponseListener.onError(mException);
            else
                mOnResponseListener.onResponse(response);
        }

    }


    public static class HttpException extends Exception {
        public HttpException(Exception e) {
            // Only the message is kept, not the cause, so the original stack trace is lost.
            super(e.getMessage());
        }
    }

}
