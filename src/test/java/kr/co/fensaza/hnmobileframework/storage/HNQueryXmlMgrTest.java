/*
 * Writes small query XML files into the app's files directory and opens them through
 * HNSqlSession.openSession. The tests check that the version element sets the session's DB version
 * and that create elements make their tables. Inserts and selects named by query id must then run
 * against those tables. setUp clears the static mInstance of HNQueryXmlMgr and HNSqlMapClient, so
 * each test parses its own file instead of reusing one loaded by an earlier test.
 */
package kr.co.fensaza.hnmobileframework.storage;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;

import kr.co.fensaza.stub.HostRunner;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The query XML's tables and version as the db bridge call's session (HNSqlSession) opens them. */
@RunWith(HostRunner.class)
public class HNQueryXmlMgrTest {
    /**
     * Set again before each test from the Robolectric application.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Both singletons are reset by reflection. Without this, a session opened in one test
        // could keep the queries and version parsed from another test's file.
        ReflectionHelpers.setStaticField(HNQueryXmlMgr.class, "mInstance", null);
        ReflectionHelpers.setStaticField(HNSqlMapClient.class, "mInstance", null);
    }

    private File xml(String name, String body) throws Exception {
        File f = new File(app.getFilesDir(), name);
        // Wraps the body in an XML declaration and a queries root and writes it as UTF-8,
        // replacing any file of that name.
        Files.write(f.toPath(), ("<?xml version=\"1.0\" encoding=\"utf-8\"?><queries>" + body + "</queries>").getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /**
     * A one-column parameter map keyed v, matching the #v# placeholders in the queries.
     */
    private static HashMap<String, String> row(String v) {
        HashMap<String, String> m = new HashMap<>();
        m.put("v", v);
        return m;
    }

    @Test
    public void tablesOfEveryVersionUpToTenAreCreated() throws Exception {
        // Declares db_version 10 with tables created at versions 2 and 10. Opening a fresh
        // database must run both creates, not only the one at the top version.
        File f = xml("q.xml", "<version db_version=\"10\"/>"
                + "<create id=\"t2\" dbVersion=\"2\">CREATE TABLE T2 (v TEXT)</create>"
                + "<create id=\"t10\" dbVersion=\"10\">CREATE TABLE T10 (v TEXT)</create>"
                + "<insert id=\"insertT2\">INSERT INTO T2 (v) VALUES (#v#)</insert>"
                + "<insert id=\"insertT10\">INSERT INTO T10 (v) VALUES (#v#)</insert>");
        HNSqlSession s = HNSqlSession.openSession(app, f.getPath(), false);
        // The version comes back as the string from the version element.
        assertEquals("10", s.getDBVersion());
        // Each insert returns 1 row. That can only happen if the matching table was created.
        assertEquals(1, s.insertWithQueryId("insertT10", row("a")));
        assertEquals(1, s.insertWithQueryId("insertT2", row("b")));
        s.close();
    }

    @Test
    public void anIncludedFileAddsItsQueriesAndKeepsTheMainFilesTablesAndVersion() throws Exception {
        // The included file has its own version 1 and only a select against the main file's table.
        File part = xml("part.xml", "<version db_version=\"1\"/>"
                + "<select id=\"selectMain\">SELECT v FROM T_MAIN WHERE v = #v#</select>");
        // The include comes before main's version element, so main's version 2 must win even
        // though it is read after the included file's version 1.
        File main = xml("main.xml", "<include value=\"" + part.getPath() + "\"/><version db_version=\"2\"/>"
                + "<create id=\"main\" dbVersion=\"1\">CREATE TABLE T_MAIN (v TEXT)</create>"
                + "<insert id=\"insertMain\">INSERT INTO T_MAIN (v) VALUES (#v#)</insert>");
        HNSqlSession s = HNSqlSession.openSession(app, main.getPath(), false);
        // The session reports main's version 2, not the included file's version 1.
        assertEquals("2", s.getDBVersion());
        assertEquals(1, s.insertWithQueryId("insertMain", row("x")));
        // The select, defined only in the included file, finds the row inserted through main's
        // query. Both files therefore feed the same query set and database.
        assertEquals("x", s.selectOneWithQueryId("selectMain", row("x")).get("v"));
        s.close();
    }
}
