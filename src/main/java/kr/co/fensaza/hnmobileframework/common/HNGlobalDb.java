/*
 * Defines DB_NAME, a constant database file name other classes can reference.
 */
package kr.co.fensaza.hnmobileframework.common;

public class HNGlobalDb {
	//Database info
    public static final String DB_NAME = "FensazaLib.db";
	
}
