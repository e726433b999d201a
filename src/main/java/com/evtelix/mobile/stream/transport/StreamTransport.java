/*
 * Drives one live streaming session over a Connection. start builds an EncodingContext, creates
 * the audio and video PacketWrappers by reflection, configures the EncodeSession and connects.
 * When the connection reports CONNECTED, handleState starts encoding and spawns threads: reader
 * threads pull packets from the shared BufferHolder and write them to the socket under this
 * object's lock, and one thread feeds server bytes to a DFP parser whose buffer drives a piped
 * audio decoder. A connection error or a failed write calls stopStream, which clears the read
 * flag, stops encoding, disconnects and stops the optional timer that pushes the shared
 * Instrumentation counters to a listener.
 */
package com.evtelix.mobile.stream.transport;

import android.content.Context;
import android.location.Location;

import com.evtelix.mobile.log.Log;
import com.evtelix.mobile.stream.Bootstrap;
import com.evtelix.mobile.stream.EncodeSession;
import com.evtelix.mobile.stream.codec.MediaEncoderException;
import com.evtelix.mobile.stream.codec.audio.DFPAudioDecoderAutoPipedPCM;
import com.evtelix.mobile.stream.net.Address;
import com.evtelix.mobile.stream.net.Connection;
import com.evtelix.mobile.stream.transport.dfp.DfpDeviceDataPacket;
import com.evtelix.mobile.stream.transport.dfp.DfpPacket;
import com.evtelix.mobile.stream.transport.dfp.DfpPacketParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.Timer;
import java.util.TimerTask;

@SuppressWarnings( "all" )
public class StreamTransport<T extends Packet> implements Connection.ConnectionListener {

  private static final String TAG = StreamTransport.class.getSimpleName();
  public static final String DEVICE_NAME_PARAM = "deviceName";
  public static final String DEVICE_PASSWORD_PARAM = "devicePassword";
  public static boolean isFakeStream = false;

  /**
   * Passed into every EncodingContext that start creates, so parameters set beforehand reach the
   * wrappers.
   */
  private final Parameters mParameters = new Parameters();

  /**
   * Created once by prepareToIncomingPackets and kept across restarts, together with the parser
   * that writes into it.
   */
  private PacketBuffer<DfpPacket> mAudioBuffer;
  private DfpPacketParser mPacketParser;
  private DFPAudioDecoderAutoPipedPCM mAudioDecoderPiped;

  private final Connection mConnection;
  private final PacketBuffer<T> mAudioPacketBuffer;
  private final PacketBuffer<T> mVideoPacketBuffer;
  private final Class<? extends PacketWrapper<T>> mVideoWrapperClass;
  private final Class<? extends PacketWrapper<T>> mAudioWrapperClass;
  final Context mContext;
  StreamTransportListener mStreamTransportListener;
  private InstrumentationListener mInstrumentationListener;
  final Instrumentation mInstrument;
  /**
   * Volatile because stopStream and sendPacket clear it from other threads while both reader loops
   * poll it; clearing it ends each loop at its next check.
   */
  private volatile boolean mCanReadBuffer;
  private PacketBuffer.BufferHolder<T> mPacketBufferHolder;
  private OnBytesReceivedListener onBytesReceivedListener;

  private final EncodeSession mEncodeSession;
  private InstrumentationUpdate mInstUpdate;
  private Location mCurrentLocation;
  private long mStartTime;
  private Thread mAudioBufferReaderThread;
  private Thread mVideoBufferReaderThread;

  /**
   * Gates location packets; true only from internalStartStream until stopStream.
   */
  boolean mCanUpdateCoordinates = false;

  public StreamTransport(final Context context,
                         final PacketBuffer<T> audioPacketBuffer,
                         final PacketBuffer<T> videoPacketBuffer,
                         final Class<? extends PacketWrapper<T>> audioWrapperClass,
                         final Class<? extends PacketWrapper<T>> videoWrapperClass) {
    mConnection = new Connection();
    // Registered here so handleState sees every state change, including the CONNECTED that starts
    // streaming.
    mConnection.setConnectionListener(this);

    mAudioPacketBuffer = audioPacketBuffer;
    mVideoPacketBuffer = videoPacketBuffer;
    mInstrument = new Instrumentation();
    // The audio buffer may be null for a video-only transport; the video buffer is dereferenced
    // unconditionally and must not be null.
    if (mAudioPacketBuffer != null)
      mAudioPacketBuffer.setInstrument(mInstrument);
    mVideoPacketBuffer.setInstrument(mInstrument);
    mPacketBufferHolder = new PacketBuffer.BufferHolder<>(mAudioPacketBuffer, mVideoPacketBuffer);
    mEncodeSession = new EncodeSession<>(context);
    mVideoWrapperClass = videoWrapperClass;
    mAudioWrapperClass = audioWrapperClass;
    mContext = context;
  }

  private void sleep(final int millis) {
    try {
      // Thread.sleep clears the interrupt status when it throws, so an interrupt during this
      // back-off does not by itself end the reader loops; mCanReadBuffer does.
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
  }

  /**
   * Polls audio every 15 ms when processBuffer throws PacketBufferException, twice as often as the
   * video loop's 30 ms back-off.
   */
  private Runnable audioBufferReader = new Runnable() {
    @Override
    public void run() {
      while (!Thread.currentThread().isInterrupted() && mCanReadBuffer) {
        try {
          processBuffer(Packet.Type.Audio);
        } catch (PacketBufferException e) {
          sleep(15);
        }
      }
    }
  };

  private Runnable videoBufferReader = new Runnable() {
    @Override
    public void run() {
      while (!Thread.currentThread().isInterrupted() && mCanReadBuffer) {
        try {
          processBuffer(Packet.Type.Video);
        } catch (PacketBufferException e) {

          sleep(30);
        }
      }
    }
  };

  /**
   * Release runs only after a successful acquire; sendPacket catches its own failures, so an
   * acquired packet is always released.
   */
  private void processBuffer(Packet.Type type) throws PacketBufferException {
    T p = mPacketBufferHolder.acquireSimple(type);
    sendPacket(p);
    mPacketBufferHolder.release(type, p);
  }

  public Location getCurrentLocation() {
    return mCurrentLocation;
  }

  private DfpDeviceDataPacket getDfpDeviceDataPacket(final Location currentLocation) {
    DfpDeviceDataPacket packet = new DfpDeviceDataPacket();
    try {
      // A null location or a failing update is caught here and the packet is still returned as
      // constructed.
      packet.update(currentLocation.getLatitude(), currentLocation.getLongitude());
    } catch (Exception e) {
      e.printStackTrace();
    }
    return packet;
  }

  /**
   * Synchronized so the header, extra payload chunks and payload of one packet are not interleaved
   * with writes from the other reader thread or from updateCoordinate; for example a 12-byte
   * header plus a 1000-byte payload adds 1012 to transferred.
   */
  synchronized void sendPacket(final Packet p) {
      try {
        long sent = mConnection.write(p.getHeaderBuf());
        if (p.hasExtraPayloadData()) {
          for (byte[] b : p.getExtraPayloadData()) {
            sent += mConnection.write(b);
          }
        }
        final ByteBuffer payload = p.getPayloadBufRef();
        // An empty payload is treated like a write failure and stops the whole stream through the
        // catch below.
        if (payload.remaining() == 0)
          throw new RuntimeException("Payload buffer is empty " + p);

        sent += mConnection.write(payload);
        mInstrument.transferred += sent;
      } catch (Exception e) {
        e.printStackTrace();
        // Clearing the flag first stops both reader loops even though stopStream also clears it.
        mCanReadBuffer = false;
        stopStream();
      }
  }

  public void setOnBytesReceivedListener(final OnBytesReceivedListener onBytesReceivedListener) {
    this.onBytesReceivedListener = onBytesReceivedListener;
  }

  public long getElapsedTime() {
    return System.currentTimeMillis() - mStartTime;
  }

  /**
   * Needs a public constructor taking an EncodingContext; any reflection failure is printed and
   * null is returned, which start passes on to configure.
   */
  private PacketWrapper<T> instantiateWrapper(Class<? extends PacketWrapper<T>> cls, EncodingContext context) {
    PacketWrapper<T> p = null;
    try {
      Constructor<? extends PacketWrapper<T>> constructor = cls.getConstructor(EncodingContext.class);
      p = constructor.newInstance(context);
    } catch (NoSuchMethodException e) {
      e.printStackTrace();
    } catch (InstantiationException e) {
      e.printStackTrace();
    } catch (IllegalAccessException e) {
      e.printStackTrace();
    } catch (InvocationTargetException e) {
      e.printStackTrace();
    }
    return p;
  }

  public void setConnectionAddress(Address address) {
    // Turns off address resolution so the given address is the one connect uses.
    mConnection.setAutoResolveAddress(false);
    mConnection.setManualAddress(address);
  }

  /**
   * A non-null listener starts or restarts the update timer, null stops it.
   */
  public void setInstrumentationListener(InstrumentationListener instrumentationListener) {
    mInstrumentationListener = instrumentationListener;
    if (mInstrumentationListener != null) {
      initInstrumentation();
    } else {
      stopInstrumentation();
    }
  }


  private void initInstrumentation() {
    if (mInstrumentationListener != null) {
      // Stopping first keeps at most one update task running.
      stopInstrumentation();
      mInstUpdate = new InstrumentationUpdate();
      // The first update fires 2000 ms after this call, then every 2200 ms.
      mInstUpdate.init(2200);
    }
  }

  private void stopInstrumentation() {
    if (mInstUpdate != null) {
      mInstUpdate.stop();
    }
  }

  private class InstrumentationUpdate {
    Timer timer;
    TimerTask task;
    private boolean mIsStopped;

    void init(final int updateIntervalMillis) {
      // A cancelled Timer cannot schedule again, so each init stops the old one and creates a new
      // Timer.
      stop();
      mIsStopped = false;
      timer = new Timer();
      task = new TimerTask() {
        @Override
        public void run() {
          // Lets a run already dispatched on the timer thread return early once stop has been
          // called.
          if (mIsStopped)
            return;
          if (mInstrumentationListener != null) {

            mInstrumentationListener.onUpdate(mInstrument);
          }
        }
      };

      timer.schedule(task, 2000, updateIntervalMillis);
    }

    void stop() {
      mIsStopped = true;
      if (task != null)
        task.cancel();
      if (timer != null)
        timer.cancel();
    }
  }

  public interface InstrumentationListener {
    void onUpdate(final Instrumentation instrumentation);
  }

  public void setParameter(String name, String value) {
    mParameters.setParameter(name, value);
  }

  public String getParameter(String name) {
    return mParameters.getParameter(name);
  }

  public EncodeSession getEncodeSession() {
    return mEncodeSession;
  }

  private void startReadingBuffer() {
    // Set before the threads start, otherwise their loops would exit on the first check.
    mCanReadBuffer = true;
    // No audio reader thread when there is no audio buffer.
    if (mAudioPacketBuffer != null) {
      mAudioBufferReaderThread = new Thread(audioBufferReader);
      mAudioBufferReaderThread.setPriority(Thread.MAX_PRIORITY);
      mAudioBufferReaderThread.start();
    }

    mVideoBufferReaderThread = new Thread(videoBufferReader);
    mVideoBufferReaderThread.setPriority(Thread.MAX_PRIORITY);
    mVideoBufferReaderThread.start();
  }

  private void stopReadingBuffer() {
    mCanReadBuffer = false;
  }

  public void setStreamTransportListener(StreamTransportListener streamTransportListener) {
    this.mStreamTransportListener = streamTransportListener;
  }

  public void start(final Address address) {
    // Running means connected or connecting, so a second start is refused until the connection
    // drops.
    if (isRunning())
      throw new RuntimeException("Already running");
    // Wrappers are rebuilt on each start with a fresh context; streaming itself begins only when
    // handleState sees CONNECTED.
    EncodingContext<T> context = new EncodingContext<>(mPacketBufferHolder, mEncodeSession, mParameters);

    PacketWrapper<T> audioWrapper = null;
    if (mAudioWrapperClass != null)
      audioWrapper = instantiateWrapper(mAudioWrapperClass, context);
    PacketWrapper<T> videoWrapper = instantiateWrapper(mVideoWrapperClass, context);
    mEncodeSession.configure(audioWrapper, videoWrapper);
    setConnectionAddress(address);
    // In fake mode nothing connects, so handleState never starts the stream and no timer runs.
    if (!isFakeStream) {
      mConnection.connect();
      if (mInstrumentationListener != null)
        initInstrumentation();
    }
  }

  protected void internalStartStream() {
    // The parser and decoder must exist before startReadingInputStream hands them bytes.
    prepareToIncomingPackets();

    // Counters and buffered packets from a previous stream are discarded before encoding restarts.
    mInstrument.clear();
    mPacketBufferHolder.clear();

    mCanUpdateCoordinates = true;
    // Sends a location that arrived while not yet connected.
    if (mCurrentLocation != null) {
      updateCoordinate(mCurrentLocation);
    }

    try {
      mEncodeSession.startEncoding(0);
    } catch (MediaEncoderException e) {
      e.printStackTrace();
      Log.e(TAG, "trying to stream before the preview started?? Skipping...");
      // Returns before any reader thread starts and before onStart; the connection stays open.
      return;
    }
    startReadingBuffer();

    startReadingInputStream();

    // Set after the threads start, so getElapsedTime counts from this point.
    mStartTime = System.currentTimeMillis();

    if (mStreamTransportListener != null) {
      mStreamTransportListener.onStart();
    }
  }

  public void updateCoordinate(final Location location) {
    // Stored even when not sent, so internalStartStream can send it once connected.
    mCurrentLocation = location;
    final DfpDeviceDataPacket packet = getDfpDeviceDataPacket(mCurrentLocation);
    if (mCanUpdateCoordinates && getConnection().getState() == Connection.State.CONNECTED) {
      Log.d(TAG, "CDTTUPT Sending UPDATE location");
      sendPacket(packet);
    } else {
      Log.d(TAG, "CDTTUPT Location UPDATE postponed " +
          " status: cup " + mCanUpdateCoordinates + ", conn " + (getConnection().getState() == Connection.State.CONNECTED));
    }
  }

  /**
   * Reads until buf holds at least count bytes, as one read may return only part of what the server
   * sent; false at end of stream.
   */
  static boolean readAtLeast(SocketChannel channel, ByteBuffer buf, int count) throws IOException {
    // Position counts bytes already in buf, so bytes present before the call count toward count.
    while (buf.position() < count) {
      if (channel.read(buf) == -1) {
        return false;
      }
    }
    return true;
  }

  private void startReadingInputStream() {
    // One thread per stream reads until the server ends the stream or a read throws; the 80 KiB
    // direct buffer holds unconsumed bytes between reads.
    Runnable inputReader = new Runnable() {
      @Override
      public void run() {
        ByteBuffer buf;
        final SocketChannel socketChannel;
        Log.d(TAG, "Start waiting for content from server...");
        socketChannel = getConnection().getSocketChannel();
        buf = ByteBuffer.allocateDirect(80 * 1024);
        int count;
        try {
          count = socketChannel.read(buf);
          while (count != -1) {
            buf.flip();
            // Repeats until the parser has consumed everything, which relies on readBytes
            // advancing the buffer position on each call.
            while (buf.hasRemaining()) {
              internalOnBytesReceived(buf, false);
            }
            // With nothing left after the inner loop, compact just resets the buffer for the next
            // read.
            buf.compact();
            count = socketChannel.read(buf);
            Log.d(TAG, "Received content from server: " + count);
          }
        } catch (Exception e) {
          e.printStackTrace();
        } finally {
          // Runs after a normal end and after an exception alike, so the decoder is always told
          // the stream ended.
          internalOnBytesReceived(null, true);
          Log.d(TAG, "Finished reading content from server ");
        }
      }
    };
    final Thread thread = new Thread(inputReader);
    thread.setPriority(Thread.MAX_PRIORITY);
    thread.start();
  }

  /**
   * The internal parser sees the bytes before the external listener, which gets its own view of the
   * same bytes; on end of stream both get a null buffer.
   */
  private void internalOnBytesReceived(ByteBuffer bytes, boolean eos) {
    // Duplicated before the parser moves the position: with 100 bytes at position 0, the listener
    // still sees all 100 after the parser reads them, and what the listener consumes does not
    // affect the read loop.
    final ByteBuffer received = bytes == null ? null : bytes.duplicate();
    onBytesReceived(bytes, eos);
    if (onBytesReceivedListener != null) {
      onBytesReceivedListener.onBytesReceived(received, eos);
    }
  }


  protected void onBytesReceived(ByteBuffer bytes, boolean eos) {
    try {
      // Called from the input reader thread
      if (!eos) {
        // Counts bytes before parsing, so received includes bytes the parser later rejects.
        mInstrument.received += bytes.remaining();
        mPacketParser.readBytes(bytes);
      } else {
        // Tells the piped decoder that no more input will arrive.
        mAudioDecoderPiped.setIsEOStream(true);
        if (fileOutputStream != null) {
          try {
            fileOutputStream.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      }

    } catch (PacketBufferException e) {
      e.printStackTrace();
    }
  }

  /**
   * Shares the monitor with sendPacket, which calls this while already holding it; the reentrant
   * lock lets that call proceed.
   */
  public synchronized void stopStream() {
    mCanUpdateCoordinates = false;
    // Coordinate updates are disabled first so no location packet is written while the connection
    // closes.
    mEncodeSession.stopEncoding(false);
    if (mConnection != null) {
      mConnection.disconnect();
    }
    // Reader threads stop at their next flag check rather than at once.
    stopReadingBuffer();

    if (mStreamTransportListener != null) {
      mStreamTransportListener.onStop();
    }
    stopInstrumentation();
  }

  public boolean isRunning() {
    return mConnection.isConnectedOrConnecting();
  }

  @Override
  public void handleState(Connection.StateDescription state) {

    // CONNECTED starts the stream on the thread that delivers the state; CONNECTION_ERROR stops
    // it; the other states are only forwarded.
    switch (state.state) {
      case CONNECTED:
        internalStartStream();
        break;
      case CONNECTION_ERROR:
        stopStream();
        break;
      case CONNECTING:
        break;
      case DISCONNECTING:
        break;
      case DISCONNECTED:
        break;
    }

    // Forwarded after internal handling, so for CONNECTED onStart fires before
    // handleConnectionState.
    if (mStreamTransportListener != null)
      mStreamTransportListener.handleConnectionState(state);
  }

  public Connection getConnection() {
    return mConnection;
  }


  public interface StreamTransportListener {
    void onStart();

    void onStop();

    void handleConnectionState(final Connection.StateDescription state);

    void handleAuthError(Exception e);

    void handleStreamError(Exception e);
  }

  public interface OnBytesReceivedListener {
    void onBytesReceived(ByteBuffer bytes, boolean eos);
  }

  private void prepareToIncomingPackets() {
    if (mAudioBuffer == null) {
      // Created only on the first stream; later streams reuse this buffer and parser.
      mAudioBuffer = new PacketBuffer<>(Bootstrap.evtelixPacketBuilder, Packet.Type.Audio);
      mPacketParser = new DfpPacketParser(mAudioBuffer);
    }
    // A new decoder is made for every stream, reading from the same retained buffer.
    mAudioDecoderPiped = new DFPAudioDecoderAutoPipedPCM(mAudioBuffer);
    mAudioDecoderPiped.run();
  }

  private String getStorageDir(String fileName) {
    // "aac" folder inside the app's external files directory
    File dir = mContext.getExternalFilesDir(null);
    // Places fileName inside an "aac" folder under the app's external files directory.
    File file = new File(dir + "/aac");
    if (!file.mkdirs()) {
      file.mkdirs();
    }
    return file.getAbsolutePath() + File.separator + fileName;
  }

  private FileOutputStream fileOutputStream = null;
  private final boolean debugSaveSampleFile = false;
}
