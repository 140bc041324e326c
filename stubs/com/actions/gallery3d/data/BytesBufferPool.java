package com.actions.gallery3d.data;

import java.util.ArrayList;

/** STAND-IN (see DataManager): byte buffers kept for reuse when reading cached images. */
public class BytesBufferPool {
    private static final int POOL_SIZE = 4;
    private static final int BUFFER_SIZE = 200 * 1024;
    private final ArrayList<BytesBuffer> pool = new ArrayList<BytesBuffer>();

    public static class BytesBuffer {
        public byte[] data;
        public int offset;
        public int length;

        BytesBuffer(int capacity) {
            data = new byte[capacity];
        }
    }

    public synchronized BytesBuffer get() {
        return pool.isEmpty() ? new BytesBuffer(BUFFER_SIZE) : pool.remove(pool.size() - 1);
    }

    public synchronized void recycle(BytesBuffer buffer) {
        // Takes back buffers of any size; the library's pool drops those not of its buffer size.
        if (pool.size() < POOL_SIZE) {
            buffer.offset = 0;
            buffer.length = 0;
            pool.add(buffer);
        }
    }

    public synchronized void clear() {
        pool.clear();
    }
}
