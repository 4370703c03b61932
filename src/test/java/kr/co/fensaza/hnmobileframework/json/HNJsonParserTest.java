/*
 * Checks that HNJsonParser's getters fall back to defaults instead of failing. A missing key gives
 * an empty string or an empty object, and a non-object value asked for as an object gives an empty
 * one. A null object gives the supplied default, and text that is not JSON parses to an empty
 * object or array. A number is read back as text, so 5 comes back as "5".
 */
package kr.co.fensaza.hnmobileframework.json;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import kr.co.fensaza.stub.HostRunner;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(HostRunner.class)
public class HNJsonParserTest {

    @Test
    public void badOrMissingValuesGiveTheDefaults() throws Exception {
        HNJsonParser parser = new HNJsonParser();
        JSONObject o = parser.getJsonObject("{\"success\":true,\"htmlVer\":\"1.2.0\",\"n\":5,\"in\":{\"a\":1}}");
        assertEquals("1.2.0", parser.getJsonString(o, "htmlVer"));
        assertEquals("5", parser.getJsonString(o, "n"));
        assertEquals("", parser.getJsonString(o, "missing"));
        assertEquals("x", parser.getJsonString(null, "htmlVer", "x"));
        assertEquals(1, parser.getJsonObject(o, "in").getInt("a"));
        assertEquals(0, parser.getJsonObject(o, "missing").length());
        assertEquals(0, parser.getJsonObject(o, "htmlVer").length());
        assertEquals(0, parser.getJsonObject("<html>").length());
        assertEquals(0, parser.getJsonArray("not json").length());
        assertEquals(2, parser.getJsonArray("[1,2]").length());
    }
}
