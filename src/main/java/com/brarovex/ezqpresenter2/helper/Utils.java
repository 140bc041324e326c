/*
 * Static, stateless helpers: a document icon chosen by file name, size and modification-time
 * strings, a down-sampled bitmap decode, and a vertical slide animation.
 */
package com.brarovex.ezqpresenter2.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.animation.TranslateAnimation;

import com.brarovex.ezqpresenter2.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Helpers for the presenter's file lists and full-screen bars.
 */
public class Utils {

	/**
	 * Matching is case-sensitive, so ".PDF" falls through. Every other extension returns 0.
	 */
	public static int getImageType(String filename) {
		// Only the final suffix counts, so "a.pdf.doc" gets the Word icon.
		if (filename.endsWith(".doc") || filename.endsWith(".docx"))
			return R.drawable.icon_doc;
		else if (filename.endsWith(".xls") || filename.endsWith(".xlsx"))
			return R.drawable.icon_exl;
		else if (filename.endsWith(".ppt") || filename.endsWith(".pptx")
				|| filename.endsWith(".pps"))
			return R.drawable.icon_ppt;
		else if (filename.endsWith(".pdf"))
			return R.drawable.icon_pdf;
		return 0;
	}

	/** A size such as "512 B", "1.5 KB" or "2.0 MB". */
	public static String getFileSize(long bytes) {
		// Example: 1536 fails the first test and passes the second, giving 1536 / 1024.0 = 1.5;
		// 1023 stays in bytes as "1023 B". Anything from 1024 * 1024 up is shown in MB, however
		// large.
		if (bytes < 1024)
			return bytes + " B";
		if (bytes < 1024 * 1024)
			return String.format(Locale.US, "%.1f KB", bytes / 1024.0);
		return String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024.0));
	}

	public static String getLastModified(long millis) {
		// SimpleDateFormat is not thread-safe, so a fresh one per call avoids sharing; the time is
		// shown in the device's default time zone.
		return new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US).format(new Date(millis));
	}

	/**
	 * Decodes the image file at about the requested size: the bounds are read first, then the
	 * largest power-of-two sample size that keeps both sides at or above the request. Null for a
	 * null path or an unreadable file.
	 */
	public static Bitmap decodeSampledBitmapFromResource(String path, int reqWidth, int reqHeight) {
		if (path == null)
			return null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		// With inJustDecodeBounds set, decodeFile only fills outWidth and outHeight and allocates
		// no pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sampleSize = 1;
		// Example: a 4000x3000 image requested at 1000x700 doubles to 2 (2000x1500) and to 4
		// (1000x750), then stops because 4000 / 8 = 500 < 1000, so sampleSize is 4.
		while (options.outWidth / (sampleSize * 2) >= reqWidth
				&& options.outHeight / (sampleSize * 2) >= reqHeight)
			sampleSize *= 2;
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * Slides the view vertically from one offset to another and leaves it there; the callers pass
	 * vertical offsets such as 0 and -height.
	 */
	public static void hideshowViewSmoothlyY(View view, int from, int to, int duration) {
		TranslateAnimation animation = new TranslateAnimation(0, 0, from, to);
		animation.setDuration(duration);
		// Without fill-after the view would snap back when the animation ends; a view animation
		// moves only the drawing, not the view's layout position or touch area.
		animation.setFillAfter(true);
		view.startAnimation(animation);
	}
}
