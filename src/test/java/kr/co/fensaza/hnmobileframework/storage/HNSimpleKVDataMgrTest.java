/*
 * Sets up an HNActivity so that the context-less HNSimpleKVDataMgr.getInstance() has a context.
 * The test then writes a string, a boolean and an array through it and reads them back through
 * getInstance(app). Reads of a key holding another type, and of a deleted key, must give the
 * defaults.
 */
package kr.co.fensaza.hnmobileframework.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import java.util.ArrayList;
import java.util.Arrays;

import kr.co.fensaza.hnmobileframework.base.HNActivity;

import kr.co.fensaza.stub.HostRunner;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(HostRunner.class)
public class HNSimpleKVDataMgrTest {

    @Test
    public void valuesPutThroughTheActivityContextAreReadBack() {
        // A framework activity's onCreate hands its context to the context-less getInstance().
        Robolectric.buildActivity(HNActivity.class).setup();
        // This call only works after the activity's onCreate has run.
        HNSimpleKVDataMgr kv = HNSimpleKVDataMgr.getInstance();
        kv.putString("userId", "tester01");
        kv.putBoolean("pushAgree", true);
        // The array is stored as a list, and getArrayForKey below must return equal elements in
        // the same order.
        kv.putArray("recent", new ArrayList<>(Arrays.asList("a", "b")));

        HNSimpleKVDataMgr other = HNSimpleKVDataMgr.getInstance(RuntimeEnvironment.getApplication());
        assertEquals("tester01", other.getStringForKey("userId", ""));
        assertTrue(other.getBooleanForKey("pushAgree", false));
        // The default is passed as the text "[]" and is used only when the key is missing.
        assertEquals(Arrays.asList("a", "b"), other.getArrayForKey("recent", "[]"));
        // A key holding another type gives the default.
        assertEquals(7, other.getIntForKey("userId", 7));
        // The value is deleted through the second instance and read through the first, so both
        // instances must share the same storage.
        other.deleteValue("userId");
        assertEquals("none", kv.getStringForKey("userId", "none"));
    }
}
