/*
 * Plain mutable holder of five public string fields, all null until assigned.
 */
package kr.co.fensaza.edubank.hunetlib.sqlite.models;

public class AccessModel {
    public String id;
    public String access_mov;
    public String push_type;
    public String access_text;
    public String external_memory;
}
