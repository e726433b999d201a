package com.evtelix.mobile.stream.net;

import com.evtelix.mobile.stream.AppParams;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
 * A TCP connection over a blocking SocketChannel. connect() returns at once and the socket is
 * opened on a thread of its own; every state change is told to the listener on the thread that
 * made it, CONNECTED on the connection thread. Callers read the channel from getSocketChannel().
 */
public class Connection {

    public enum State {
        CONNECTING, CONNECTED, CONNECTION_ERROR, WRITE_ERROR, DISCONNECTING, DISCONNECTED
    }

    public static class StateDescription {
        public final State state;

        public StateDescription(State state) {
            this.state = state;
        }
    }

    public interface ConnectionListener {
        void handleState(StateDescription state);
    }

    private final Object mLock = new Object();
    private volatile State mState = State.DISCONNECTED;
    private volatile SocketChannel mSocketChannel;
    private ConnectionListener mConnectionListener;
    private boolean mAutoResolveAddress = true;
    private Address mManualAddress;

    public void setConnectionListener(ConnectionListener listener) {
        mConnectionListener = listener;
    }

    /**
     * When true (the default) connect() goes to the stored admin host and stream port; when false
     * it goes to the manual address.
     */
    public void setAutoResolveAddress(boolean autoResolveAddress) {
        mAutoResolveAddress = autoResolveAddress;
    }

    public void setManualAddress(Address address) {
        mManualAddress = address;
    }

    public State getState() {
        return mState;
    }

    public boolean isConnectedOrConnecting() {
        State state = mState;
        return state == State.CONNECTING || state == State.CONNECTED;
    }

    public SocketChannel getSocketChannel() {
        return mSocketChannel;
    }

    public void connect() {
        // The address is fixed when connect() is called; later changes to the manual address or
        // stored values do not affect this attempt.
        final Address address = mAutoResolveAddress
                ? new Address(AppParams.getAdminHost(), AppParams.getStreamPort(), false)
                : mManualAddress;
        synchronized (mLock) {
            mState = State.CONNECTING;
        }
        // The listener is called outside the lock, so it may call back into this connection
        // without deadlock.
        notifyState(State.CONNECTING);

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                SocketChannel channel = null;
                try {
                    channel = SocketChannel.open();
                    // Stored before the blocking connect, so disconnect() can close it and end the
                    // attempt.
                    mSocketChannel = channel;
                    channel.connect(new InetSocketAddress(address.getHost(), address.getPort()));
                } catch (Exception e) {
                    e.printStackTrace();
                    close(channel);
                    // A failure caused by disconnect() closing the channel is not an error.
                    changeState(State.CONNECTING, State.CONNECTION_ERROR);
                    return;
                }
                // disconnect() may have run before the channel was stored; it is closed here then.
                if (!changeState(State.CONNECTING, State.CONNECTED)) {
                    close(channel);
                }
            }
        }, "Connection");
        thread.start();
    }

    /**
     * Closes the channel when connecting, connected or after a write error; otherwise nothing
     * happens.
     */
    public void disconnect() {
        synchronized (mLock) {
            // A second call, or a call after a connection error, does nothing. WRITE_ERROR is
            // accepted so a broken link can still be torn down.
            if (mState != State.CONNECTING && mState != State.CONNECTED && mState != State.WRITE_ERROR) {
                return;
            }
            mState = State.DISCONNECTING;
        }
        notifyState(State.DISCONNECTING);
        // Closed outside the lock, so a blocked connect or write fails at once. The connection
        // thread then finds the state is no longer CONNECTING and reports no error.
        close(mSocketChannel);
        synchronized (mLock) {
            mState = State.DISCONNECTED;
        }
        notifyState(State.DISCONNECTED);
    }

    /**
     * Blocks until the whole buffer is written. A failure while connected sets WRITE_ERROR before
     * the exception is thrown on.
     */
    public int write(ByteBuffer buffer) throws IOException {
        try {
            int written = 0;
            while (buffer.hasRemaining()) {
                // Loops until nothing remains, in case one write takes only part of the buffer.
                written += mSocketChannel.write(buffer);
            }
            return written;
        } catch (IOException e) {
            // Only a connected link moves to WRITE_ERROR; a failure while disconnecting is thrown
            // on with no state change.
            changeState(State.CONNECTED, State.WRITE_ERROR);
            throw e;
        }
    }

    public int write(byte[] bytes) throws IOException {
        return write(ByteBuffer.wrap(bytes));
    }

    /**
     * Compare-and-set under the lock. Returns false, without notifying, when another thread has
     * already moved the state.
     */
    private boolean changeState(State expected, State next) {
        synchronized (mLock) {
            if (mState != expected) {
                return false;
            }
            mState = next;
        }
        notifyState(next);
        return true;
    }

    private void notifyState(State state) {
        ConnectionListener listener = mConnectionListener;
        if (listener != null) {
            listener.handleState(new StateDescription(state));
        }
    }

    private static void close(SocketChannel channel) {
        if (channel == null) {
            return;
        }
        try {
            // A failure to close is only logged.
            channel.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
