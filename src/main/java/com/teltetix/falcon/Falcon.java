/*
 * getInstance gives one process-wide object, and it runs at most one search at a time. search()
 * closes any previous socket through stop(), opens a datagram socket with broadcast enabled, and
 * hands it to a daemon thread. That thread sends the request, then receives replies until the
 * window ends, a receive times out, or stop() closes the socket. Each reply is parsed into a
 * ProjectorInfo and delivered to every listener through the main-thread handler. ProjectorInfo
 * holds the sender's address and reply settings, offers typed getters and feature checks, sends
 * remote keys over TCP, and crosses component boundaries as a Parcelable.
 */
package com.teltetix.falcon;

import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import com.teltetix.pigeon.Protocol;
import com.teltetix.utils.Log;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Finds projectors on the local network. search() sends a discovery datagram to the address that
 * the system property {@value #ADDRESS_PROPERTY} names (the broadcast address by default) and the
 * port of {@value #PORT_PROPERTY}; each projector answers with its settings, one "key=value" per
 * line, and every answer reaches the listeners on the main looper.
 */
public class Falcon {
    private static final String TAG = "Falcon";
    public static final String ADDRESS_PROPERTY = "com.teltetix.falcon.address";
    public static final String PORT_PROPERTY = "com.teltetix.falcon.port";
    public static final String DEFAULT_ADDRESS = "255.255.255.255";
    public static final int DEFAULT_PORT = 2426;
    /** The discovery datagram. */
    public static final String SEARCH_MESSAGE = "FALCON-SEARCH";
    /**
     * Used both as the receive timeout and as the length of the whole reply window.
     */
    private static final int SEARCH_MILLIS = 3000;

    private static Falcon instance;

    /**
     * Copy-on-write, so the main-thread loop can iterate while listeners are added or removed.
     */
    private final List<SearchReultListener> listeners = new CopyOnWriteArrayList<SearchReultListener>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The running search's socket, or null; search() and stop() change it only under this object's
     * lock.
     */
    private DatagramSocket socket;

    public interface SearchReultListener {
        void falconSearchDidFindProjector(Falcon falcon, ProjectorInfo projectorInfo);
    }

    public static synchronized Falcon getInstance() {
        if (instance == null) {
            instance = new Falcon();
        }
        return instance;
    }

    public void addSearchResultListener(SearchReultListener listener) {
        // Duplicates are ignored, so adding a listener twice still gives one callback per answer.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeSearchResultListener(SearchReultListener listener) {
        listeners.remove(listener);
    }

    /** Starts a search of a few seconds on a worker thread, ending any search still running. */
    public synchronized void search() {
        // Closing the old socket makes its thread's receive throw, which ends that search.
        stop();
        final DatagramSocket s;
        try {
            s = new DatagramSocket();
            // Broadcast must be enabled to send to the default broadcast address.
            s.setBroadcast(true);
            s.setSoTimeout(SEARCH_MILLIS);
        } catch (SocketException e) {
            Log.e(TAG, "search: " + e);
            return;
        }
        // Stored before the thread starts, so a stop() right after search() reaches this socket.
        socket = s;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                searchOn(s);
            }
        }, "Falcon-search");
        // A daemon thread, so a running search does not keep the process alive.
        thread.setDaemon(true);
        thread.start();
    }

    public synchronized void stop() {
        if (socket != null) {
            socket.close();
            socket = null;
        }
    }

    private void searchOn(DatagramSocket s) {
        try {
            byte[] request = SEARCH_MESSAGE.getBytes("UTF-8");
            // The system properties are read on every search, so the target can change between
            // searches; Integer.getInteger falls back to the default when the property is absent
            // or not a number.
            InetAddress target = InetAddress.getByName(System.getProperty(ADDRESS_PROPERTY, DEFAULT_ADDRESS));
            int port = Integer.getInteger(PORT_PROPERTY, DEFAULT_PORT);
            s.send(new DatagramPacket(request, request.length, target, port));
            // This deadline bounds the whole window: while replies keep arriving, no single
            // receive times out, so the loop checks the clock as well.
            long end = System.currentTimeMillis() + SEARCH_MILLIS;
            // receive truncates a reply longer than this buffer.
            byte[] buffer = new byte[4096];
            while (System.currentTimeMillis() < end) {
                // A new packet each time over the same buffer; the reply is decoded to a String
                // before the next receive overwrites the buffer.
                DatagramPacket reply = new DatagramPacket(buffer, buffer.length);
                s.receive(reply);
                Properties settings = new Properties();
                // The reply text is parsed in Properties format, one setting per line.
                settings.load(new StringReader(new String(reply.getData(), 0, reply.getLength(), "UTF-8")));
                // Replies are not deduplicated: a projector that answers twice reaches the
                // listeners twice.
                final ProjectorInfo info = new ProjectorInfo(reply.getAddress(), settings);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (SearchReultListener listener : listeners) {
                            // Runs on the main looper, so listeners may update views directly but
                            // must not block.
                            listener.falconSearchDidFindProjector(Falcon.this, info);
                        }
                    }
                });
            }
        } catch (IOException e) {
            // the time is up, or stop() closed the socket
        } finally {
            // Closed here as well, so the socket is released whichever way the loop ends; closing
            // it a second time has no effect.
            s.close();
        }
    }

    /**
     * One projector as it answered the search. Two infos are equal in order when they come from
     * the same address, so that repeated answers fold into one entry of a sorted set.
     */
    public static class ProjectorInfo implements Parcelable, Comparable<ProjectorInfo> {
        /**
         * Shared by all ProjectorInfo instances, so key sends to different projectors are also run
         * one at a time.
         */
        private static final Executor KEY_SENDER = Executors.newSingleThreadExecutor();
        private final InetAddress address;
        private final Properties settings;

        public ProjectorInfo(InetAddress address, Properties settings) {
            this.address = address;
            this.settings = settings;
        }

        public String getName() {
            return settings.getProperty("name");
        }

        public String getModel() {
            return settings.getProperty("model");
        }

        public InetAddress getAddress() {
            return address;
        }

        public String getOsVerion() {
            return settings.getProperty("version");
        }

        private int getInt(String key) {
            try {
                // A missing key defaults to "0", spaces are trimmed, and a non-number gives 0: "
                // 8080 " gives 8080, "abc" gives 0.
                return Integer.parseInt(settings.getProperty(key, "0").trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        public int getWifiDisplayPortNumber() {
            return getInt("display_port");
        }

        public int getRemoteControlPortNumber() {
            return getInt("remote_port");
        }

        public int getDiscoveryVersion() {
            return getInt("discovery_version");
        }

        public String getVendor() {
            return settings.getProperty("vendor");
        }

        public String getPasscode() {
            return settings.getProperty("passcode");
        }

        public boolean hasNoPasscode() {
            String passcode = getPasscode();
            // An empty passcode counts the same as none.
            return passcode == null || passcode.length() == 0;
        }

        private boolean supports(String feature) {
            // "features" is a comma list with optional spaces: "pix, doc ,web" splits to [pix,
            // doc, web]. Matching is exact and case-sensitive, and a missing key gives [""], which
            // matches none of the names used here.
            return Arrays.asList(settings.getProperty("features", "").split("\\s*,\\s*")).contains(feature);
        }

        public boolean supportsPixViewer() {
            return supports("pix");
        }

        public boolean supportsStreamingDoc() {
            return supports("doc");
        }

        public boolean supportsWebViewer() {
            return supports("web");
        }

        public boolean supportsDropbox() {
            return supports("dropbox");
        }

        public boolean supportsLiveCam() {
            return supports("livecam");
        }

        public boolean supportsMediaStreaming() {
            return supports("media");
        }

        public boolean supportsSplitScreen() {
            return supports("split");
        }

        public boolean supportsHttpStreaming() {
            return supports("http");
        }

        public boolean supportsAudioMediaStreaming() {
            return supports("audio");
        }

        /**
         * Sends a remote control key to the projector's remote port, off the calling thread; keys
         * go out one after another, in the order they are pressed.
         */
        public void sendKey(final int keyCode) {
            KEY_SENDER.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        Socket socket = new Socket();
                        try {
                            // Connect timeout of 3000 ms; on any failure the error is logged and
                            // the key is dropped.
                            socket.connect(new InetSocketAddress(address, getRemoteControlPortNumber()), 3000);
                            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                            // Each message is one command byte, Protocol.KEY, followed by the key
                            // code as a 4-byte big-endian int, over a fresh connection per key.
                            out.writeByte(Protocol.KEY);
                            out.writeInt(keyCode);
                            out.flush();
                        } finally {
                            // Closed in finally, so the connection is released even when the write
                            // fails.
                            socket.close();
                        }
                    } catch (IOException e) {
                        Log.e(TAG, "sendKey " + keyCode + ": " + e);
                    }
                }
            });
        }

        @Override
        public int compareTo(ProjectorInfo another) {
            return address.getHostAddress().compareTo(another.address.getHostAddress());
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Parcel layout: the raw address bytes, the entry count, then a key and value string
            // per entry; createFromParcel reads them in the same order.
            dest.writeByteArray(address.getAddress());
            dest.writeInt(settings.size());
            for (String key : settings.stringPropertyNames()) {
                dest.writeString(key);
                dest.writeString(settings.getProperty(key));
            }
        }

        public static final Parcelable.Creator<ProjectorInfo> CREATOR = new Parcelable.Creator<ProjectorInfo>() {
            @Override
            public ProjectorInfo createFromParcel(Parcel in) {
                try {
                    // getByAddress accepts only 4- or 16-byte arrays; its checked
                    // UnknownHostException is rethrown unchecked because createFromParcel cannot
                    // declare it.
                    InetAddress address = InetAddress.getByAddress(in.createByteArray());
                    Properties settings = new Properties();
                    // The loop runs as many times as the count written to the parcel, reading the
                    // key before the value each time.
                    for (int i = in.readInt(); i > 0; i--) {
                        settings.setProperty(in.readString(), in.readString());
                    }
                    return new ProjectorInfo(address, settings);
                } catch (UnknownHostException e) {
                    throw new IllegalArgumentException(e);
                }
            }

            @Override
            public ProjectorInfo[] newArray(int size) {
                return new ProjectorInfo[size];
            }
        };
    }
}
