/*
 * Shows one SSL exchange inside a single process. The main thread sets up a keyed server on a free
 * loopback port and starts a thread to serve one connection. It then connects as a client that
 * trusts the same certificate, sends a line, reads the reply and prints the session details. The
 * two threads take strict turns: the client's line, the server's line, then the client's close,
 * which the server waits for before it ends.
 */
package example;

import com.ibm.sslite.Certificate2;
import com.ibm.sslite.CipherSuites;
import com.ibm.sslite.SslServerSocket;
import com.ibm.sslite.SslSocket;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Starts an SSL server on a free loopback port, connects a client to it, sends a line each
 * way, prints the negotiated suite and the server certificate's subject, and closes.
 * Run from the folder that holds keys/.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        byte[] certificate = Files.readAllBytes(Paths.get("keys/server.der"));
        byte[] key = Files.readAllBytes(Paths.get("keys/server.key"));
        InetAddress loopback = InetAddress.getLoopbackAddress();

        CipherSuites serverOptions = new CipherSuites();
        serverOptions.addManager(new Certificate2(certificate, key, null));
        SslServerSocket server = new SslServerSocket(0, 1, loopback, serverOptions, null);
        Thread serving = new Thread(() -> {
            try (Socket socket = server.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                System.out.println("server read: " + in.readLine());
                OutputStream out = socket.getOutputStream();
                out.write("hello from the server\n".getBytes());
                out.flush();
                // Blocks until the client closes, so the server's socket stays open until the
                // client has read the reply.
                in.read();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        serving.start();

        CipherSuites clientOptions = new CipherSuites();
        // The client's only entry is the server's certificate with no key, the same bytes the
        // server presents.
        clientOptions.addManager(new Certificate2(certificate, null));
        try (SslSocket client = new SslSocket(loopback, server.getLocalPort(), clientOptions, false, null)) {
            // With autoflush, println flushes the socket's output stream, so the line goes out
            // before the client waits for the reply.
            PrintStream out = new PrintStream(client.getOutputStream(), true);
            out.println("hello from the client");
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
            System.out.println("client read: " + in.readLine());
            System.out.println("suite: " + client.getSessionInfo());
            System.out.println("server subject: " + client.getSslInputStream().getSubjectName());
        }
        // Joining first means the listener is closed only after the server thread has finished
        // with its connection.
        serving.join();
        server.close();
    }
}
