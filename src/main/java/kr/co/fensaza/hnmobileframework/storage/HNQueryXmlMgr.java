/*
 * Loads SQL statements from an XML file, taken from app assets or a file path, into lookup tables
 * keyed by each element's id attribute. Select, update, delete and insert elements are fetched by
 * id. Create and alter elements are kept as node lists and filtered by their dbVersion attribute
 * on demand, and the version element supplies the database version. Include elements pull in
 * further XML files recursively. One shared instance is built on the first call, and later calls
 * return it whatever path they pass.
 */
package kr.co.fensaza.hnmobileframework.storage;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class HNQueryXmlMgr {
    private static HNQueryXmlMgr mInstance = null;
    private Context mContext;
    private NodeList mDbInfo = null;
    private NodeList mCreate = null,
                        mAlter = null;
    private Hashtable<String, String> mSelect = new Hashtable<>(),
            mUpdate = new Hashtable<>(),
            mDelete = new Hashtable<>(),
            mInsert = new Hashtable<>();

    private HNQueryXmlMgr(Context context, String xmlPath, boolean isAssets) throws Exception{
        this.mContext = context;
        this.init(xmlPath, isAssets);
    }

    /**
     * If construction throws, mInstance stays null, so the next call tries again with its own
     * arguments.
     */
    public static HNQueryXmlMgr getHNQueryXmlMgr(Context context, String xmlPath, boolean isAssets) throws Exception{
        if(mInstance == null)
            mInstance = new HNQueryXmlMgr(context, xmlPath, isAssets);

        return mInstance;
    }

    private void init(String xmlPath, boolean isAssets) throws Exception{
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder = factory.newDocumentBuilder();
        Document document = builder.parse(isAssets ? this.mContext.getAssets().open(xmlPath) : new FileInputStream(new File(xmlPath)));

        //getItem
        NodeList select = document.getElementsByTagName("select"),
                update = document.getElementsByTagName("update"),
                delete = document.getElementsByTagName("delete"),
                insert = document.getElementsByTagName("insert"),
                include = document.getElementsByTagName("include");

        //addEmbedded File
        addEmbeddedXmlFile(include);

        // Included files are parsed first and also assign mDbInfo, mCreate and mAlter. These three
        // lines then point the fields at this file's nodes, so version, create and alter come only
        // from the outermost file.
        this.mDbInfo = document.getElementsByTagName("version");
        this.mCreate = document.getElementsByTagName("create");
        this.mAlter = document.getElementsByTagName("alter");

        // These lines run after the includes. When an included file and this file share an id,
        // this file's query overwrites the included one in the table.
        addItemFromXml(mSelect, select);
        addItemFromXml(mUpdate, update);
        addItemFromXml(mDelete, delete);
        addItemFromXml(mInsert, insert);
    }

    /*
    *   DB Version 정보
    */
    public Hashtable<String, String> getDbInfo(){
        Hashtable<String, String> dbInfo = new Hashtable<>();

        // Each version node overwrites the same key, so the last one wins, and with no version
        // element the table is empty. A node without db_version makes getNodeValue throw
        // NullPointerException.
        for(int i=0; i<this.mDbInfo.getLength(); i++){
            Node node = this.mDbInfo.item(i);
            dbInfo.put("db_version", node.getAttributes().getNamedItem("db_version").getNodeValue());
        }

        return dbInfo;
    }

    /*
    *   XML IncludeTag 을 분석하여 path 에 있는 XML 파일을 담는다.
    */
    private void addEmbeddedXmlFile(NodeList include) throws Exception{
        // Included paths are always opened as plain files, never from assets. Only paths
        // containing "xml" anywhere are followed, and nested includes recurse through init.
        for(int i=0; i<include.getLength(); i++){
            Node node = include.item(i);
            String xmlPath = node.getAttributes().getNamedItem("value").getNodeValue();

            if(xmlPath.contains("xml"))
                this.init(xmlPath, false);
        }
    }

    /*
    *   xml 파일로 부터 쿼리를 가져온다
    */
    private void addItemFromXml(Hashtable<String, String> queries, NodeList items){
        // Every element needs an id. A repeated id keeps the later element's text, and that text
        // keeps any whitespace around the statement.
        for(int i=0; i<items.getLength(); i++){
            Node itemNode = items.item(i);
            queries.put(itemNode.getAttributes().getNamedItem("id").getNodeValue(), itemNode.getTextContent());
        }
    }

    /*
    *   Select Query Bring...
    */
    public String selectForQueryId(String queryId) throws Exception{
        // An unknown id raises a checked Exception instead of returning null, and the three
        // lookups below do the same.
        if(!this.mSelect.containsKey(queryId))
            throw new Exception("찾을 수 없는 select id 입니다.");

        return this.mSelect.get(queryId);
    }

    /*
    *   Update Query Bring...
    */
    public String updateForQueryId(String queryId) throws Exception{
        if(!this.mUpdate.containsKey(queryId))
            throw new Exception("찾을 수 없는 update id 입니다.");

        return this.mUpdate.get(queryId);
    }

    /*
    *   Delete Query Bring...
    */
    public String deleteForQueryId(String queryId) throws Exception{
        if(!this.mDelete.containsKey(queryId))
            throw new Exception("찾을 수 없는 delete id 입니다.");

        return this.mDelete.get(queryId);
    }

    /*
    *   Insert Query Bring...
    */
    public String insertForQueryId(String queryId) throws Exception{
        if(!this.mInsert.containsKey(queryId))
            throw new Exception("찾을 수 없는 insert id 입니다.");

        return this.mInsert.get(queryId);
    }

    /*
    *   Create Query Bring..
    */
    public Hashtable<String, String> getCreateQueries(){
        // A newVersion of -1 turns off filtering in getListValue, so every create element is
        // returned.
        return this.getCreateQueries(-1);
    }

    /**
     * The lower bound is above -1, so this keeps create elements with dbVersion from 0 up to
     * dbVersion. For dbVersion 2, versions 0, 1 and 2 are kept.
     */
    public Hashtable<String, String> getCreateQueries(int dbVersion){
        return this.getListValue(mCreate, "dbVersion", -1, dbVersion);
    }

    public Hashtable<String, String> getCreateQueries(int oldVersion, int newVersion){
        return this.getListValue(mCreate, "dbVersion", oldVersion, newVersion);
    }

    /*
    *   Alter Query Bring..
    */
    public Hashtable<String, String> getAlterQueries(int oldVersion, int newVersion){
        // The result is keyed by id, so two alter elements sharing an id collapse into the later
        // one.
        return this.getListValue(mAlter, "dbVersion", oldVersion, newVersion);
    }

    /*
    *   list Get
    */
    private Hashtable<String, String> getListValue(NodeList items, String dbVersion, int oldVersion, int newVersion){
        // A non-numeric dbVersion makes Integer.parseInt throw NumberFormatException out of this
        // method.
        Hashtable<String, String> createQueries = new Hashtable<>();
        for(int i=0; i<items.getLength(); i++){
            Node node = items.item(i);
            Node id = node.getAttributes().getNamedItem("id");
            Node dbVer = node.getAttributes().getNamedItem(dbVersion);

            // Without a version filter, dbVersion is not read, so it may be absent. Otherwise a
            // node is kept when its dbVersion is above oldVersion and at most newVersion, both
            // compared as numbers. For example, old 1 and new 3 keep "2" and "3" but not "1".
            if(newVersion == -1){
                createQueries.put(id.getNodeValue(), node.getTextContent());
            }else if(Integer.parseInt(dbVer.getNodeValue()) > oldVersion &&
                    Integer.parseInt(dbVer.getNodeValue()) <= newVersion){
                createQueries.put(id.getNodeValue(), node.getTextContent());
            }
        }

        return createQueries;
    }
}
