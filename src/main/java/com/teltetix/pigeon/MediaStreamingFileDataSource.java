/*
 * Serves one local media file over a minimal HTTP server so the projector can fetch it. open binds
 * a server socket to the phone's address on the projector's network, starts a daemon thread that
 * accepts and answers one request at a time, and returns the URL. close shuts the socket, which
 * ends that thread. At most one server is live per source.
 */
package com.teltetix.pigeon;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * A media file on this phone. While it plays, the phone serves the file over HTTP on its own
 * address, and the projector fetches it from there.
 */
public class MediaStreamingFileDataSource extends MediaStreaming.DataSource {
    /**
     * Both lists hold lower-case extensions; lookups lower-case the argument first.
     */
    private static final List<String> VIDEO_EXTS = Arrays.asList("mp4", "m4v", "3gp", "mkv", "mov", "avi", "wmv",
            "flv", "mpg", "mpeg", "ts", "webm");
    private static final List<String> AUDIO_EXTS = Arrays.asList("mp3", "m4a", "aac", "wav", "ogg", "wma", "flac");

    private final File file;
    private ServerSocket server;

    /**
     * The file must exist and be a regular file. A directory or a missing path throws here, at
     * construction, rather than when the projector fetches it.
     */
    public MediaStreamingFileDataSource(File file) throws FileNotFoundException {
        if (!file.isFile()) {
            throw new FileNotFoundException(file.getPath());
        }
        this.file = file;
    }

    /** Whether the projector can play a file with this extension (no dot, any case). */
    public static boolean supportsFileExt(String ext) {
        // Locale.US keeps lower-casing independent of the phone's language: "MP4" becomes "mp4"
        // and is accepted. A null ext throws.
        String e = ext.toLowerCase(Locale.US);
        return VIDEO_EXTS.contains(e) || AUDIO_EXTS.contains(e);
    }

    public static boolean isAudioFileExt(String ext) {
        return AUDIO_EXTS.contains(ext.toLowerCase(Locale.US));
    }

    @Override
    synchronized String open(InetAddress local) throws IOException {
        // Closing first means a repeated open replaces the old server, and the old URL stops
        // answering.
        close();
        // Port 0 lets the system pick a free port, which is read back for the URL. The backlog of
        // 4 queues fetches while one is being served, and binding to local listens only on that
        // interface.
        server = new ServerSocket(0, 4, local);
        // The thread keeps its own reference, so replacing or nulling the field does not change
        // which socket it loops on. Once close shuts that socket, accept throws and the isClosed
        // check ends the loop.
        final ServerSocket serving = server;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!serving.isClosed()) {
                    try {
                        serve(serving.accept());
                    } catch (IOException e) {
                        // closed, or one failed request
                    }
                }
            }
        }, "MediaFileServer");
        // Daemon, so a server left open does not keep the process from exiting.
        thread.setDaemon(true);
        thread.start();
        // The name is form-encoded, so "my clip.mp4" becomes "my+clip.mp4". serve never reads the
        // path, so any path gets the file.
        return "http://" + local.getHostAddress() + ":" + server.getLocalPort() + "/"
                + URLEncoder.encode(file.getName(), "UTF-8");
    }

    private void serve(Socket socket) throws IOException {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
            String line;
            // Reads until the blank line that ends the HTTP headers, or until the peer closes. The
            // method, path and any range header are not used.
            while ((line = reader.readLine()) != null && line.length() > 0) {
                // request line and headers: every request gets the whole file
            }
            OutputStream out = socket.getOutputStream();
            // The length comes from the file's size at the time of the request. Connection: close
            // means no second request comes on the same socket.
            out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nContent-Length: "
                    + file.length() + "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
            InputStream in = new FileInputStream(file);
            try {
                byte[] buffer = new byte[16384];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            out.flush();
        } finally {
            // Closed in every case, so a failed read or write does not leave the projector's
            // connection open.
            socket.close();
        }
    }

    @Override
    long getContentLength() {
        return file.length();
    }

    @Override
    synchronized void close() {
        // A second close finds null and does nothing. Being synchronized with open, a close cannot
        // interleave with the binding of a new server.
        if (server != null) {
            try {
                server.close();
            } catch (IOException e) {
                // already closed
            }
            server = null;
        }
    }
}
