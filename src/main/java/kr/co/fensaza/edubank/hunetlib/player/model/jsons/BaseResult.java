/*
 * Base model whose three public fields DuplicationResult and ResultListMap inherit.
 */
package kr.co.fensaza.edubank.hunetlib.player.model.jsons;

public class BaseResult {

    public int r;
    public String m;
    public String t;
}
