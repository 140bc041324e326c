/*
 * Start binds a UDP discovery socket and two TCP servers, each served by its own daemon thread,
 * and every display connection gets a thread of its own that reads typed, int-framed messages.
 * Layout, frame count, volume and the current player are guarded by the projector's monitor, which
 * each player thread also takes once a tick. Connections, keys and open sockets are kept in
 * synchronized lists that the public notify and get methods read for a test or the standard-input
 * loop. Close shuts every recorded socket and waits briefly for each listener thread.
 */
package com.teltetix.projector;

import com.teltetix.falcon.Falcon;
import com.teltetix.pigeon.Protocol;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/**
 * STAND-IN for the network projector, a device this machine lacks. It speaks the projector's side
 * of Falcon discovery (UDP) and of the Pigeon protocol (TCP, see com.teltetix.pigeon.Protocol):
 * it answers discovery with its settings, grants or refuses streaming requests, writes each JPEG
 * it receives to a numbered file, logs the remote keys, keeps the split layout asked for, and plays
 * media by fetching the URL and reporting start, duration, time, pause, resume, seek, volume and
 * stop (it decodes nothing: the media length is its media_seconds setting).
 *
 * <pre>
 * java -cp target/classes com.teltetix.projector.StandInProjector [key=value ...]
 * </pre>
 *
 * Settings (defaults in brackets): name [Stand-in], model [SP-1], version [1.0], vendor [Teltetix],
 * discovery_version [1], passcode [none], features [pix,doc,web,dropbox,livecam,media,split,http,audio],
 * display_port [2425], remote_port [63630], discovery_port [2426], bind [0.0.0.0], out [projector-out],
 * refuse [false], media_seconds [60], tick_millis [1000].
 * Lines on standard input: start, stop, position N P, disconnect, quit.
 */
public class StandInProjector {
    private final Properties settings = new Properties();
    private final File out;
    private final List<Closeable> openSockets = Collections.synchronizedList(new ArrayList<Closeable>());
    private final List<Connection> connections = Collections.synchronizedList(new ArrayList<Connection>());
    private final List<Integer> keys = Collections.synchronizedList(new ArrayList<Integer>());
    private final List<Thread> listeners = new ArrayList<Thread>();
    private DatagramSocket discovery;
    private int frames;
    private int numberOfRegions;
    private int position;
    private Player player;
    private int volume = 50;
    private String lastMediaUrl;
    private String lastUserAgent;
    private volatile boolean closed;

    public StandInProjector(Properties overrides) {
        settings.setProperty("name", "Stand-in");
        settings.setProperty("model", "SP-1");
        settings.setProperty("version", "1.0");
        settings.setProperty("vendor", "Teltetix");
        settings.setProperty("discovery_version", "1");
        settings.setProperty("passcode", "");
        settings.setProperty("features", "pix,doc,web,dropbox,livecam,media,split,http,audio");
        settings.setProperty("display_port", "2425");
        settings.setProperty("remote_port", "63630");
        settings.setProperty("discovery_port", String.valueOf(Falcon.DEFAULT_PORT));
        settings.setProperty("bind", "0.0.0.0");
        settings.setProperty("out", "projector-out");
        settings.setProperty("refuse", "false");
        settings.setProperty("media_seconds", "60");
        settings.setProperty("tick_millis", "1000");
        settings.putAll(overrides);
        out = new File(settings.getProperty("out"));
    }

    private int setting(String key) {
        return Integer.parseInt(settings.getProperty(key));
    }

    public void start() throws IOException {
        out.mkdirs();
        InetAddress bind = InetAddress.getByName(settings.getProperty("bind"));
        discovery = new DatagramSocket(null);
        discovery.setReuseAddress(true);
        discovery.bind(new InetSocketAddress(bind, setting("discovery_port")));
        listeners.add(startThread("discovery", new Runnable() {
            @Override
            public void run() {
                answerDiscovery();
            }
        }));
        listen(bind, setting("display_port"), true);
        listen(bind, setting("remote_port"), false);
        log("listening: display " + setting("display_port") + ", remote " + setting("remote_port")
                + ", discovery " + setting("discovery_port") + ", frames in " + out.getAbsolutePath());
    }

    private static Thread startThread(String name, Runnable runnable) {
        Thread thread = new Thread(runnable, "StandInProjector-" + name);
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    private void log(String line) {
        System.out.println("[projector] " + line);
    }

    private void answerDiscovery() {
        byte[] buffer = new byte[1024];
        while (!closed) {
            try {
                DatagramPacket request = new DatagramPacket(buffer, buffer.length);
                discovery.receive(request);
                if (!Falcon.SEARCH_MESSAGE.equals(new String(request.getData(), 0, request.getLength(), "UTF-8"))) {
                    continue;
                }
                StringWriter text = new StringWriter();
                for (String key : new String[] { "name", "model", "version", "vendor", "discovery_version", "passcode",
                        "features", "display_port", "remote_port" }) {
                    text.write(key + "=" + settings.getProperty(key) + "\n");
                }
                byte[] reply = text.toString().getBytes("UTF-8");
                discovery.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
                log("answered discovery from " + request.getAddress().getHostAddress());
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void listen(InetAddress bind, int port, final boolean display) throws IOException {
        final ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(bind, port));
        openSockets.add(server);
        listeners.add(startThread(display ? "display" : "remote", new Runnable() {
            @Override
            public void run() {
                while (!server.isClosed()) {
                    try {
                        final Socket socket = server.accept();
                        openSockets.add(socket);
                        if (!display) {
                            // Keys are read one connection after another, in the order they come.
                            readKeys(socket);
                            continue;
                        }
                        startThread("connection", new Runnable() {
                            @Override
                            public void run() {
                                new Connection(socket).run();
                            }
                        });
                    } catch (IOException e) {
                        // closed
                    }
                }
            }
        }));
    }

    private void readKeys(Socket socket) {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            // Reading stops at the first byte that is not a key, or at end of stream, where read
            // gives -1.
            while (in.read() == Protocol.KEY) {
                int code = in.readInt();
                keys.add(code);
                log("key " + code);
            }
        } catch (IOException e) {
            // connection closed
        } finally {
            close(socket);
        }
    }

    private static void close(Closeable socket) {
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }

    /** One phone connected to the display port. */
    private class Connection implements Runnable {
        private final Socket socket;
        private final DataOutputStream output;

        Connection(Socket socket) {
            this.socket = socket;
            DataOutputStream o = null;
            try {
                o = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            } catch (IOException e) {
                close(socket);
            }
            output = o;
        }

        synchronized void send(int type, int... fields) {
            try {
                output.writeByte(type);
                for (int field : fields) {
                    output.writeInt(field);
                }
                output.flush();
            } catch (IOException e) {
                close(socket);
            }
        }

        @Override
        public void run() {
            connections.add(this);
            try {
                DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                int type;
                while ((type = in.read()) != -1) {
                    switch (type) {
                    case Protocol.IMAGE:
                        byte[] jpeg = new byte[in.readInt()];
                        in.readFully(jpeg);
                        saveFrame(jpeg);
                        break;
                    case Protocol.REQUEST:
                        answerRequest(this, in.readInt(), in.readInt());
                        break;
                    case Protocol.MEDIA_START:
                        play(this, in.readInt(), in.readUTF(), in.readUTF(), in.readLong());
                        break;
                    case Protocol.MEDIA_PAUSE:
                    case Protocol.MEDIA_RESUME:
                        send(Protocol.MEDIA_ANSWER, setPaused(type == Protocol.MEDIA_PAUSE));
                        break;
                    case Protocol.MEDIA_STOP:
                        stopMedia();
                        break;
                    case Protocol.MEDIA_SEEK:
                        seek(in.readInt());
                        break;
                    case Protocol.MEDIA_VOLUME:
                        changeVolume(in.readInt());
                        break;
                    default:
                        throw new IOException("unknown message " + type);
                    }
                }
            } catch (IOException e) {
                log("connection: " + e);
            } finally {
                connections.remove(this);
                close(socket);
            }
        }
    }

    private synchronized void saveFrame(byte[] jpeg) throws IOException {
        File file = new File(out, String.format("frame-%05d.jpg", ++frames));
        FileOutputStream stream = new FileOutputStream(file);
        try {
            stream.write(jpeg);
        } finally {
            stream.close();
        }
        log("frame " + file.getName() + " (" + jpeg.length + " bytes)");
    }

    /**
     * A refused request answers 1 with the unchanged layout. A granted request with regions 0
     * keeps the current layout, so a request 0-0 after 4-2 still answers 0, 4, 2.
     */
    private synchronized void answerRequest(Connection connection, int regions, int requestedPosition) {
        if (Boolean.parseBoolean(settings.getProperty("refuse"))) {
            log("refused request " + regions + "-" + requestedPosition);
            connection.send(Protocol.ANSWER, 1, numberOfRegions, position);
            return;
        }
        if (regions != 0) {
            numberOfRegions = regions;
            position = requestedPosition;
        }
        log("granted request " + regions + "-" + requestedPosition + ", layout " + numberOfRegions + "-" + position);
        connection.send(Protocol.ANSWER, 0, numberOfRegions, position);
    }

    // ---- media

    /** Plays one media item: fetches it, then reports the time once a tick until its end. */
    private class Player implements Runnable {
        final Connection connection;
        final int id;
        final String url;
        final String userAgent;
        int time;
        boolean paused;
        boolean stopped;

        Player(Connection connection, int id, String url, String userAgent) {
            this.connection = connection;
            this.id = id;
            this.url = url;
            this.userAgent = userAgent;
        }

        @Override
        public void run() {
            long bytes;
            try {
                bytes = fetch();
            } catch (IOException e) {
                log("media " + url + ": " + e);
                finish(Protocol.EVENT_FAILED, 7);
                return;
            }
            if (bytes == 0) {
                finish(Protocol.EVENT_FAILED, 5);
                return;
            }
            int duration = setting("media_seconds");
            // Stopped is checked again after the fetch, because a stop or a newer play may have
            // finished this player in the meantime.
            synchronized (StandInProjector.this) {
                if (stopped) {
                    return;
                }
            }
            log("playing " + url + " (" + bytes + " bytes, " + duration + " s)");
            connection.send(Protocol.MEDIA_EVENT, id, Protocol.EVENT_STARTED, 0);
            connection.send(Protocol.MEDIA_EVENT, id, Protocol.EVENT_DURATION, duration);
            while (true) {
                try {
                    Thread.sleep(setting("tick_millis"));
                } catch (InterruptedException e) {
                    return;
                }
                synchronized (StandInProjector.this) {
                    if (stopped) {
                        return;
                    }
                    if (paused) {
                        continue;
                    }
                    time++;
                    connection.send(Protocol.MEDIA_EVENT, id, Protocol.EVENT_TIME, time);
                    if (time >= duration) {
                        finish(Protocol.EVENT_STOPPED, 0);
                        return;
                    }
                }
            }
        }

        private long fetch() throws IOException {
            HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
            http.setRequestProperty("User-Agent", userAgent);
            http.setConnectTimeout(5000);
            http.setReadTimeout(5000);
            InputStream in = http.getInputStream();
            try {
                long total = 0;
                byte[] buffer = new byte[16384];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    total += n;
                }
                return total;
            } finally {
                in.close();
            }
        }

        void finish(int event, int value) {
            synchronized (StandInProjector.this) {
                stopped = true;
                if (player == this) {
                    player = null;
                }
            }
            connection.send(Protocol.MEDIA_EVENT, id, event, value);
            log("media " + id + (event == Protocol.EVENT_STOPPED ? " stopped" : " failed " + value));
        }
    }

    /**
     * The length argument is not used. Starting a new item first finishes the current one, which
     * sends that item a stopped event.
     */
    private synchronized void play(Connection connection, int id, String url, String userAgent, long length) {
        stopMedia();
        lastMediaUrl = url;
        lastUserAgent = userAgent;
        player = new Player(connection, id, url, userAgent);
        startThread("player", player);
    }

    /**
     * Answers -1 when nothing is playing and 0 otherwise; the player reads the flag under the same
     * monitor on each tick.
     */
    private synchronized int setPaused(boolean paused) {
        if (player == null) {
            return -1;
        }
        player.paused = paused;
        log(paused ? "paused" : "resumed");
        return 0;
    }

    private synchronized void stopMedia() {
        if (player != null) {
            player.finish(Protocol.EVENT_STOPPED, 0);
        }
    }

    private synchronized void seek(int seconds) {
        if (player != null) {
            player.time = seconds;
            player.connection.send(Protocol.MEDIA_EVENT, player.id, Protocol.EVENT_TIME, seconds);
            log("seek " + seconds);
        }
    }

    /**
     * Each step moves the volume by ten, clamped to 0..100: from 50, a step of 7 gives 100 and a
     * step of -3 gives 20. The value is only logged and kept for getVolume.
     */
    private synchronized void changeVolume(int step) {
        volume = Math.max(0, Math.min(100, volume + step * 10));
        log("volume " + volume);
    }

    // ---- commands and state, for a test or the standard input

    private Connection[] connections() {
        return connections.toArray(new Connection[0]);
    }

    public synchronized void notifyStart() {
        for (Connection connection : connections()) {
            connection.send(Protocol.START, numberOfRegions, position);
        }
    }

    public void notifyStop() {
        for (Connection connection : connections()) {
            connection.send(Protocol.STOP);
        }
    }

    public synchronized void notifyChangePosition(int regions, int newPosition) {
        numberOfRegions = regions;
        position = newPosition;
        for (Connection connection : connections()) {
            connection.send(Protocol.CHANGE_POSITION, regions, newPosition);
        }
    }

    /** Tells every phone that the session ends, then closes their connections. */
    public void notifyDisconnect() {
        for (Connection connection : connections()) {
            connection.send(Protocol.DISCONNECT);
            close(connection.socket);
        }
    }

    public List<Integer> getKeys() {
        return new ArrayList<Integer>(keys);
    }

    public synchronized int getFrameCount() {
        return frames;
    }

    public File getFrame(int number) {
        return new File(out, String.format("frame-%05d.jpg", number));
    }

    public synchronized int[] getLayout() {
        return new int[] { numberOfRegions, position };
    }

    public synchronized String getLastMediaUrl() {
        return lastMediaUrl;
    }

    public synchronized String getLastUserAgent() {
        return lastUserAgent;
    }

    public synchronized int getVolume() {
        return volume;
    }

    public void close() {
        closed = true;
        stopMedia();
        if (discovery != null) {
            discovery.close();
        }
        for (Closeable socket : openSockets.toArray(new Closeable[0])) {
            close(socket);
        }
        // A port is free again only when the thread blocked on it has left.
        for (Thread listener : listeners) {
            try {
                listener.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        log("closed");
    }

    public static void main(String[] args) throws IOException {
        Properties settings = new Properties();
        for (String arg : args) {
            int equals = arg.indexOf('=');
            settings.setProperty(arg.substring(0, equals), arg.substring(equals + 1));
        }
        StandInProjector projector = new StandInProjector(settings);
        projector.start();
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = input.readLine()) != null) {
            String[] words = line.trim().split("\\s+");
            if (words[0].equals("start")) {
                projector.notifyStart();
            } else if (words[0].equals("stop")) {
                projector.notifyStop();
            } else if (words[0].equals("position") && words.length == 3) {
                projector.notifyChangePosition(Integer.parseInt(words[1]), Integer.parseInt(words[2]));
            } else if (words[0].equals("disconnect")) {
                projector.notifyDisconnect();
            } else if (words[0].equals("quit")) {
                break;
            }
        }
        projector.close();
    }
}
