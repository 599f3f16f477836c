// Stand-in for WebRTC's org.webrtc.DataChannel: a linked pair hands each sent buffer's bytes, unchanged, to the other end.
package org.webrtc;

import java.nio.ByteBuffer;

public class DataChannel {

    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    public interface Observer {
        void onBufferedAmountChange(long previousAmount);

        void onStateChange();

        void onMessage(Buffer buffer);
    }

    public enum State { CONNECTING, OPEN, CLOSING, CLOSED }

    private final String label;
    private volatile State state = State.CONNECTING;
    private volatile Observer observer;
    private DataChannel peer;

    public DataChannel(String label) {
        this.label = label;
    }

    /** Stand-in only: links two channels and opens both. */
    public static void connect(DataChannel a, DataChannel b) {
        synchronized (DataChannel.class) {
            a.peer = b;
            b.peer = a;
        }
        a.setState(State.OPEN);
        b.setState(State.OPEN);
    }

    public String label() {
        return label;
    }

    public State state() {
        return state;
    }

    public void registerObserver(Observer observer) {
        this.observer = observer;
    }

    public void unregisterObserver() {
        this.observer = null;
    }

    /** Returns false unless the channel is open and linked. */
    public boolean send(Buffer buffer) {
        DataChannel to;
        synchronized (DataChannel.class) {
            to = peer;
        }
        if (state != State.OPEN || to == null || to.state != State.OPEN) {
            return false;
        }
        ByteBuffer src = buffer.data.duplicate();
        byte[] bytes = new byte[src.remaining()];
        src.get(bytes);
        Observer target = to.observer;
        if (target != null) {
            // Unlike WebRTC, which delivers messages later on its own network thread, this stub
            // runs the peer's onMessage on the sending thread before send returns.
            target.onMessage(new Buffer(ByteBuffer.wrap(bytes), buffer.binary));
        }
        return true;
    }

    public void close() {
        DataChannel other;
        synchronized (DataChannel.class) {
            other = peer;
            peer = null;
            if (other != null) {
                other.peer = null;
            }
        }
        // Both ends go straight to CLOSED, with no CLOSING step as in WebRTC.
        setState(State.CLOSED);
        if (other != null) {
            other.setState(State.CLOSED);
        }
    }

    private void setState(State newState) {
        if (state == newState) {
            return;
        }
        state = newState;
        Observer o = observer;
        if (o != null) {
            o.onStateChange();
        }
    }
}
