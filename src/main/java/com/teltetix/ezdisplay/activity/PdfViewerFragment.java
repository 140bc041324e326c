/*
 * Every page is rendered up front in onCreateView. Each page becomes a bitmap PAGE_WIDTH pixels
 * wide, with its height scaled to the page's proportions, and is added as an ImageView to the
 * pdfView LinearLayout.
 */
package com.teltetix.ezdisplay.activity;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brarovex.ezqpresenter2.R;

import java.io.File;
import java.io.IOException;

/**
 * Shows the PDF file whose path is in FILE_PATH_BUNDLE_KEY, every page one under another, drawn
 * by the platform's PdfRenderer inside the capture view, so that the pages go to the projector
 * like the other viewers' content. A file that cannot be opened shows a dialog that leaves this
 * screen.
 */
public class PdfViewerFragment extends SketchableBaseFragment {
    public static final String FILE_PATH_BUNDLE_KEY = "file_path";
    private static final int PAGE_WIDTH = 1280;

    @Override
    protected int getLayoutId() {
        return R.layout.pdf_viewer;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);
        LinearLayout pages = (LinearLayout) root.findViewById(R.id.pdfView);
        File file = new File(getArguments().getString(FILE_PATH_BUNDLE_KEY));
        try {
            ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            // PdfRenderer takes over the descriptor and closes it along with itself.
            PdfRenderer renderer = new PdfRenderer(descriptor);
            try {
                for (int i = 0; i < renderer.getPageCount(); i++) {
                    PdfRenderer.Page page = renderer.openPage(i);
                    // The height keeps the page's proportions: a 612x792 page gives 1280 * 792 /
                    // 612 = 1656 after integer division, and both Math.max calls guard against
                    // zero sizes.
                    Bitmap bitmap = Bitmap.createBitmap(PAGE_WIDTH,
                            Math.max(1, PAGE_WIDTH * page.getHeight() / Math.max(1, page.getWidth())), Bitmap.Config.ARGB_8888);
                    // render draws only the page content, so the background is filled white first.
                    bitmap.eraseColor(Color.WHITE);
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    // PdfRenderer allows one open page at a time, so each page is closed before
                    // the next openPage.
                    page.close();
                    ImageView image = new ImageView(getActivity());
                    image.setAdjustViewBounds(true);
                    image.setImageBitmap(bitmap);
                    pages.addView(image);
                }
            } finally {
                // Closed in finally, so the renderer and its descriptor are released even if a
                // page fails.
                renderer.close();
            }
        } catch (IOException | SecurityException e) {
            // Pages already added before an error stay in the layout, but OK pops the back stack
            // and leaves this screen.
            new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.message_cannot_open_file)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> getFragmentManager().popBackStack())
                    .show();
        }
        return root;
    }
}
