/*
 * Streams DFP packets after authenticating the device over the base transport's socket.
 * internalStartStream runs the handshake first and calls the base start only when the server
 * answers with code 0. Any failure stops the stream and is reported to the listener if one is set.
 * When isFakeStream is set, neither the handshake nor the base start runs.
 */
package com.evtelix.mobile.stream.transport;

import android.content.Context;
import android.util.Log;

import com.evtelix.mobile.stream.transport.dfp.DfpAuthRequestPacket;
import com.evtelix.mobile.stream.transport.dfp.DfpPacket;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.security.MessageDigest;

public class EvtelixStreamTransport extends StreamTransport<DfpPacket> {

  private static final String TAG = EvtelixStreamTransport.class.getSimpleName();

  public EvtelixStreamTransport(
      Context context,
      PacketBuffer<DfpPacket> audioPacketBuffer,
      PacketBuffer<DfpPacket> videoPacketBuffer,
      Class<? extends PacketWrapper<DfpPacket>> audioWrapperClass,
      Class<? extends PacketWrapper<DfpPacket>> videoWrapperClass) {

    super(context, audioPacketBuffer, videoPacketBuffer, audioWrapperClass,
        videoWrapperClass);

  }

  @Override
  protected void internalStartStream() {

    if (!isFakeStream) {
      try {
        if (authDevice()) {
          super.internalStartStream();
        }
      } catch (Exception e) {
        e.printStackTrace();
        stopStream();
        if (mStreamTransportListener != null) {
          mStreamTransportListener.handleAuthError(e);
        }
      }
    }
  }

  /**
   * Sends the deviceName parameter and the salted MD5 of the devicePassword parameter, then reads
   * the server's reply. Returns true only on code 0; codes 1, 2 and any other code each stop the
   * stream and report their own message.
   */
  private boolean authDevice() throws Exception {

    String passwordString = getParameter("devicePassword");
    String deviceName = getParameter("deviceName");

    AuthHelper authHelper = new AuthHelper(deviceName, passwordString);

    DfpAuthRequestPacket packet = new DfpAuthRequestPacket();
    packet.setAuthAttributes(authHelper.deviceName, authHelper.getMD5WithSalt());

    SocketChannel channel = getConnection().getSocketChannel();

    channel.write(packet.getHeaderBuf());
    channel.write(packet.getPayloadBufRef());

    ByteBuffer authResultBuffer = ByteBuffer.allocate(100);

    // The Result packet: the 10-byte header and the code byte.
    if (!readAtLeast(channel, authResultBuffer, 11)) {
      // When readAtLeast reports a short reply, the stream is stopped and the listener gets a
      // generic connection error.
      stopStream();
      if (mStreamTransportListener != null) {
        mStreamTransportListener.handleAuthError(new Exception("Unknown error connecting to " +
            "server"));
      }
      return false;
    }

    ((Buffer) authResultBuffer).position(0);

    // getAuthResult parses from the buffer's start, which the rewind above restores after the read
    // moved the position.
    int authResult = packet.getAuthResult(authResultBuffer);

    if (authResult == 0) {
      Log.d(TAG, "CDTTUPT Auth OK");
      return true;

    }
    else {
      stopStream();

      if (mStreamTransportListener != null) {
        switch (authResult) {
          case 1:
            mStreamTransportListener.handleAuthError(new Exception("Device not found"));
            break;
          case 2:
            mStreamTransportListener.handleAuthError(new Exception("Invalid password for device"));
            break;
          default:
            mStreamTransportListener.handleAuthError(new Exception("Authentication failed (status " + authResult + ")"));
            break;
        }
      }
    }

    return false;
  }

  public static class AuthHelper {

    private static final String SALT = "DEVICE_PASSWORD_SALT_PLACEHOLDER";

    String deviceName;
    String password;

    AuthHelper(String deviceName, String password) {
      this.deviceName = deviceName;
      this.password = password;
    }

    /**
     * Hashes the salt followed by the password, UTF-8 encoded. A null password gives a zero-filled
     * array of the 16-byte MD5 length instead of a digest.
     */
    byte[] getMD5WithSalt() throws Exception {

      if (password == null) {
        return new byte[16];
      }

      else {

        MessageDigest md = MessageDigest.getInstance("MD5");
        return md.digest((SALT + password).getBytes("UTF8"));
      }
    }
  }
}
