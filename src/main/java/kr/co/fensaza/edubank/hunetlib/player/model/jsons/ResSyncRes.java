/*
 * Wraps the list of SyncNewResult entries found under the JSON key result.
 */
package kr.co.fensaza.edubank.hunetlib.player.model.jsons;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class ResSyncRes {
    @SerializedName("result")
    private ArrayList<SyncNewResult> result;

    /**
     * Returns null until set, since the field has no initializer.
     */
    public ArrayList<SyncNewResult> getResult() {
        return result;
    }

    public void setResult(ArrayList<SyncNewResult> result) {
        this.result = result;
    }

}
