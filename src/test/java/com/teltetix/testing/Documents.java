/*
 * Writes small files to disk for viewer tests. Office documents are zip archives holding only the
 * XML parts named below, JPEGs are drawn with Android's Bitmap, and the last builder writes a file
 * whose contents name an encryption stream. Each builder creates the parent folders and returns
 * the same File, so its result can be passed on directly.
 */
package com.teltetix.testing;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Office and PDF files for the viewers: the few parts that a reader needs, with plain text. */
public class Documents {
    /**
     * Takes entry names and XML bodies in alternating pairs, encoded as UTF-8; an odd count throws
     * ArrayIndexOutOfBoundsException on the last name, after the earlier entries are written.
     */
    private static File zip(File file, String... namesAndXml) throws IOException {
        file.getParentFile().mkdirs();
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
        for (int i = 0; i < namesAndXml.length; i += 2) {
            zip.putNextEntry(new ZipEntry(namesAndXml[i]));
            zip.write(namesAndXml[i + 1].getBytes(StandardCharsets.UTF_8));
        }
        zip.close();
        return file;
    }

    /**
     * The paragraph goes into the XML unescaped, so it must be plain text without markup
     * characters; the same holds for the sheet names and slide texts below.
     */
    public static File docx(File file, String paragraph) throws IOException {
        return zip(file, "word/document.xml",
                "<w:document><w:body><w:p><w:r><w:t>" + paragraph + "</w:t></w:r></w:p></w:body></w:document>");
    }

    /**
     * Only sheet1 holds data, the number 42 in A1; sheet2 is empty.
     */
    public static File xlsx(File file, String firstSheet, String secondSheet) throws IOException {
        return zip(file, "xl/workbook.xml", "<workbook><sheets><sheet name=\"" + firstSheet + "\" sheetId=\"1\"/>"
                + "<sheet name=\"" + secondSheet + "\" sheetId=\"2\"/></sheets></workbook>",
                "xl/worksheets/sheet1.xml", "<worksheet><sheetData><row><c r=\"A1\"><v>42</v></c></row></sheetData></worksheet>",
                "xl/worksheets/sheet2.xml", "<worksheet><sheetData/></worksheet>");
    }

    public static File pptx(File file, String firstSlide, String secondSlide) throws IOException {
        return zip(file, "ppt/slides/slide1.xml", "<p:sld><a:p><a:r><a:t>" + firstSlide + "</a:t></a:r></a:p></p:sld>",
                "ppt/slides/slide2.xml", "<p:sld><a:p><a:r><a:t>" + secondSlide + "</a:t></a:r></a:p></p:sld>");
    }

    /** A small blue JPEG picture. */
    public static File jpeg(File file) throws IOException {
        return jpeg(file, 0xff336699);
    }

    /** A small JPEG picture of one colour. */
    public static File jpeg(File file, int color) throws IOException {
        file.getParentFile().mkdirs();
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(64, 48, android.graphics.Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        FileOutputStream out = new FileOutputStream(file);
        // Quality 90 out of 100; the stream is closed so the file is complete before it is
        // returned.
        bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        return file;
    }

    /** A compound file holding an encryption stream, as password-protected Office files are. */
    public static File encrypted(File file) throws IOException {
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        // A fixed eight-byte header, then the stream name in UTF-16LE, with nothing else in the
        // file.
        out.write(new byte[] { (byte) 0xd0, (byte) 0xcf, 0x11, (byte) 0xe0, (byte) 0xa1, (byte) 0xb1, 0x1a, (byte) 0xe1 });
        out.write("EncryptionInfo".getBytes(StandardCharsets.UTF_16LE));
        out.close();
        return file;
    }
}
