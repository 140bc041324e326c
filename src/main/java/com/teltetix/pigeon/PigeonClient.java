/*
 * Implements the projector connection. Every outgoing message is a Writing run on a single writer
 * thread, which opens the socket on first use, flushes after each message, and drops the socket
 * when a write fails so that the next message reconnects. Each socket gets its own reader thread,
 * which parses incoming messages and hands answers to requestStreaming and askMedia through
 * blocking queues. The reader also turns notifications and media events into listener calls posted
 * to the main looper. Synchronous calls wait on a Future or a queue with timeouts, and
 * asynchronous ones report failures to the exception listeners. close, called by Pigeon on the
 * last release, stops both threads and every media source.
 */
package com.teltetix.pigeon;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.os.Handler;
import android.os.Looper;

import com.teltetix.utils.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The connection to one projector (see Protocol). One writer thread does all sending, in call
 * order, and connects on first use or again after a failure; one reader thread per connection
 * takes the projector's answers and notifications. Listeners are called on the main looper.
 */
class PigeonClient implements Client, MediaStreaming, MultiRegionsDisplay {
    private static final String TAG = "PigeonClient";
    /**
     * Bounds the TCP connect in connection(). A connect that fails or times out is an IOException,
     * like a failed write.
     */
    private static final int CONNECT_TIMEOUT_MS = 3000;
    /**
     * Bounds each wait for an answer. requestStreaming waits up to this long twice, first for the
     * send and then for the reply.
     */
    private static final int ANSWER_TIMEOUT_MS = 5000;

    /** Guarded by Pigeon. */
    int references;

    private final String address;
    private final int port;
    /**
     * Every listener call is posted through this handler.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single thread means messages reach the socket in submission order, and out is never
     * written by two threads at once. Daemon, so it does not hold up process exit.
     */
    private final ExecutorService writer = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "Pigeon-writer");
            thread.setDaemon(true);
            return thread;
        }
    });

    /**
     * socket and out change only inside synchronized methods. They are null between a failure and
     * the next connect.
     */
    private Socket socket;
    private DataOutputStream out;
    /**
     * Set once, by close. connection() and post check it, and the reader uses it to stay silent
     * about the socket close that close() causes.
     */
    private volatile boolean closed;

    /**
     * The reader fills this with {result code, regions, position}. It is cleared before each
     * request so that a late answer to an earlier request is not taken.
     */
    private final BlockingQueue<int[]> answers = new LinkedBlockingQueue<int[]>();
    private final BlockingQueue<Integer> mediaAnswers = new LinkedBlockingQueue<Integer>();
    /**
     * The JPEG bytes of the most recent frame from any send path. They are stored before sending,
     * so resendLastImage can repeat them even when that send failed.
     */
    private volatile byte[] lastImage;
    /**
     * Holds at most one frame waiting for the writer; see sendImageToServerAsync.
     */
    private final AtomicReference<Frame> pendingFrame = new AtomicReference<Frame>();
    private volatile BitmapManager bitmapManager;

    private final List<OnNotificationListener> notificationListeners = new CopyOnWriteArrayList<OnNotificationListener>();
    private final List<OnExceptionListener> exceptionListeners = new CopyOnWriteArrayList<OnExceptionListener>();
    private volatile OnNotificationListener notificationListener;
    private volatile OnExceptionListener exceptionListener;

    /**
     * The last granted or announced layout. Both stay 0 until one is known; see setLayout.
     */
    private volatile int numberOfRegions;
    private volatile int position;

    private volatile PlayerState playerState = PlayerState.STOPPED;
    /**
     * Holds each session by id until a stopped or failed event, or close, ends it. It is
     * concurrent because the caller, writer and reader threads all touch it.
     */
    private final Map<Integer, DataSource> mediaSessions = new ConcurrentHashMap<Integer, DataSource>();
    /**
     * Changed only under this object's lock in startMediaStreaming, so ids are unique and start at
     * 1.
     */
    private int lastMediaId;
    /**
     * The session that playerState belongs to; events from older sessions do not change
     * playerState.
     */
    private volatile int currentMediaId;

    PigeonClient(String address, int port) {
        this.address = address;
        this.port = port;
    }

    /**
     * The bytes of one message. They are written on the writer thread to the current stream, which
     * is then flushed.
     */
    private interface Writing {
        void write(DataOutputStream out) throws IOException;
    }

    /**
     * Captures the arguments of one asynchronous send until the writer takes it.
     */
    private static class Frame {
        final Bitmap bitmap;
        final Bitmap.CompressFormat format;
        final int quality;

        Frame(Bitmap bitmap, Bitmap.CompressFormat format, int quality) {
            this.bitmap = bitmap;
            this.format = format;
            this.quality = quality;
        }
    }

    // ---- connection

    private synchronized DataOutputStream connection() throws IOException {
        // Runs only on the writer thread, through submit and writeOrReport, and is synchronized
        // with dropConnection. After close it refuses, so nothing reconnects.
        if (closed) {
            throw new IOException("client released");
        }
        // Connects lazily: the first message, or the first one after a drop, opens a new socket.
        if (socket == null) {
            final Socket s = new Socket();
            s.connect(new InetSocketAddress(address, port), CONNECT_TIMEOUT_MS);
            // Turns off Nagle's algorithm so that short commands go out without waiting for more
            // data.
            s.setTcpNoDelay(true);
            socket = s;
            out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
            // The reader is tied to this socket s, not to the field, so when it fails it drops
            // only its own socket and cannot clear a newer one.
            Thread reader = new Thread(new Runnable() {
                @Override
                public void run() {
                    read(s);
                }
            }, "Pigeon-reader");
            reader.setDaemon(true);
            reader.start();
        }
        return out;
    }

    private synchronized boolean dropConnection(Socket s) {
        // True only when s is still the current socket. The socket is closed either way, which
        // also ends its reader's blocking read. For example, a failed write drops the socket and
        // reports the error; the reader then fails on the closed socket, gets false here and
        // reports nothing, so one failure gives one report.
        boolean current = s != null && s == socket;
        if (current) {
            socket = null;
            out = null;
        }
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
                // already closed
            }
        }
        return current;
    }

    private synchronized Socket currentSocket() {
        return socket;
    }

    /** Runs the writing on the writer thread; a failure drops the connection and is rethrown. */
    private Future<Void> submit(final Writing writing) {
        // The Callable's IOException reaches the caller wrapped in an ExecutionException, which
        // await unwraps.
        return writer.submit(new Callable<Void>() {
            @Override
            public Void call() throws IOException {
                try {
                    DataOutputStream o = connection();
                    writing.write(o);
                    o.flush();
                } catch (IOException e) {
                    // Drops whatever socket is current, so the next message reconnects.
                    dropConnection(currentSocket());
                    throw e;
                }
                return null;
            }
        });
    }

    /** Like submit, but nobody waits: a failure goes to the exception listeners. */
    private void post(final Writing writing) {
        // After close, messages are silently discarded rather than handed to the stopped executor.
        if (closed) {
            return;
        }
        writer.execute(new Runnable() {
            @Override
            public void run() {
                writeOrReport(writing);
            }
        });
    }

    /** On the writer thread. */
    private void writeOrReport(Writing writing) {
        try {
            DataOutputStream o = connection();
            writing.write(o);
            o.flush();
        } catch (IOException e) {
            dropConnection(currentSocket());
            reportException(e);
        }
    }

    private void await(Future<Void> future) throws IOException {
        try {
            future.get();
        } catch (ExecutionException e) {
            // A cause that is not an IOException, such as a runtime error in a Writing, is wrapped
            // so that callers see only IOException.
            throw e.getCause() instanceof IOException ? (IOException) e.getCause() : new IOException(e.getCause());
        } catch (InterruptedException e) {
            // Restores the interrupt flag before failing.
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
    }

    private void checkAddress() {
        // Unchecked, so send calls on an inert client throw even though they declare only
        // IOException.
        if (address == null) {
            throw new IllegalArgumentException("no projector address");
        }
    }

    void close() {
        // Set first, so the reader whose socket is about to be closed sees it and does not report
        // the close as an error.
        closed = true;
        dropConnection(currentSocket());
        // Interrupts the writer and discards queued messages. The sources closed next include any
        // running file server.
        writer.shutdownNow();
        for (DataSource dataSource : mediaSessions.values()) {
            dataSource.close();
        }
        mediaSessions.clear();
    }

    private void read(Socket s) {
        try {
            // Every message starts with one type byte, followed by that type's fixed fields as
            // big-endian ints.
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            while (true) {
                int type = in.read();
                switch (type) {
                // read() gives -1 at end of stream, when the projector has closed its side.
                case -1:
                    throw new EOFException("the projector closed the connection");
                case Protocol.ANSWER:
                    // Three ints: the result code, then the granted regions and position.
                    answers.offer(new int[] { in.readInt(), in.readInt(), in.readInt() });
                    break;
                case Protocol.MEDIA_ANSWER:
                    mediaAnswers.offer(in.readInt());
                    break;
                case Protocol.START:
                    final int startRegions = in.readInt();
                    final int startPosition = in.readInt();
                    // The layout is stored on this thread before the notification is posted, so a
                    // listener that calls getNumberOfRegions sees the new value.
                    setLayout(startRegions, startPosition);
                    notifyListeners(new Notification() {
                        @Override
                        public void send(OnNotificationListener l) {
                            l.onRemoteRequestToStart(PigeonClient.this, startRegions, startPosition);
                        }
                    });
                    break;
                case Protocol.STOP:
                    notifyListeners(new Notification() {
                        @Override
                        public void send(OnNotificationListener l) {
                            l.onRemoteRequestToStop(PigeonClient.this);
                        }
                    });
                    break;
                case Protocol.CHANGE_POSITION:
                    final int regions = in.readInt();
                    final int newPosition = in.readInt();
                    setLayout(regions, newPosition);
                    notifyListeners(new Notification() {
                        @Override
                        public void send(OnNotificationListener l) {
                            l.onRemoteRequestToChangePostion(PigeonClient.this, regions, newPosition);
                        }
                    });
                    break;
                case Protocol.DISCONNECT:
                    notifyListeners(new Notification() {
                        @Override
                        public void send(OnNotificationListener l) {
                            l.onRemoteRequestToDisconnect(PigeonClient.this);
                        }
                    });
                    break;
                case Protocol.MEDIA_EVENT:
                    onMediaEvent(in.readInt(), in.readInt(), in.readInt());
                    break;
                // An unknown type leaves the remaining bytes unframed, so the connection is given
                // up.
                default:
                    throw new IOException("unknown message " + type);
                }
            }
        } catch (IOException e) {
            // Reports only when this was still the current socket and the client is open. A socket
            // already dropped by a write failure or by close stays silent.
            if (dropConnection(s) && !closed) {
                reportException(e);
            }
        }
    }

    private void setLayout(int regions, int position) {
        // Zero regions means no layout, as in a (0, 0) request, so the last known values are kept.
        if (regions != 0) {
            this.numberOfRegions = regions;
            this.position = position;
        }
    }

    // ---- listeners

    private interface Notification {
        void send(OnNotificationListener listener);
    }

    /**
     * Runs on the main looper, the primary listener first and then the added ones.
     * CopyOnWriteArrayList iterates over a snapshot, so a listener may remove itself during the
     * call.
     */
    private void notifyListeners(final Notification notification) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                OnNotificationListener primary = notificationListener;
                if (primary != null) {
                    notification.send(primary);
                }
                for (OnNotificationListener listener : notificationListeners) {
                    notification.send(listener);
                }
            }
        });
    }

    private void reportException(final Exception e) {
        // Logged on the calling thread, then delivered on the main looper in the same order as
        // notifications.
        Log.e(TAG, address + ":" + port + ": " + e);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                OnExceptionListener primary = exceptionListener;
                if (primary != null) {
                    primary.onException(PigeonClient.this, e);
                }
                for (OnExceptionListener listener : exceptionListeners) {
                    listener.onException(PigeonClient.this, e);
                }
            }
        });
    }

    @Override
    public void addOnNotificationListener(OnNotificationListener listener) {
        // Ignores null and listeners already added, so each listener hears an event once.
        if (listener != null && !notificationListeners.contains(listener)) {
            notificationListeners.add(listener);
        }
    }

    @Override
    public void removeOnNotificationListener(OnNotificationListener listener) {
        notificationListeners.remove(listener);
    }

    @Override
    public void addOnExceptionListener(OnExceptionListener listener) {
        if (listener != null && !exceptionListeners.contains(listener)) {
            exceptionListeners.add(listener);
        }
    }

    @Override
    public void removeOnExceptionListener(OnExceptionListener listener) {
        exceptionListeners.remove(listener);
    }

    @Override
    public void setOnExceptionListener(OnExceptionListener listener) {
        exceptionListener = listener;
    }

    @Override
    public void setOnNotificationListener(OnNotificationListener listener) {
        notificationListener = listener;
    }

    // ---- Client

    @Override
    public RequestResult requestStreaming(final int numberOfRegions, final int position) {
        // An inert client answers ERROR at once, without opening a socket.
        if (address == null) {
            return RequestResult.ERROR;
        }
        // Clears answers left over from an earlier request that timed out; otherwise one would be
        // taken as this request's answer.
        answers.clear();
        try {
            // Waits for the send itself. A write failure or a timeout lands in the generic catch
            // below and gives ERROR.
            submit(new Writing() {
                @Override
                public void write(DataOutputStream o) throws IOException {
                    o.writeByte(Protocol.REQUEST);
                    o.writeInt(numberOfRegions);
                    o.writeInt(position);
                }
            }).get(ANSWER_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            int[] answer = answers.poll(ANSWER_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            if (answer == null) {
                return RequestResult.ERROR;
            }
            // The code is taken by ordinal: 0 is ALLOW, 1 DENY, 2 BUSY and 3 ERROR. A code out of
            // range throws and also becomes ERROR.
            RequestResult result = RequestResult.values()[answer[0]];
            if (result == RequestResult.ALLOW) {
                // Only a granted request changes the stored layout; for example, ALLOW with 2 and
                // 1 records 2 regions at position 1.
                setLayout(answer[1], answer[2]);
            }
            return result;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            Log.e(TAG, "requestStreaming: " + e);
        }
        return RequestResult.ERROR;
    }

    /**
     * Frames a JPEG as the image type byte, its length as an int, then the bytes. Every send path
     * uses it.
     */
    private Writing image(final byte[] jpeg) {
        return new Writing() {
            @Override
            public void write(DataOutputStream o) throws IOException {
                o.writeByte(Protocol.IMAGE);
                o.writeInt(jpeg.length);
                o.write(jpeg);
            }
        };
    }

    @Override
    public void sendJpegStreamToServer(InputStream jpeg) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[8192];
            int n;
            // The whole stream is buffered so that its length can be written before the bytes.
            while ((n = jpeg.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
        } finally {
            // Closed even when reading fails.
            jpeg.close();
        }
        byte[] data = bytes.toByteArray();
        // Checks for the JPEG start-of-image marker 0xFF 0xD8. An empty stream, or data with any
        // other first two bytes, fails here.
        if (data.length < 2 || (data[0] & 0xff) != 0xff || (data[1] & 0xff) != 0xd8) {
            throw new IllegalArgumentException("not a JPEG stream");
        }
        // The address is checked only after the stream is consumed, so an inert client still reads
        // and closes it.
        checkAddress();
        lastImage = data;
        // Queued without waiting, so a send failure goes to the exception listeners, not to this
        // caller.
        post(image(data));
    }

    @Override
    public void sendImageToServer(YuvImage image, int quality) throws IOException {
        checkAddress();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Encodes the whole frame; quality is the JPEG quality, from 0 to 100.
        if (!image.compressToJpeg(new Rect(0, 0, image.getWidth(), image.getHeight()), quality, bytes)) {
            throw new IOException("cannot encode the frame");
        }
        byte[] data = bytes.toByteArray();
        lastImage = data;
        // Blocks until the writer has sent the frame, so a network failure is thrown to this
        // caller.
        await(submit(image(data)));
    }

    @Override
    public void sendImageToServerAsync(Bitmap bitmap, Bitmap.CompressFormat format, int quality) {
        // Ignored without an address or after close.
        if (address == null || closed) {
            return;
        }
        // Only the newest frame waits; a frame that was not sent yet is replaced.
        if (pendingFrame.getAndSet(new Frame(bitmap, format, quality)) != null) {
            // A task is already queued and will take this newer frame, so no second task is
            // needed. For example, if frames A, B and C arrive before the writer runs, A queues
            // the task, B and C replace it, and only C is sent. The replaced bitmaps never see
            // Begin or End.
            return;
        }
        writer.execute(new Runnable() {
            @Override
            public void run() {
                // Empties the slot, so the next call after this point queues a new task.
                Frame frame = pendingFrame.getAndSet(null);
                BitmapManager manager = bitmapManager;
                // A manager that refuses the bitmap causes the frame to be skipped. Without a
                // manager, the bitmap is used unclaimed.
                if (frame == null || (manager != null && !manager.onProcessBitmapBegin(PigeonClient.this, frame.bitmap))) {
                    return;
                }
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    // A recycled bitmap is skipped, but the finally still calls End, so every
                    // accepted Begin is paired with an End.
                    if (frame.bitmap.isRecycled()) {
                        return;
                    }
                    frame.bitmap.compress(frame.format, frame.quality, bytes);
                } finally {
                    if (manager != null) {
                        manager.onProcessBitmapEnd(PigeonClient.this, frame.bitmap);
                    }
                }
                byte[] data = bytes.toByteArray();
                // Compression and sending happen in the same writer task, so frames keep their
                // order relative to other messages.
                lastImage = data;
                writeOrReport(image(data));
            }
        });
    }

    @Override
    public void resendLastImage() throws IOException {
        checkAddress();
        // Read once into a local, since other threads may replace lastImage. Nothing is sent
        // before the first frame.
        byte[] data = lastImage;
        if (data != null) {
            // Queued without waiting; failures go to the exception listeners.
            post(image(data));
        }
    }

    @Override
    public void setBitmapManager(BitmapManager manager) {
        bitmapManager = manager;
    }

    @Override
    public String getServerAddress() {
        return address;
    }

    @Override
    public int getPortNumber() {
        return port;
    }

    // ---- MultiRegionsDisplay

    @Override
    public int getNumberOfRegions() {
        return numberOfRegions;
    }

    @Override
    public int getPosition() {
        return position;
    }

    // ---- MediaStreaming

    private void onMediaEvent(final int id, final int event, final int value) {
        // Runs on the reader thread, or on the writer thread when a source fails to open. An id
        // with no session, such as one already stopped, is ignored.
        final DataSource dataSource = mediaSessions.get(id);
        if (dataSource == null) {
            return;
        }
        // Stopped and failed events end the session: it is removed and its source closed. The
        // player state changes only when it was the current session, so a late stop from an older
        // session leaves a newer one PLAYING.
        if (event == Protocol.EVENT_STOPPED || event == Protocol.EVENT_FAILED) {
            mediaSessions.remove(id);
            dataSource.close();
            if (id == currentMediaId) {
                playerState = PlayerState.STOPPED;
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The listener is read when the event is delivered on the main thread, so a
                // listener set just after the event still hears it. Other event codes are dropped.
                MediaStreamingStateListener listener = dataSource.getMediaStreamingStateListener();
                if (listener == null) {
                    return;
                }
                switch (event) {
                case Protocol.EVENT_STARTED:
                    listener.mediaStreamingDidStart(dataSource);
                    break;
                case Protocol.EVENT_DURATION:
                    listener.medisStreamingDurationIsReady(dataSource, value);
                    break;
                case Protocol.EVENT_TIME:
                    listener.medisStreamingTimeDidChange(dataSource, value);
                    break;
                case Protocol.EVENT_STOPPED:
                    listener.mediaStreamingDidStop(dataSource);
                    break;
                case Protocol.EVENT_FAILED:
                    listener.medisStreamingFail(dataSource, value);
                    break;
                }
            }
        });
    }

    @Override
    public PlayerState getPlayerState() {
        return playerState;
    }

    @Override
    public int startMediaStreaming(final DataSource dataSource) {
        // Returns -1 without an address. Otherwise it returns 0 once the start is queued, whatever
        // the projector later reports.
        if (address == null) {
            return -1;
        }
        final int id;
        synchronized (this) {
            // Taken under the lock so that two callers never get the same id.
            id = ++lastMediaId;
        }
        mediaSessions.put(id, dataSource);
        currentMediaId = id;
        // Set before the projector confirms; a later failure arrives as a FAILED event.
        playerState = PlayerState.PLAYING;
        post(new Writing() {
            @Override
            public void write(DataOutputStream o) throws IOException {
                String url;
                try {
                    // Runs after connection(), so currentSocket() is the socket being written to.
                    // Its local address is the phone's address on the projector's network, which a
                    // file source binds its server to.
                    url = dataSource.open(currentSocket().getLocalAddress());
                } catch (IOException e) {
                    Log.e(TAG, "media source: " + e);
                    // A source that cannot open ends its session through the normal failed-event
                    // path, and nothing is written.
                    onMediaEvent(id, Protocol.EVENT_FAILED, 2);
                    return;
                }
                o.writeByte(Protocol.MEDIA_START);
                o.writeInt(id);
                // writeUTF prefixes each string with its length. It throws for strings longer than
                // 65535 encoded bytes, which drops the connection and reports the error.
                o.writeUTF(url);
                o.writeUTF(dataSource.getUserAgent());
                o.writeLong(dataSource.getContentLength());
            }
        });
        return 0;
    }

    /**
     * Sends a type byte and int fields without waiting. 0 means queued, not delivered, and -1
     * means there is no address.
     */
    private int command(final int type, final int... fields) {
        if (address == null) {
            return -1;
        }
        post(new Writing() {
            @Override
            public void write(DataOutputStream o) throws IOException {
                o.writeByte(type);
                for (int field : fields) {
                    o.writeInt(field);
                }
            }
        });
        return 0;
    }

    /** Sends the command and waits for the projector's answer; -1 when none comes. */
    private int askMedia(int type) {
        // Drops answers from earlier commands that timed out, so this call waits only for its own
        // answer.
        mediaAnswers.clear();
        if (command(type) != 0) {
            return -1;
        }
        try {
            Integer answer = mediaAnswers.poll(ANSWER_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            // Returns -1 when no answer comes within ANSWER_TIMEOUT_MS; otherwise the projector's
            // code, which is 0 on success.
            return answer == null ? -1 : answer;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return -1;
        }
    }

    @Override
    public int stopMediaStreaming() {
        // Set at once, without waiting for the projector. The session itself ends when its stopped
        // event arrives.
        playerState = PlayerState.STOPPED;
        return command(Protocol.MEDIA_STOP);
    }

    @Override
    public int pauseMediaStreaming() {
        int result = askMedia(Protocol.MEDIA_PAUSE);
        // The state changes only when the projector answers 0.
        if (result == 0) {
            playerState = PlayerState.PAUSED;
        }
        return result;
    }

    @Override
    public int resumeMediaStreaming() {
        int result = askMedia(Protocol.MEDIA_RESUME);
        if (result == 0) {
            playerState = PlayerState.PLAYING;
        }
        return result;
    }

    @Override
    public int seekTo(int seconds) {
        // The target time, in seconds.
        return command(Protocol.MEDIA_SEEK, seconds);
    }

    @Override
    public int increaseVolume() {
        // One step up; decreaseVolume sends -1.
        return command(Protocol.MEDIA_VOLUME, 1);
    }

    @Override
    public int decreaseVolume() {
        return command(Protocol.MEDIA_VOLUME, -1);
    }
}
