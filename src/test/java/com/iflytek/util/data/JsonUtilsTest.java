/*
 * Tests the JsonUtils builders and readers under Robolectric. The first test builds one object
 * with the put helpers, writes it to a temporary file and reads it back, so the builders and the
 * file reader are checked against each other. The second requires null, not an exception, for
 * malformed text, a top-level array, a missing file and the model.dat asset.
 */
package com.iflytek.util.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class JsonUtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void putsValuesAndReadsObjects() throws Exception {
        JSONObject json = JsonUtils.putValueToJson("a", 1);
        JsonUtils.putArrayValueToJson(json, "list", Arrays.<Object>asList("x", 2));
        Map<String, String> map = new HashMap<>();
        map.put("m", "v");
        JsonUtils.putMapValueToJson(json, map);
        // An empty key is refused: the helper gives null instead of an object.
        assertNull(JsonUtils.putValueToJson("", 1));
        // A null value leaves the object unchanged and returns that same instance, so the key is
        // simply not added.
        assertEquals(json, JsonUtils.putValueToJson(json, "skip", null));
        assertFalse(json.has("skip"));

        File file = tmp.newFile("a.json");
        Files.write(file.toPath(), json.toString().getBytes("UTF-8"));
        JSONObject read = JsonUtils.getJsonObjectFromFile(file.getPath());
        assertEquals(1, read.getInt("a"));
        // Index 1 of list is still the integer 2, so list items keep their types through the file.
        assertEquals(2, read.getJSONArray("list").getInt(1));
        assertEquals("v", read.getString("m"));
        assertEquals("v", JsonUtils.getJsonObjectFromString("{\"m\":\"v\"}").getString("m"));
    }

    @Test
    public void malformedOrMissingGivesNull() {
        Context context = RuntimeEnvironment.getApplication();
        assertNull(JsonUtils.getJsonObjectFromString("{not json"));
        assertNull(JsonUtils.getJsonObjectFromString("[1,2]"));
        assertNull(JsonUtils.getJsonObjectFromFile("/no/such.json"));
        assertNull(JsonUtils.getJsonObjectFromAssetsFile("model.dat", context));
    }
}
