/*
 * Draws this layout's children into a pooled off-screen bitmap while capturing, shows that bitmap
 * on screen and hands it to a Client to be JPEG-encoded and sent asynchronously. The pool
 * availableBitmaps is shared with the client's thread. The client claims a buffer through
 * onProcessBitmapBegin and gives it back through onProcessBitmapEnd, and every pool access is
 * synchronized on the set. start turns capturing on and creates a client from the address given to
 * setServerAddr unless one was attached. pause keeps the client and buffers, while stop releases
 * both. Each captured frame reschedules a periodic invalidate when the period is above zero.
 */
package com.teltetix.ezdisplay.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.teltetix.pigeon.Client;
import com.teltetix.pigeon.Pigeon;
import com.teltetix.utils.Log;

import java.util.HashSet;
import java.util.Iterator;

public class CaptureView extends FrameLayout implements Client.BitmapManager {
    private static final String TAG = "CaptureView";
    private String serverAddress;
    private String serverVersion;
    private int serverPort;
    private boolean isCapturing;
    private Client pigeon;
    /**
     * True only for a client given to attachPigeonClient; cleanUpPigeon releases only clients this
     * view created itself, so an attached one is left alone.
     */
    private boolean pigeonIsAttached;
    /**
     * Most recent buffer drawn and sent; getDrawingCache returns it as is while capturing.
     */
    private Bitmap lastBitmap;
    /**
     * Buffers free for drawing. A buffer the client is encoding has been removed from this set and
     * is added back when encoding ends.
     */
    private HashSet<Bitmap> availableBitmaps = new HashSet<Bitmap>(2);
    private static final int MAX_BUFFER_COUNT = 2;
    private PeriodicalUpdate periodicalUpdate = new PeriodicalUpdate();
    /**
     * Live buffers made by prepareBitmap, kept at or below MAX_BUFFER_COUNT; it drops when a
     * mismatched buffer is recycled and is reset by recycleBuffers.
     */
    private int buffercount;
    /**
     * Delay in milliseconds between forced redraws; zero or less schedules none.
     */
    private int period;

    private static final int JPEG_QUALITY=90;

    public CaptureView(Context context) {
        super(context);
    }

    public CaptureView(Context context, AttributeSet attr) {
        super(context, attr);
    }

    public CaptureView(Context context, AttributeSet attr, int style) {
        super(context, attr, style);
    }

    /**
     * Always stores the values for the next start. While capturing, a new client is made only if
     * the host or port differs from the current client's; a version change alone keeps the old
     * client.
     */
    public void setServerAddr(String version, String server, int port) {
        serverAddress = server;
        serverPort = port;
        serverVersion = version;
        if (isCapturing)
            if (pigeon == null || !server.equals(pigeon.getServerAddress()) || port != pigeon.getPortNumber())
                createPigeonClient();
    }

    /**
     * Passing the current client again does nothing; otherwise a self-created client is released
     * before the new one is hooked up to this pool.
     */
    public void attachPigeonClient(Client client) {
        if (client != pigeon) {
            cleanUpPigeon();
            pigeon = client;
            if (pigeon != null) {
                pigeonIsAttached = true;
                pigeon.setBitmapManager(this);
            }
        }
    }

    /**
     * Any self-created client is released first; with no address stored, no new client is made.
     */
    private void createPigeonClient() {
        cleanUpPigeon();
        if (serverAddress != null) {
            pigeon = Pigeon.createPigeonClient(serverVersion, serverAddress, serverPort);
            pigeon.setBitmapManager(this);
            pigeonIsAttached = false;
        }
    }

    private void createPigeonClientIfNeeded() {
        if (pigeon == null) {
            createPigeonClient();
        }
    }

    public boolean isCapturing() {
        return isCapturing;
    }

    public void start() {
        start(0);
    }

    /**
     * Does nothing until an address or an attached client exists. The period is checked even when
     * already capturing, so start(500) followed by start(1000) reschedules the redraw at 1000 ms
     * without restarting capture.
     */
    public void start(int period) {
        if (serverAddress != null || pigeon != null) {
            if (!isCapturing) {
                isCapturing = true;
                createPigeonClientIfNeeded();

                // invalidate may only be called on the UI thread; postInvalidate queues the redraw
                // from any other thread.
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    invalidate();
                } else
                    postInvalidate();

                // While capturing, drawing uses a software layer with no drawing cache; pause and
                // stop restore a hardware layer and caching.
                setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                setWillNotCacheDrawing(true);
            }
            if (this.period != period) {
                this.period = period;
                resetPeriodicalUpdate();
            }
        }
    }

    /**
     * Keeps the client and buffers, so a later start reuses them instead of creating a client.
     */
    public void pause() {
        if (isCapturing) {
            isCapturing = false;
            cancelLastPeriodicalUpdate();
            setLayerType(View.LAYER_TYPE_HARDWARE, null);
            setWillNotCacheDrawing(false);
        }
    }

    /**
     * Releases a self-created client and every buffer, so a later start begins from an empty pool.
     */
    public void stop() {
        if (isCapturing) {
            isCapturing = false;
            cleanUpPigeon();
            recycleBuffers();
            cancelLastPeriodicalUpdate();
            setLayerType(View.LAYER_TYPE_HARDWARE, null);
            setWillNotCacheDrawing(false);
        }
    }

    /**
     * Children are drawn once into the buffer, and the buffer is then copied to the screen, so the
     * shown frame and the sent frame are the same pixels. With no buffer available (limit reached
     * or out of memory), children draw straight to the screen and nothing is sent.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (!isCapturing || pigeon == null) {
            super.dispatchDraw(canvas);
        } else {
            Bitmap buffer = prepareBitmap();
            if (buffer != null) {
                Canvas imageCanvas = new Canvas(buffer);
                super.dispatchDraw(imageCanvas);
                canvas.drawBitmap(buffer, 0, 0, null);

                // The buffer must be back in the pool before sending, because onProcessBitmapBegin
                // reports false for a buffer it cannot find there.
                synchronized (availableBitmaps) {
                    availableBitmaps.add(buffer);
                }
                pigeon.sendImageToServerAsync(buffer, Bitmap.CompressFormat.JPEG, JPEG_QUALITY);
                lastBitmap = buffer;
            } else {
                super.dispatchDraw(canvas);
            }
            Log.d(TAG, "dispatchDraw");
            // Restarting the timer after each frame puts the next forced redraw one period after
            // the latest frame.
            resetPeriodicalUpdate();
        }
    }

    /**
     * Removing the buffer stops prepareBitmap from handing it out for drawing while it is being
     * encoded. Returns false if the buffer is not in the pool, for example after recycleBuffers
     * cleared it.
     */
    @Override
    public boolean onProcessBitmapBegin(Client client, Bitmap bitmap) {
        boolean found = false;
        synchronized (availableBitmaps) {
            if (availableBitmaps.contains(bitmap)) {
                found = true;
                availableBitmaps.remove(bitmap);
            }
        }
        return found;
    }

    /**
     * Adds the buffer back unconditionally; the set ignores a buffer that is already present.
     */
    @Override
    public void onProcessBitmapEnd(Client client, Bitmap bitmap) {
        synchronized (availableBitmaps) {
            availableBitmaps.add(bitmap);
        }
    }

    /**
     * Follows the same capture path as dispatchDraw but draws nothing to the screen, so a
     * drawing-cache build also sends a frame.
     */
    @Override
    /*android.view.View*/
    public void buildDrawingCache(boolean autoScale) {
        if (!isCapturing || pigeon==null) {
            super.buildDrawingCache(autoScale);
        } else {
            Bitmap buffer = prepareBitmap();
            if (buffer != null) {
                Canvas imageCanvas = new Canvas(buffer);
                super.dispatchDraw(imageCanvas);

                synchronized (availableBitmaps) {
                    availableBitmaps.add(buffer);
                }
                pigeon.sendImageToServerAsync(buffer, Bitmap.CompressFormat.JPEG, JPEG_QUALITY);
                lastBitmap = buffer;
            } else {
                super.buildDrawingCache(autoScale);
            }
            Log.d(TAG, "buildDrawingCache");
            resetPeriodicalUpdate();
        }
    }

    /**
     * While capturing, returns the last sent buffer itself rather than a copy. Otherwise it
     * enables the cache just long enough to copy it, so the result outlives the cache, and then
     * restores the caller's setting.
     */
    @Override
    public Bitmap getDrawingCache(boolean autoScale)/*android.view.View*/ {
        if (isCapturing) {
            return lastBitmap;
        } else {
            boolean oldValue = isDrawingCacheEnabled();
            setDrawingCacheEnabled(true);

            Bitmap retBitmap = super.getDrawingCache(autoScale);
            if (retBitmap != null)
                retBitmap = Bitmap.createBitmap(retBitmap);
            setDrawingCacheEnabled(oldValue);
            return retBitmap;
        }
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        return super.drawChild(canvas, child, drawingTime);
    }

    /**
     * Takes any free buffer. One that is recycled or not sized to the view is dropped, and a new
     * ARGB_8888 buffer is made while fewer than MAX_BUFFER_COUNT exist. For example, after a
     * resize from 800x600 to 1024x768 with two buffers, the taken buffer is recycled (count 1) and
     * a new one is created (count 2). Returns null when the pool is empty and the count is at the
     * limit.
     */
    private final Bitmap prepareBitmap() {
        Bitmap retVal = null;

        synchronized (availableBitmaps) {
            if (!availableBitmaps.isEmpty()) {
                retVal = availableBitmaps.iterator().next();
                availableBitmaps.remove(retVal);
            }
        }

        if (retVal == null || retVal.isRecycled() || retVal.getWidth() != getWidth() || retVal.getHeight() != getHeight()) {
            if (retVal != null && !retVal.isRecycled()) {
                retVal.recycle();
                buffercount--;
            }
            // Stays null when no new buffer can be made.
            retVal = null;

            if (buffercount < MAX_BUFFER_COUNT) {
                try {
                    retVal = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
                    buffercount++;
                    Log.d(TAG, "buffercount" + buffercount);
                } catch (OutOfMemoryError ome) {
                    ome.printStackTrace();
                }
            } else {
                Log.e(TAG, "buffercount exceed max buffer count allowed:" + MAX_BUFFER_COUNT);
            }
        }

        // Clearing to the cache background color keeps the previous frame from showing through
        // transparent areas.
        if (retVal != null)
            retVal.eraseColor(getDrawingCacheBackgroundColor());

        return retVal;
    }

    private void recycleBuffers() {
        // The pool is shared with the client thread. A buffer that the client has claimed is still
        // being encoded, so it is left to the collector.
        synchronized (availableBitmaps) {
        // A lastBitmap missing from the pool is held by the client, so it is not recycled below.
        boolean claimed = lastBitmap != null && !availableBitmaps.contains(lastBitmap);
        for (Iterator<Bitmap> itr = availableBitmaps.iterator(); itr.hasNext(); )
            itr.next().recycle();
        availableBitmaps.clear();
        buffercount = 0;
        if (lastBitmap != null) {
            if (!lastBitmap.isRecycled() && !claimed)
                lastBitmap.recycle();
            lastBitmap = null;
        }
        }
    }

    public void cleanUp() {
        cleanUpPigeon();
        recycleBuffers();
        destroyDrawingCache();
    }

    /**
     * A client given to attachPigeonClient stays referenced and is not released; only clients
     * created here are released and cleared.
     */
    private void cleanUpPigeon() {
        if (pigeon != null) {
            if (!pigeonIsAttached) {
                Pigeon.releasePigeonClient(pigeon);
                pigeon = null;
            }
        }
    }

    /**
     * Cancelling first leaves at most one pending update, however often frames are drawn.
     */
    private void resetPeriodicalUpdate()
    {
        cancelLastPeriodicalUpdate();

        if(isCapturing && period>0) {
            Log.d(TAG, ": schedule PeriodicalUpdate");
            postDelayed(periodicalUpdate, period);
        }
    }

    private void cancelLastPeriodicalUpdate()
    {
        // There is no handler while the view is detached, and then nothing is removed.
        if(getHandler()!=null) {
            Log.d(TAG, ": cancelLastPeriodicalUpdate");
            getHandler().removeCallbacks(periodicalUpdate);
        }
    }

    /**
     * Its invalidate leads to a capture draw that reschedules the next update. Rescheduling here
     * as well keeps the cycle going even if no draw follows.
     */
    private class PeriodicalUpdate implements Runnable {
        @Override
        public void run() {
            Log.d(TAG, "PeriodicalUpdate invalidate");
            invalidate();
            resetPeriodicalUpdate();
        }
    }
}
