/*
 * Streams DFP packets after a challenge-response login and keeps the server updated with the
 * device location. setStartLocation must come first. authDevice reads the server's challenge,
 * derives a response from its 16-byte secret and sends it with an empty device name. On result
 * code 0 it sends a device data packet built from the start location before the base start runs.
 * Later updateCoordinate calls refresh that same packet and send it only while coordinate updates
 * are allowed and the connection is up. Failures stop the stream and go to the listener's
 * handleAuthError.
 */
package com.evtelix.mobile.stream.transport;

import android.content.Context;
import android.location.Location;

import com.evtelix.mobile.log.Log;
import com.evtelix.mobile.stream.AppParams;
import com.evtelix.mobile.stream.live.ui.UserRegistration;
import com.evtelix.mobile.stream.net.Connection;
import com.evtelix.mobile.stream.transport.dfp.DfpAuthRequestPacket;
import com.evtelix.mobile.stream.transport.dfp.DfpDeviceDataPacket;
import com.evtelix.mobile.stream.transport.dfp.DfpPacket;
import com.google.android.gms.common.util.Hex;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SocketChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;

public class LWStreamTransport extends StreamTransport<DfpPacket> {

  private static final String TAG = LWStreamTransport.class.getSimpleName();

  /**
   * Must be set before the stream starts; authDevice throws without it, and internalStartStream
   * turns that into an auth error.
   */
  private Location mStartLocation;
  /**
   * Built once and reused for the send after login and for every location update.
   */
  private LWStreamTransport.LWDfpDeviceDataPacket lwDeviceDataPacket;

  public void setStartLocation(Location pLocation) {
    mStartLocation = pLocation;
  }

  public LWStreamTransport(Context context,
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

  @Override
  public void updateCoordinate(Location pLocation) {

    // The packet is refreshed even when it is not sent, so it always carries the newest
    // coordinates.
    lwDeviceDataPacket = getLWDfpDeviceDataPacket(pLocation);

    if (mCanUpdateCoordinates && getConnection().getState() == Connection.State.CONNECTED) {

      Log.d(TAG, "CDTTUPT Sending UPDATE location");
      sendPacket(lwDeviceDataPacket);

    }
    else {
      Log.d(TAG, "CDTTUPT Location UPDATE postponed "
              + " status: cup " + mCanUpdateCoordinates
              + ", conn " + (getConnection().getState() == Connection.State.CONNECTED));
    }
  }

  private LWDfpDeviceDataPacket getLWDfpDeviceDataPacket(Location pLocation) {

    // Created lazily from the registration stored in AppParams; later calls only change its
    // coordinates.
    if (lwDeviceDataPacket == null) {

      UserRegistration registration =
          UserRegistration.fromJson(AppParams.getLwUserRegistration());

      lwDeviceDataPacket = new LWDfpDeviceDataPacket(registration);
    }

    // A failed update is only printed, and the packet is still returned.
    try {
      lwDeviceDataPacket.update(pLocation.getLatitude(), pLocation.getLongitude());
    } catch (Exception e) {
      e.printStackTrace();
    }

    return lwDeviceDataPacket;
  }

  /**
   * The server speaks first here, so the challenge is read before anything is written. Codes 1, 2,
   * 3 and any other non-zero result each get their own message.
   */
  private boolean authDevice() throws Exception {

    boolean success = false;
    if (mStartLocation != null) {
      SocketChannel channel = getConnection().getSocketChannel();

      LWStreamTransport.AuthHelper authHelper = new LWStreamTransport.AuthHelper();

      ByteBuffer authSecret = ByteBuffer.allocate(100);

      // The challenge: the 10-byte header, the name length, the 32-byte name and the 16-byte secret.
      if (!readAtLeast(channel, authSecret, 59)) {
        stopStream();
        if (mStreamTransportListener != null) {
          mStreamTransportListener.handleAuthError(new Exception("Unknown error connecting to " +
              "server"));
        }
        return false;
      }

      ((Buffer) authSecret).position(0);

      // Parsing starts at the challenge's first byte, which is why the position was rewound after
      // the read.
      byte[] authClientSecretMD5 = authHelper.getClientPassword(readAuthPacketPassword(authSecret));

      DfpAuthRequestPacket packet = new DfpAuthRequestPacket();
      packet.setAuthAttributes("", authClientSecretMD5);
      channel.write(packet.getHeaderBuf());
      channel.write(packet.getPayloadBufRef());

      ((Buffer) authSecret).clear();

      // The buffer was cleared above, so the 11-byte result overwrites the challenge from index 0.
      if (!readAtLeast(channel, authSecret, 11)) {
        stopStream();
        if (mStreamTransportListener != null) {
          mStreamTransportListener.handleAuthError(new Exception("Unknown error connecting to " +
              "server"));
        }
        return false;
      }

      ((Buffer) authSecret).position(0);

      int authResult = packet.getAuthResult(authSecret);

      if (authResult == 0) {

        lwDeviceDataPacket = getLWDfpDeviceDataPacket(mStartLocation);
        // On success the start location is sent before the base stream start.
        sendPacket(lwDeviceDataPacket);

        success = true;
        android.util.Log.d(TAG, "CDTTUPT Auth OK");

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
            case 3:
              mStreamTransportListener.handleAuthError(new Exception("No valid session (status 3)"));
              break;
            default:
              mStreamTransportListener.handleAuthError(new Exception("Authentication failed (status " + authResult + ")"));
              break;
          }
        }
      }
    }
    else {
      throw new Exception("Start location not set");
    }

    return success;
  }

  /**
   * Reads the challenge in order: a 4-byte big-endian id, a 4-byte big-endian size, then protocol,
   * message type and name size bytes, 32 name bytes and 16 secret bytes, 59 in all. The name is
   * always read as 32 bytes whatever the size byte says. Only the secret is returned, and the
   * other fields are just logged.
   */
  private byte[] readAuthPacketPassword(ByteBuffer buf) {

    byte[] iBytes = new byte[4];

    buf.get(iBytes);

    ByteBuffer auxBuf = ByteBuffer.wrap(iBytes);
    auxBuf.order(ByteOrder.BIG_ENDIAN);
    log("Id: " + Integer.toHexString(auxBuf.getInt()));

    // The same 4-byte array is reused for the size field.
    buf.get(iBytes);

    auxBuf = ByteBuffer.wrap(iBytes);
    auxBuf.order(ByteOrder.BIG_ENDIAN);

    log("Size: " + auxBuf.getInt());

    byte protocol = buf.get();
    log("Protocol " + protocol);

    byte messageType = buf.get();
    log("MessageType " + messageType);

    byte nameSize = buf.get();
    log("Name size: " + nameSize);

    byte[] nameBuf = new byte[32];
    buf.get(nameBuf);
    log("Device Name " + new String(nameBuf));

    byte[] passwordBuf = new byte[16];
    buf.get(passwordBuf);
    log("Password received");

    return passwordBuf;
  }

  private void log(String log) {
    android.util.Log.d(TAG, log);
  }


  public static class AuthHelper {

    private static final String SALT = "LW_APP_KEY_PLACEHOLDER";

    /**
     * Returns the MD5 of two 32-character uppercase hex strings joined into 64 characters. The
     * first is the hex of the MD5 of the secret's uppercase hex, and the second is the hex of the
     * MD5 of the salt. The 16-byte result goes into the auth request in place of a password hash.
     */
    byte[] getClientPassword(byte[] serverPassowrd) throws Exception {

      String md5ServerPassowrd = hashMD5UpperCaseString(Hex.bytesToStringUppercase(serverPassowrd));
      String mdPServerSalt = hashMD5UpperCaseString(SALT);

      return toMD5(md5ServerPassowrd + mdPServerSalt);
    }

    private String hashMD5UpperCaseString(String stringToHash)  throws Exception {

      byte[] md5Bytes = toMD5(stringToHash);
      return Hex.bytesToStringUppercase(md5Bytes);

    }

    /**
     * getBytes uses the platform default charset, which makes no difference for the hex inputs.
     */
    private byte[] toMD5(String stringToHash) throws NoSuchAlgorithmException {
      MessageDigest md = MessageDigest.getInstance("MD5");
      return md.digest(stringToHash.getBytes());
    }
  }

  public static class LWDfpDeviceDataPacket extends DfpDeviceDataPacket {

    /**
     * Copies the registration's values into the payload JSON of the inherited packet; a
     * JSONException is only printed.
     */
    public LWDfpDeviceDataPacket(UserRegistration registration) {

      try {
        registration.copyValues(getPayloadJSON());
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }
}
