package com.olivephone;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * STAND-IN for the office document SDK, a document renderer that no registry serves; shared by
 * its Word, Excel and PowerPoint stand-ins. It reads an Office Open XML file (.docx, .xlsx, .pptx)
 * for its parts (paragraphs, sheets, slides) and their plain text, takes any other readable file
 * as one part, and tells an encrypted file by its encryption stream. It renders nothing else: a
 * part shows as its title over its lines of text.
 */
public class StandInOffice {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static final Pattern TEXT = Pattern.compile("<(?:w|a):t(?: [^>]*)?>([^<]*)</(?:w|a):t>");

    /** A part of a document: its title and its lines of text. */
    public static class Part {
        public final String title;
        public final List<String> lines;

        Part(String title, List<String> lines) {
            this.title = title;
            this.lines = lines;
        }
    }

    public static void onMainThread(Runnable runnable) {
        mainHandler.post(runnable);
    }

    public static void inBackground(Runnable runnable) {
        Thread thread = new Thread(runnable, "StandInOffice");
        thread.setDaemon(true);
        thread.start();
    }

    /** An encrypted Office file is a compound file that holds an "EncryptionInfo" stream. */
    public static boolean isEncrypted(File file) throws IOException {
        byte[] data = Files.readAllBytes(file.toPath());
        boolean compound = data.length > 8 && (data[0] & 0xff) == 0xd0 && (data[1] & 0xff) == 0xcf
                && (data[2] & 0xff) == 0x11 && (data[3] & 0xff) == 0xe0;
        return compound && new String(data, StandardCharsets.UTF_16LE).contains("EncryptionInfo");
    }

    /** The XML entries of a zip file by name, or null when the file is not a zip. */
    private static Map<String, String> xmlEntries(File file) throws IOException {
        byte[] data = Files.readAllBytes(file.toPath());
        if (data.length < 4 || data[0] != 'P' || data[1] != 'K') {
            return null;
        }
        Map<String, String> entries = new TreeMap<String, String>();
        ZipInputStream zip = new ZipInputStream(new java.io.ByteArrayInputStream(data));
        ZipEntry entry;
        while ((entry = zip.getNextEntry()) != null) {
            if (entry.getName().endsWith(".xml")) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = zip.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                entries.put(entry.getName(), out.toString("UTF-8"));
            }
        }
        return entries;
    }

    private static String text(String xml) {
        StringBuilder text = new StringBuilder();
        Matcher matcher = TEXT.matcher(xml);
        while (matcher.find()) {
            text.append(unescape(matcher.group(1)));
        }
        return text.toString();
    }

    /** The non-empty texts of the paragraphs that end with the tag. */
    private static List<String> paragraphTexts(String xml, String paragraphEnd) {
        List<String> lines = new ArrayList<String>();
        for (String paragraph : xml.split(paragraphEnd)) {
            String text = text(paragraph);
            if (text.length() > 0) {
                lines.add(text);
            }
        }
        return lines;
    }

    private static String unescape(String text) {
        return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'")
                .replace("&amp;", "&");
    }

    /** The entries "prefix" + n + ".xml", in the order of n. */
    private static List<String> numbered(Map<String, String> entries, String prefix) {
        Map<Integer, String> found = new TreeMap<Integer, String>();
        for (Map.Entry<String, String> entry : entries.entrySet()) {
            String name = entry.getKey();
            if (name.startsWith(prefix) && name.substring(prefix.length()).matches("\\d+\\.xml")) {
                found.put(Integer.parseInt(name.substring(prefix.length(), name.length() - 4)), entry.getValue());
            }
        }
        return new ArrayList<String>(found.values());
    }

    private static List<Part> wholeFile(File file) {
        List<Part> parts = new ArrayList<Part>();
        parts.add(new Part(file.getName(), new ArrayList<String>()));
        return parts;
    }

    /** One part holding the document's paragraphs. */
    public static List<Part> paragraphs(File file) throws IOException {
        Map<String, String> entries = xmlEntries(file);
        if (entries == null || !entries.containsKey("word/document.xml")) {
            return wholeFile(file);
        }
        List<Part> parts = new ArrayList<Part>();
        parts.add(new Part(file.getName(), paragraphTexts(entries.get("word/document.xml"), "</w:p>")));
        return parts;
    }

    /** One part per sheet, named as in the workbook, holding its cell values row by row. */
    public static List<Part> sheets(File file) throws IOException {
        Map<String, String> entries = xmlEntries(file);
        if (entries == null || !entries.containsKey("xl/workbook.xml")) {
            return wholeFile(file);
        }
        List<String> shared = new ArrayList<String>();
        if (entries.containsKey("xl/sharedStrings.xml")) {
            for (String item : entries.get("xl/sharedStrings.xml").split("</si>")) {
                Matcher t = Pattern.compile("<t(?: [^>]*)?>([^<]*)</t>").matcher(item);
                StringBuilder text = new StringBuilder();
                while (t.find()) {
                    text.append(unescape(t.group(1)));
                }
                shared.add(text.toString());
            }
        }
        List<String> sheetXml = numbered(entries, "xl/worksheets/sheet");
        // The i-th sheet name is paired with the i-th numbered sheet file. The workbook's
        // relationships, which link each name to its file, are not read.
        Matcher names = Pattern.compile("<sheet [^>]*name=\"([^\"]*)\"").matcher(entries.get("xl/workbook.xml"));
        List<Part> parts = new ArrayList<Part>();
        for (int i = 0; names.find(); i++) {
            List<String> rows = new ArrayList<String>();
            if (i < sheetXml.size()) {
                for (String row : sheetXml.get(i).split("</row>")) {
                    // Only cells that hold a <v> value are read. A cell with an inline string
                    // (t="inlineStr") keeps its text in <is> and is skipped, and an empty cell
                    // adds no separator to the row.
                    Matcher cell = Pattern.compile("<c ([^>]*)>(?:<f>[^<]*</f>)?<v>([^<]*)</v>").matcher(row);
                    StringBuilder line = new StringBuilder();
                    while (cell.find()) {
                        // A value that is not a shared string is shown as stored, with no number
                        // format applied, so a date cell shows its serial number rather than a
                        // formatted date.
                        String value = cell.group(1).contains("t=\"s\"")
                                ? shared.get(Integer.parseInt(cell.group(2))) : unescape(cell.group(2));
                        line.append(line.length() > 0 ? " | " : "").append(value);
                    }
                    if (line.length() > 0) {
                        rows.add(line.toString());
                    }
                }
            }
            parts.add(new Part(unescape(names.group(1)), rows));
        }
        return parts;
    }

    /** One part per slide, holding the slide's text. */
    public static List<Part> slides(File file) throws IOException {
        Map<String, String> entries = xmlEntries(file);
        if (entries == null) {
            return wholeFile(file);
        }
        List<Part> parts = new ArrayList<Part>();
        // Slides are ordered by the number in each file name (slide1.xml, slide2.xml and so on).
        // The presentation's own slide list in ppt/presentation.xml is not read.
        List<String> slides = numbered(entries, "ppt/slides/slide");
        for (int i = 0; i < slides.size(); i++) {
            parts.add(new Part(file.getName() + " - " + (i + 1) + "/" + slides.size(),
                    paragraphTexts(slides.get(i), "</a:p>")));
        }
        return parts.isEmpty() ? wholeFile(file) : parts;
    }

    /** A white page that shows a part: its title in bold, then its lines. */
    public static class PageView extends ScrollView {
        private final LinearLayout page;

        public PageView(Context context, AttributeSet attrs) {
            super(context, attrs);
            setBackgroundColor(Color.WHITE);
            page = new LinearLayout(context);
            page.setOrientation(LinearLayout.VERTICAL);
            page.setPadding(24, 24, 24, 24);
            addView(page, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        public void show(Part part) {
            page.removeAllViews();
            addLine(part.title, true);
            for (String line : part.lines) {
                addLine(line, false);
            }
        }

        private void addLine(String text, boolean title) {
            TextView view = new TextView(getContext());
            view.setText(text);
            view.setTextColor(Color.BLACK);
            view.setTextSize(title ? 22 : 16);
            if (title) {
                view.setTypeface(Typeface.DEFAULT_BOLD);
            }
            page.addView(view);
        }
    }
}
