/*
 * Pins down the defaults of the JSON wrapper: before any data, values read as empty or the given
 * default and arrays as null; after a parse, numbers come back as strings.
 */
package kr.co.fensaza.edubank.hunetlib.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;


import org.json.JSONObject;
import kr.co.fensaza.stub.HostRunner;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(HostRunner.class)
public class JsonParseTest {
    @Test
    public void valuesFallBackToDefaultsAndABadParseKeepsTheLastData() throws Exception {
        JsonParse parse = new JsonParse();
        assertEquals("", parse.GetJsonValue("a"));
        assertEquals("d", parse.GetJsonValue("a", "d"));
        assertNull(parse.GetJsonArray("list"));

        parse.SetData("{\"a\":\"x\",\"empty\":\"\",\"n\":3,\"list\":[1,2]}");
        assertEquals("x", parse.GetJsonValue("a"));
        assertEquals("3", parse.GetJsonValue("n"));
        assertEquals("", parse.GetJsonValue("missing"));
        // An empty string counts as missing, so the default is returned for it as well.
        assertEquals("d", parse.GetJsonValue("empty", "d"));
        assertEquals("d", parse.GetJsonValue("missing", "d"));
        assertEquals(2, parse.GetJsonArray("list").length());
        // A key holding a value that is not an array yields null rather than an exception.
        assertNull(parse.GetJsonArray("a"));

        parse.SetData("not json");
        // A failed parse leaves the earlier data in place, so old values stay readable.
        assertEquals("x", parse.GetJsonValue("a"));

        // The three-argument form reads from the object it is given and falls back to the default
        // when that object is null.
        assertEquals("d", parse.GetJsonValue(null, "k", "d"));
        assertEquals("v", parse.GetJsonValue(new JSONObject("{\"k\":\"v\"}"), "k", "d"));
    }
}
