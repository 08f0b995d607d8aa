/*
 * Pins the behaviour of AltoJSONObject and AltoUtil under Robolectric. It covers the checked JSON
 * getters and their defaults, and the serialization of AltoJSONObject. It also covers three server
 * date formats and Italian formatting, file saving and recursive deletion, and file extensions,
 * sizes, e-mail and number checks.
 */
package com.privezo.alto;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Date;

import static org.junit.Assert.*;

/** The helper library's rules that the jobs' parsing, dates, files and form checks rest on (jobs 6, 8-14). */
@RunWith(RobolectricTestRunner.class)
public class AltoRulesTest {

    @Test
    public void checkedGettersGiveDefaultsForMissingNullOrWrongValues() throws Exception {
        // Single quotes are replaced by double quotes so that the JSON literal stays readable in
        // Java.
        AltoJSONObject json = new AltoJSONObject(new JSONObject(
                "{'text':'a','none':null,'num':5,'numText':'5','obj':{'k':1},'arr':[1]}".replace('\'', '"')));

        assertEquals("a", json.getStringWithCheck("text"));
        // A JSON null and a missing key both give the empty string, never null.
        assertEquals("", json.getStringWithCheck("none"));
        assertEquals("", json.getStringWithCheck("missing"));
        assertEquals(5, json.getNumberWithCheck("num"));
        // getNumberWithCheck accepts only numeric values, so the string "5" gives 0.
        // getDoubleWithCheck parses the same string to 5.0 and gives 0.0 for non-numeric text.
        assertEquals(0, json.getNumberWithCheck("numText"));
        assertEquals(0, json.getNumberWithCheck("none"));
        assertEquals(5.0, json.getDoubleWithCheck("numText"), 0);
        assertEquals(0.0, json.getDoubleWithCheck("text"), 0);
        assertEquals(1, json.getJSONObjectWithCheck("obj").getInt("k"));
        // Type checks are strict: an array read as an object, or an object read as an array, gives
        // null.
        assertNull(json.getJSONObjectWithCheck("arr"));
        assertEquals(1, json.getJSONArrayWithCheck("arr").length());
        assertNull(json.getJSONArrayWithCheck("obj"));
        assertTrue(json.areValid(new String[]{"text", "num", "obj"}));
        // areValid fails if any key is missing or null, passes for an empty key list and fails for
        // a null list.
        assertFalse(json.areValid(new String[]{"text", "none"}));
        assertFalse(json.areValid(new String[]{"missing"}));
        assertTrue(json.areValid(new String[0]));
        assertFalse(json.areValid(null));

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(json);
        }
        // A round trip through Java serialization must give the same JSON text.
        AltoJSONObject copy = (AltoJSONObject) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals(json.toString(), copy.toString());
    }

    @Test
    public void datesParseTheServerFormatsAndFormatInItalian() {
        // The month is zero-based, so getDate(2024, 2, 5) is 5 March; adding (14×60+30)×60000 ms
        // sets 14:30.
        Date expected = new Date(AltoUtil.getDate(2024, 2, 5).getTime() + (14 * 60 + 30) * 60000L);

        assertEquals(expected, AltoUtil.serverStringDateToDate("2024/03/05 14:30:00"));
        assertEquals(expected, AltoUtil.stringToDateAndHour("2024-03-05 14:30:00"));
        assertEquals(expected, AltoUtil.paypalStringDateToDate("2024-03-05T14:30:00"));
        // Each parser takes only its own separator (slashes, dashes, or dashes with T), and a
        // mismatch gives null.
        assertNull(AltoUtil.serverStringDateToDate("2024-03-05 14:30:00"));
        assertNull(AltoUtil.stringToDateAndHour("05/03/2024"));
        // 5 March 2024 is a Tuesday, written with Italian day and month names.
        assertEquals("martedì 5 marzo 2024 14:30", AltoUtil.dateToString(expected, "EEEE d MMMM yyyy HH:mm"));
        // The .000 milliseconds show that getDate gives midnight exactly.
        assertEquals("31/01/2024 00:00:00.000", AltoUtil.dateToString(AltoUtil.getDate(2024, 0, 31), "dd/MM/yyyy HH:mm:ss.SSS"));
        assertNull(AltoUtil.dateToString(null, "yyyy"));
    }

    @Test
    public void filesAreSavedInNewFoldersAndDeletedRecursively() throws Exception {
        String base = RuntimeEnvironment.getApplication().getFilesDir() + "/rules";

        // saveFile creates missing parent folders, both for byte arrays and for streams.
        assertTrue(AltoUtil.saveFile(base + "/a/b/one.txt", "one".getBytes()));
        assertTrue(AltoUtil.saveFile(base + "/c/two.bin", new ByteArrayInputStream(new byte[3000])));
        assertEquals("one", new String(Files.readAllBytes(new File(base + "/a/b/one.txt").toPath())));
        assertEquals(3000, new File(base + "/c/two.bin").length());
        assertTrue(AltoUtil.createFolderForFile(base + "/d/e/three.txt"));
        assertTrue(new File(base + "/d/e").isDirectory());
        // A bare file name and null both make createFolderForFile return false.
        assertFalse(AltoUtil.createFolderForFile("three.txt"));
        assertFalse(AltoUtil.createFolderForFile(null));

        // deleteFile removes a non-empty folder tree and returns false once the path no longer
        // exists.
        assertTrue(AltoUtil.deleteFile(base));
        assertFalse(new File(base).exists());
        assertFalse(AltoUtil.deleteFile(base));

        // The extension is the text after the last dot, with case kept; a leading dot alone, a
        // trailing dot, no dot, or null give null.
        assertEquals("gz", AltoUtil.getFileExtension("a.tar.gz"));
        assertEquals("JPG", AltoUtil.getFileExtension("photo.JPG"));
        assertNull(AltoUtil.getFileExtension(".bashrc"));
        assertNull(AltoUtil.getFileExtension("name."));
        assertNull(AltoUtil.getFileExtension("README"));
        assertNull(AltoUtil.getFileExtension(null));
    }

    @Test
    public void sizesEmailsAndNumbers() {
        assertEquals("0 b", AltoUtil.getFormattedSize(0));
        assertEquals("512 b", AltoUtil.getFormattedSize(512));
        // Units step by 1024: 1536 b is 1.5 kb, 1023×1024 stays in kb as "1,023 kb" with a
        // grouping comma, and 104857600 is 100 Mb.
        assertEquals("1.5 kb", AltoUtil.getFormattedSize(1536));
        assertEquals("1,023 kb", AltoUtil.getFormattedSize(1023 * 1024));
        assertEquals("100 Mb", AltoUtil.getFormattedSize(104857600L));

        assertTrue(AltoUtil.isValidEmail("mario.rossi@mail.example.IT"));
        // A domain without a dot, a final part of museum and a space in the local part are all
        // rejected.
        assertFalse(AltoUtil.isValidEmail("mario@example"));
        assertFalse(AltoUtil.isValidEmail("mario@example.museum"));
        assertFalse(AltoUtil.isValidEmail("mario rossi@example.it"));

        assertTrue(AltoUtil.isNumeric("12.5"));
        assertFalse(AltoUtil.isNumeric("12a"));
        // The empty string is not numeric.
        assertFalse(AltoUtil.isNumeric(""));
    }
}
