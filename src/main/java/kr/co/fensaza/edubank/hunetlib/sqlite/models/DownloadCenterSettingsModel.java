/*
 * Plain settings holder; the company sequence starts at zero and each text field at an empty
 * string.
 */
package kr.co.fensaza.edubank.hunetlib.sqlite.models;

public class DownloadCenterSettingsModel {
    public int company_seq = 0;
    public String tab1_text = "";
    public String tab2_text = "";
    public String only_imagine_yn = "";
}
