/*
 * Encodes the given rectangle of an NV21 frame as JPEG. Each pixel's Y byte and its shared V and U
 * bytes are converted to RGB in a BufferedImage the size of the rectangle. That image is then
 * written with the JDK's JPEG writer to the caller's stream at the requested quality.
 */
package com.teltetix.testing;

import android.graphics.Rect;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;

/**
 * Robolectric, the Android host here, has no native JPEG encoder behind YuvImage; this shadow
 * converts the NV21 image to RGB and encodes it with the JDK, as a device encodes with its own.
 */
@Implements(YuvImage.class)
public class ShadowYuvImage {
    @RealObject
    private YuvImage realImage;

    @Implementation
    protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) {
        byte[] yuv = realImage.getYuvData();
        int width = realImage.getWidth();
        int height = realImage.getHeight();
        BufferedImage image = new BufferedImage(rectangle.width(), rectangle.height(), BufferedImage.TYPE_INT_RGB);
        for (int y = rectangle.top; y < rectangle.bottom; y++) {
            for (int x = rectangle.left; x < rectangle.right; x++) {
                int luma = yuv[y * width + x] & 0xff;
                // The interleaved VU plane starts after width × height luma bytes and holds one
                // pair per 2×2 block; for example, with width 4 and height 2, pixel (3, 1) reads Y
                // at index 7 and V and U at 10 and 11.
                int chroma = width * height + (y / 2) * width + (x & ~1);
                int v = (yuv[chroma] & 0xff) - 128;
                int u = (yuv[chroma + 1] & 0xff) - 128;
                // These are the full-range BT.601 coefficients that JPEG uses.
                int r = clamp(luma + 1.402 * v);
                int g = clamp(luma - 0.344 * u - 0.714 * v);
                int b = clamp(luma + 1.772 * u);
                image.setRGB(x - rectangle.left, y - rectangle.top, (r << 16) | (g << 8) | b);
            }
        }
        try {
            ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
            ImageWriteParam parameters = writer.getDefaultWriteParam();
            parameters.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            // Quality 0 to 100 maps to the writer's 0.0 to 1.0.
            parameters.setCompressionQuality(quality / 100f);
            MemoryCacheImageOutputStream output = new MemoryCacheImageOutputStream(stream);
            writer.setOutput(output);
            writer.write(null, new IIOImage(image, null, null), parameters);
            // Flushing pushes the cached bytes to the caller's stream; an IOException anywhere in
            // the writing makes the method return false.
            output.flush();
            writer.dispose();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static int clamp(double value) {
        // Limits the value to 0..255, then truncates toward zero; for example, 260.7 becomes 255
        // and 12.9 becomes 12.
        return (int) Math.max(0, Math.min(255, value));
    }
}
