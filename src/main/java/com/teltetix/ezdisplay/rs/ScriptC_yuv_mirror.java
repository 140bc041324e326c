/*
 * Callers set the width and height, bind the frame bytes and the allocation of row indices, then
 * call invoke_filter. invoke_filter copies both allocations into arrays, swaps bytes within each
 * listed row, and copies the frame back. An index below imageHeight selects a luma row; a larger
 * index selects a row of the interleaved chroma plane.
 */
package com.teltetix.ezdisplay.rs;

import android.content.res.Resources;
import android.renderscript.Allocation;
import android.renderscript.RenderScript;

/**
 * Mirrors rows of an NV21 frame in place: luma rows byte by byte, chroma rows by whole VU pairs.
 * This build has no RenderScript compiler, so the script runs in Java, with the members of the
 * class that the compiler would generate from yuv_mirror.rs.
 */
public class ScriptC_yuv_mirror {
    private int imageWidth;
    private int imageHeight;
    private Allocation pixels;
    private Allocation rows;

    public ScriptC_yuv_mirror(RenderScript rs, Resources resources, int id) {
    }

    public void set_mImageWidth(int width) {
        imageWidth = width;
    }

    public void set_mImageHeight(int height) {
        imageHeight = height;
    }

    /** The frame's bytes (U8), mirrored in place. */
    public void bind_gInOutPixels(Allocation allocation) {
        pixels = allocation;
    }

    /** The indices (I32) of the rows to mirror. */
    public void set_gIn(Allocation allocation) {
        rows = allocation;
    }

    public void set_gScript(ScriptC_yuv_mirror script) {
    }

    public void invoke_filter() {
        byte[] data = new byte[pixels.getBytesSize()];
        pixels.copyTo(data);
        // Four bytes per I32 index.
        int[] indices = new int[rows.getBytesSize() / 4];
        rows.copyTo(indices);
        for (int row : indices) {
            int left = row * imageWidth;
            int right = left + imageWidth - 1;
            // Example with width 8: a luma row swaps bytes 0↔7, 1↔6, 2↔5, 3↔4; a chroma row swaps
            // pair (0,1) with (6,7), then (2,3) with (4,5), keeping the byte order inside each
            // pair.
            int step = row < imageHeight ? 1 : 2;
            while (left < right) {
                for (int k = 0; k < step; k++) {
                    byte tmp = data[left + k];
                    data[left + k] = data[right - step + 1 + k];
                    data[right - step + 1 + k] = tmp;
                }
                left += step;
                right -= step;
            }
        }
        // The whole frame is written back, so rows that were not listed return unchanged.
        pixels.copyFrom(data);
    }
}
