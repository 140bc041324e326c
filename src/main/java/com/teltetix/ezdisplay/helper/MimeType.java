package com.teltetix.ezdisplay.helper;

import java.util.Arrays;
import java.util.List;

public class MimeType {

    public static final String MIME_TYPE_IMAGE = "image";
    public static final String MIME_TYPE_VIDEO = "video";
    public static final String MIME_TYPE_PDF = "application/pdf";
    public static final String MIME_TYPE_WORD = "application/msword";
    public static final String MIME_TYPE_WORD_X = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
    public static final String MIME_TYPE_EXCEL = "application/vnd.ms-excel";
    public static final String MIME_TYPE_EXCEL_X = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
    public static final String MIME_TYPE_POWERPOINT = "application/vnd.ms-powerpoint";
    public static final String MIME_TYPE_POWERPOINT_X = "application/vnd.openxmlformats-officedocument.presentationml.presentation";

    public static final List<String> MIME_TYPE_MS_OFFICE_SUITE = Arrays.asList(new String[]{MIME_TYPE_WORD,MIME_TYPE_WORD_X,MIME_TYPE_EXCEL,MIME_TYPE_EXCEL_X,MIME_TYPE_POWERPOINT,MIME_TYPE_POWERPOINT_X});

    /**
     * Lets a bare major type in a list, such as "image", match any "image/..." type.
     */
    private final static boolean hasPartialTypes = true;

    public static boolean isMsOfficeSuite(String mimeType) {
        return matchMimeType(mimeType, MIME_TYPE_MS_OFFICE_SUITE) != null;
    }
    public static boolean isImageType(String mimeType) {
        // The isXxx checks need a non-null type, because null throws NullPointerException.
        return mimeType.startsWith("image/");
    }

    public static boolean isVideoType(String mimeType) {
        return mimeType.startsWith("video/");
    }

    public static boolean isAudioType(String mimeType) {
        return mimeType.startsWith("audio/");
    }

    public static boolean isMsWordType(String mimeType) {
        return mimeType.equals(MIME_TYPE_WORD) || mimeType.equals(MIME_TYPE_WORD_X);
    }

    public static boolean isMsExcelType(String mimeType) {
        return mimeType.equals(MIME_TYPE_EXCEL) || mimeType.equals(MIME_TYPE_EXCEL_X);
    }

    public static boolean isMsPowerPointType(String mimeType) {
        return mimeType.equals(MIME_TYPE_POWERPOINT) || mimeType.equals(MIME_TYPE_POWERPOINT_X);
    }

    public static final String matchMimeType(String type, List<String> mimeTypes) {
        if (type == null) return null;
        if (mimeTypes.contains(type)) return type;
        int typeLength = type.length();
        if (mimeTypes.contains("*")) {
            return type;
        }
        int slashpos = type.indexOf('/');
        // slashpos > 0 skips types with no slash or a leading slash.
        if (slashpos > 0) {
            if (hasPartialTypes && mimeTypes.contains(type.substring(0, slashpos)))
                return type.substring(0, slashpos);
            if (typeLength == slashpos + 2 && type.charAt(slashpos + 1) == '*') {
                int numTypes = mimeTypes.size();
                String t;
                for (int i = 0; i < numTypes; i++) {
                    t = mimeTypes.get(i);
                    if (type.regionMatches(0, t, 0, slashpos + 1))
                        return t;
                }
            }
        }
        return null;
    }
}
