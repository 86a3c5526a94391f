/*
 * Exercises IniUtils on temporary files, in-memory streams and app assets under Robolectric. The
 * first test covers the flat key=value format and the sectioned format: how lines are split or
 * dropped on parsing, then a save-and-parse round trip for each, with one save in append mode. The
 * second fixes the failure results: missing files, an empty path and a missing asset give null,
 * and saving an empty map gives false.
 */
package com.iflytek.util.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;

@RunWith(RobolectricTestRunner.class)
public class IniUtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void parsesAndSavesKeyValueAndSectionedFiles() throws Exception {
        // The comment line and the line without '=' add nothing, only the first '=' splits, and
        // both sides are trimmed, so " a = b=c " gives a -> b=c and the map holds just a and d.
        HashMap<String, String> kv = IniUtils.parseKeyValueIni(new ByteArrayInputStream(
                "\uFEFF# comment\n a = b=c \nno separator\nd=e\n".getBytes(StandardCharsets.UTF_8)));
        assertEquals(2, kv.size());
        assertEquals("b=c", kv.get("a"));

        File file = tmp.newFile("kv.ini");
        LinkedHashMap<String, String> content = new LinkedHashMap<>();
        content.put("k1", "v1");
        // The first save overwrites; the second appends after k2 is added, and since parsing
        // collects keys into a map, k1 counts once whether or not the append repeats it, giving
        // two entries.
        assertTrue(IniUtils.saveKeyValueIni(content, file.getPath(), false));
        content.put("k2", "v2");
        assertTrue(IniUtils.saveKeyValueIni(content, file, true));
        assertEquals(2, IniUtils.parseKeyValueIni(file.getPath()).size());

        HashMap<String, HashMap<String, String>> sections = new HashMap<>();
        sections.put("one", new HashMap<>(content));
        File sectioned = tmp.newFile("s.ini");
        assertTrue(IniUtils.saveHashMapIni(sections, sectioned.getPath(), false));
        assertEquals("v2", IniUtils.parseIni(sectioned).get("one").get("k2"));
        // The sectioned round trip must rebuild the map exactly, and reading by File or by path
        // must agree.
        assertEquals(sections, IniUtils.parseIni(sectioned.getPath()));

        // The key before any header belongs to no section and is dropped, and [] opens no new
        // section, so k2 joins k under a: one section with two keys.
        HashMap<String, HashMap<String, String>> parsed = IniUtils.parseIni(new ByteArrayInputStream(
                "x=dropped\n[a]\nk=v\n[]\nk2=v2\n".getBytes(StandardCharsets.UTF_8)));
        assertEquals(1, parsed.size());
        assertEquals(2, parsed.get("a").size());
    }

    @Test
    public void missingFilesAndEmptyContentGiveNullOrFalse() {
        Context context = RuntimeEnvironment.getApplication();
        assertNull(IniUtils.parseKeyValueIni(new File(tmp.getRoot(), "none.ini")));
        assertNull(IniUtils.parseIni("/no/such/file.ini"));
        assertNull(IniUtils.parseKeyValueIni(""));
        // An asset that does not exist gives null rather than an exception.
        assertNull(IniUtils.parseAssertsIni(context, "no-such.ini"));
        assertFalse(IniUtils.saveKeyValueIni(new HashMap<>(), "x.ini", false));
    }
}
