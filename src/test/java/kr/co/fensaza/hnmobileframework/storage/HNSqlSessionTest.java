/*
 * Writes a query file at html/query/queryXml.xml in the files directory, with one table, an insert
 * and two selects. It inserts two rows with a single list call, commits and closes, then reopens
 * the session to read them back by query id. A final insert without commit must be gone after the
 * session is closed and reopened.
 */
package kr.co.fensaza.hnmobileframework.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;

import kr.co.fensaza.stub.HostRunner;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(HostRunner.class)
public class HNSqlSessionTest {

    /**
     * Builds a map from alternating keys and values. row("title", "t1") gives {title=t1}; an odd
     * number of arguments throws on the missing last value.
     */
    private static HashMap<String, String> row(String... kv) {
        HashMap<String, String> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }

    @Test
    public void rowsInsertedByQueryIdAreSelectedByQueryId() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File xml = new File(app.getFilesDir(), "html/query/queryXml.xml");
        // Files.write does not create directories, so the html/query path must exist first.
        xml.getParentFile().mkdirs();
        Files.write(xml.toPath(), ("<queries><version db_version=\"1\"/>"
                + "<create id=\"note\" dbVersion=\"1\">CREATE TABLE note (title TEXT, body TEXT)</create>"
                + "<insert id=\"insertNote\">INSERT INTO note (title, body) VALUES (#title#, #body#)</insert>"
                + "<select id=\"selectNoteByTitle\">SELECT title, body FROM note WHERE title = #title#</select>"
                + "<select id=\"selectOneNote\">SELECT body FROM note WHERE title = #title#</select>"
                + "</queries>").getBytes(StandardCharsets.UTF_8));

        HNSqlSession session = HNSqlSession.openSession(app, xml.getPath(), false);
        ArrayList<HashMap<String, String>> rows = new ArrayList<>();
        // A body containing an apostrophe checks that such a value survives the insert and the
        // select unchanged.
        rows.add(row("title", "t1", "body", "it's 1"));
        rows.add(row("title", "t2", "body", "two"));
        // The list overload returns the total rows inserted, 2 for two maps.
        assertEquals(2, session.insertWithQueryId("insertNote", rows));
        // Committed before close, so the rows outlast the session. Compare the uncommitted insert
        // below.
        session.commit();
        session.close();

        // A new session on the same file reads what the previous one committed.
        session = HNSqlSession.openSession(app, xml.getPath(), false);
        ArrayList<HashMap<String, String>> found = session.selectListWithQueryId("selectNoteByTitle", row("title", "t1"));
        assertEquals(1, found.size());
        assertEquals("it's 1", found.get(0).get("body"));
        assertEquals("two", session.selectOneWithQueryId("selectOneNote", row("title", "t2")).get("body"));
        // A select with no match gives an empty map rather than null.
        assertTrue(session.selectOneWithQueryId("selectOneNote", row("title", "none")).isEmpty());
        assertEquals("1", session.getDBVersion());
        // Without commit the insert is rolled back.
        session.insertWithQueryId("insertNote", row("title", "t3", "body", "three"));
        session.close();
        session = HNSqlSession.openSession(app, xml.getPath(), false);
        // After reopening, the uncommitted t3 row is not found.
        assertTrue(session.selectListWithQueryId("selectNoteByTitle", row("title", "t3")).isEmpty());
        session.close();
    }
}
