/*
 * Stand-in for the outside TLS client library the media path uses: a TLS client socket that
 * hands on to the JDK's javax.net.ssl and trusts what the JDK trusts.
 */
package secure.net.tls.client;

import java.io.IOException;
import java.net.SocketAddress;
import java.net.SocketException;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class TlsSocket {

    private final SSLSocket socket;

    public TlsSocket() throws IOException {
        socket = (SSLSocket) SSLSocketFactory.getDefault().createSocket();
    }

    public void connect(SocketAddress address, int timeout) throws IOException {
        socket.connect(address, timeout);
        socket.startHandshake();
    }

    public void setSoTimeout(int timeout) throws SocketException {
        socket.setSoTimeout(timeout);
    }

    /** One read: the bytes read, or -1 at the end of the stream. */
    public int read(byte[] buffer) throws IOException {
        return socket.getInputStream().read(buffer);
    }

    public void close() throws IOException {
        socket.close();
    }

    public boolean isClosed() {
        return socket.isClosed();
    }
}
