/*
 * Unit tests that pin down how MimeType classifies type strings. They check membership of the
 * office list, the category predicates and the lookup of a type in a list. Full office types must
 * be accepted by their own category and rejected by the others, and PDF must be rejected
 * everywhere. Bare top-level names such as "image" or "video" must count as no match.
 */
package com.teltetix.ezdisplay.helper.test;

import com.teltetix.ezdisplay.helper.MimeType;

import junit.framework.TestCase;

public class MimeTypeTest extends TestCase {

    /**
     * The office list must hold the legacy and the OpenXML type for word processing, spreadsheets
     * and presentations (six entries in all) and must not hold PDF.
     */
    public void testMIME_TYPE_MS_OFFICE_SUITE() {
        assertTrue(MimeType.MIME_TYPE_MS_OFFICE_SUITE.contains("application/msword"));
        assertTrue(MimeType.MIME_TYPE_MS_OFFICE_SUITE.contains("application/vnd.openxmlformats-officedocument.wordprocessingml.document"));
        assertTrue(MimeType.MIME_TYPE_MS_OFFICE_SUITE.contains("application/vnd.ms-excel"));
        assertTrue(MimeType.MIME_TYPE_MS_OFFICE_SUITE.contains("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"));
        assertTrue(MimeType.MIME_TYPE_MS_OFFICE_SUITE.contains("application/vnd.ms-powerpoint"));
        assertTrue(MimeType.MIME_TYPE_MS_OFFICE_SUITE.contains("application/vnd.openxmlformats-officedocument.presentationml.presentation"));

        assertFalse(MimeType.MIME_TYPE_MS_OFFICE_SUITE.contains("application/pdf"));
    }

    /**
     * Accepts the same six office types. Bare "image" and "video" fail, so a top-level name alone
     * is not enough.
     */
    public void testIsMsOfficeSuite() {
        assertTrue(MimeType.isMsOfficeSuite("application/msword"));
        assertTrue(MimeType.isMsOfficeSuite("application/vnd.openxmlformats-officedocument.wordprocessingml.document"));
        assertTrue(MimeType.isMsOfficeSuite("application/vnd.ms-excel"));
        assertTrue(MimeType.isMsOfficeSuite("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"));
        assertTrue(MimeType.isMsOfficeSuite("application/vnd.ms-powerpoint"));
        assertTrue(MimeType.isMsOfficeSuite("application/vnd.openxmlformats-officedocument.presentationml.presentation"));

        assertFalse(MimeType.isMsOfficeSuite("image"));
        assertFalse(MimeType.isMsOfficeSuite("application/pdf"));
        assertFalse(MimeType.isMsOfficeSuite("video"));
    }

    /**
     * The only accepted case is the full type "image/jpeg". Office types, PDF and bare "video"
     * must all be rejected.
     */
    public void testIsImageType() {
        assertTrue(MimeType.isImageType("image/jpeg"));

        assertFalse(MimeType.isImageType("application/msword"));
        assertFalse(MimeType.isImageType("application/vnd.openxmlformats-officedocument.wordprocessingml.document"));
        assertFalse(MimeType.isImageType("application/vnd.ms-excel"));
        assertFalse(MimeType.isImageType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"));
        assertFalse(MimeType.isImageType("application/vnd.ms-powerpoint"));
        assertFalse(MimeType.isImageType("application/vnd.openxmlformats-officedocument.presentationml.presentation"));

        assertFalse(MimeType.isImageType("application/pdf"));
        assertFalse(MimeType.isImageType("video"));
    }

    /**
     * Requires "video/mpeg" to match and every office type, PDF and bare "image" to fail.
     */
    public void testIsVideoType() {
        assertTrue(MimeType.isVideoType("video/mpeg"));

        assertFalse(MimeType.isVideoType("application/msword"));
        assertFalse(MimeType.isVideoType("application/vnd.openxmlformats-officedocument.wordprocessingml.document"));
        assertFalse(MimeType.isVideoType("application/vnd.ms-excel"));
        assertFalse(MimeType.isVideoType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"));
        assertFalse(MimeType.isVideoType("application/vnd.ms-powerpoint"));
        assertFalse(MimeType.isVideoType("application/vnd.openxmlformats-officedocument.presentationml.presentation"));

        assertFalse(MimeType.isVideoType("application/pdf"));
        assertFalse(MimeType.isVideoType("image"));
    }

    /**
     * Requires "audio/ogg" to match; office types, PDF and the bare "video" and "image" names must
     * not.
     */
    public void testIsAudioType() {
        assertTrue(MimeType.isAudioType("audio/ogg"));

        assertFalse(MimeType.isAudioType("application/msword"));
        assertFalse(MimeType.isAudioType("application/vnd.openxmlformats-officedocument.wordprocessingml.document"));
        assertFalse(MimeType.isAudioType("application/vnd.ms-excel"));
        assertFalse(MimeType.isAudioType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"));
        assertFalse(MimeType.isAudioType("application/vnd.ms-powerpoint"));
        assertFalse(MimeType.isAudioType("application/vnd.openxmlformats-officedocument.presentationml.presentation"));

        assertFalse(MimeType.isAudioType("application/pdf"));
        assertFalse(MimeType.isAudioType("video"));
        assertFalse(MimeType.isAudioType("image"));
    }

    /**
     * Only the two word-processing types, legacy and OpenXML, count as Word; the spreadsheet and
     * presentation types of the same suite are rejected.
     */
    public void testIsMsWordType() {
        assertTrue(MimeType.isMsWordType("application/msword"));
        assertTrue(MimeType.isMsWordType("application/vnd.openxmlformats-officedocument.wordprocessingml.document"));

        assertFalse(MimeType.isMsWordType("application/vnd.ms-excel"));
        assertFalse(MimeType.isMsWordType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"));
        assertFalse(MimeType.isMsWordType("application/vnd.ms-powerpoint"));
        assertFalse(MimeType.isMsWordType("application/vnd.openxmlformats-officedocument.presentationml.presentation"));

        assertFalse(MimeType.isMsWordType("application/pdf"));
        assertFalse(MimeType.isMsWordType("video"));
        assertFalse(MimeType.isMsWordType("image"));
    }

    /**
     * Only the two spreadsheet types count as Excel; Word and PowerPoint types, PDF and bare media
     * names are rejected.
     */
    public void testIsMsExcelType() {
        assertFalse(MimeType.isMsExcelType("application/msword"));
        assertFalse(MimeType.isMsExcelType("application/vnd.openxmlformats-officedocument.wordprocessingml.document"));

        assertTrue(MimeType.isMsExcelType("application/vnd.ms-excel"));
        assertTrue(MimeType.isMsExcelType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"));

        assertFalse(MimeType.isMsExcelType("application/vnd.ms-powerpoint"));
        assertFalse(MimeType.isMsExcelType("application/vnd.openxmlformats-officedocument.presentationml.presentation"));

        assertFalse(MimeType.isMsExcelType("application/pdf"));
        assertFalse(MimeType.isMsExcelType("video"));
        assertFalse(MimeType.isMsExcelType("image"));
    }

    /**
     * Only the two presentation types count as PowerPoint; the other four office types, PDF and
     * bare media names are rejected.
     */
    public void testIsMsPowerPointType() {
        assertFalse(MimeType.isMsPowerPointType("application/msword"));
        assertFalse(MimeType.isMsPowerPointType("application/vnd.openxmlformats-officedocument.wordprocessingml.document"));

        assertFalse(MimeType.isMsPowerPointType("application/vnd.ms-excel"));
        assertFalse(MimeType.isMsPowerPointType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"));

        assertTrue(MimeType.isMsPowerPointType("application/vnd.ms-powerpoint"));
        assertTrue(MimeType.isMsPowerPointType("application/vnd.openxmlformats-officedocument.presentationml.presentation"));

        assertFalse(MimeType.isMsPowerPointType("application/pdf"));
        assertFalse(MimeType.isMsPowerPointType("video"));
        assertFalse(MimeType.isMsPowerPointType("image"));
    }

    /**
     * Looking up any of the six office types in the office list must give back that same string,
     * and looking up PDF must give null.
     */
    public void testMatchMimeType() {
        assertEquals(MimeType.matchMimeType("application/msword", MimeType.MIME_TYPE_MS_OFFICE_SUITE), "application/msword");
        assertEquals(MimeType.matchMimeType("application/vnd.openxmlformats-officedocument.wordprocessingml.document", MimeType.MIME_TYPE_MS_OFFICE_SUITE), "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
        assertEquals(MimeType.matchMimeType("application/vnd.ms-excel", MimeType.MIME_TYPE_MS_OFFICE_SUITE), "application/vnd.ms-excel");
        assertEquals(MimeType.matchMimeType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", MimeType.MIME_TYPE_MS_OFFICE_SUITE), "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        assertEquals(MimeType.matchMimeType("application/vnd.ms-powerpoint", MimeType.MIME_TYPE_MS_OFFICE_SUITE), "application/vnd.ms-powerpoint");
        assertEquals(MimeType.matchMimeType("application/vnd.openxmlformats-officedocument.presentationml.presentation", MimeType.MIME_TYPE_MS_OFFICE_SUITE), "application/vnd.openxmlformats-officedocument.presentationml.presentation");
        assertNull(MimeType.matchMimeType("application/pdf", MimeType.MIME_TYPE_MS_OFFICE_SUITE));
    }
}
