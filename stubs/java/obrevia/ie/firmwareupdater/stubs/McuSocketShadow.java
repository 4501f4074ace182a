/*
 * Each socket shadow owns its reply queue and MCU, and connect() must succeed before any write,
 * which passes the text straight to McuStandIn.receive and queues its replies for the input
 * stream.
 */
package obrevia.ie.firmwareupdater.stubs;

import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Robolectric glue (registered in robolectric.properties): the app's RFCOMM socket reaches the
 * McuStandIn in range at the socket's address. connect() pages the address for up to a second,
 * until an MCU there is in range. Each reply frame is one read (its line feed a read of its own
 * when the MCU's link splits line ends); close() ends a blocked connect or read with an
 * IOException, as a real socket does.
 */
@Implements(BluetoothSocket.class)
public class McuSocketShadow extends ShadowBluetoothSocket {

    private static final byte[] CLOSED = new byte[0];
    private static final long PAGE_TIMEOUT_MILLIS = 1000;

    @RealObject
    private BluetoothSocket realSocket;

    private final LinkedBlockingQueue<byte[]> replies = new LinkedBlockingQueue<>();
    private volatile McuStandIn mcu;
    private volatile boolean closed;

    private final InputStream inputStream = new InputStream() {
        private byte[] pending = new byte[0];

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            if (pending.length == 0) {
                try {
                    pending = replies.take();
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
            if (pending == CLOSED) {
                // The close marker goes back so every later read also fails.
                replies.offer(CLOSED);
                throw new IOException("socket closed");
            }
            int count = Math.min(length, pending.length);
            System.arraycopy(pending, 0, buffer, offset, count);
            pending = Arrays.copyOfRange(pending, count, pending.length);
            return count;
        }
    };

    private final OutputStream outputStream = new OutputStream() {
        @Override
        public void write(int b) throws IOException {
            write(new byte[]{(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] bytes, int offset, int length) throws IOException {
            if (closed || mcu == null) {
                throw new IOException("socket not connected");
            }
            for (String reply : mcu.receive(new String(bytes, offset, length))) {
                if (mcu.splitLineEnds) {
                    replies.offer(reply.substring(0, reply.length() - 1).getBytes());
                    reply = "\n";
                }
                replies.offer(reply.getBytes());
            }
        }
    };

    @Implementation
    @Override
    protected void connect() throws IOException {
        String address = realSocket.getRemoteDevice().getAddress();
        McuStandIn found = McuRadio.inRange(address);
        long pageEnd = System.currentTimeMillis() + PAGE_TIMEOUT_MILLIS;
        // Unlike a real socket, connect here polls McuRadio every 20 ms rather than paging by
        // radio.
        while (found == null && !closed && System.currentTimeMillis() < pageEnd) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            found = McuRadio.inRange(address);
        }
        if (closed || found == null) {
            throw new IOException("no device in range at " + realSocket.getRemoteDevice().getAddress());
        }
        mcu = found;
    }

    @Implementation
    @Override
    protected InputStream getInputStream() {
        return inputStream;
    }

    @Implementation
    @Override
    protected OutputStream getOutputStream() {
        return outputStream;
    }

    @Implementation
    @Override
    protected boolean isConnected() {
        return mcu != null && !closed;
    }

    @Implementation
    @Override
    protected void close() {
        closed = true;
        replies.offer(CLOSED);
    }
}
