/*
 * Result model adding four string fields to those inherited from BaseResult.
 */
package kr.co.fensaza.edubank.hunetlib.player.model.jsons;

public class DuplicationResult extends BaseResult {
    public String result;
    public String guid;
    public String msg;
    public String code;
}
