/*
 * Combines the current connection type and the user's stored mobile-data consent into one status
 * code, and maps that code to message strings. getNetworkSettings reads the access flags from
 * SQLite and the connection type from Network. setOnMovieStatus turns the movie flag on, so later
 * checks on mobile report it as on. The three message methods each map a status to a string
 * resource, for network changes, for playback and for downloads.
 */
package kr.co.fensaza.edubank.hunetlib.utility;

import android.content.Context;

import kr.co.fensaza.edubank.hunetlib.R;
import kr.co.fensaza.edubank.hunetlib.net.Network;
import kr.co.fensaza.edubank.hunetlib.sqlite.SQLiteManager;
import kr.co.fensaza.edubank.hunetlib.sqlite.models.AccessModel;

/**
 * 플레이어모듈에 사용자가 접속한 네트웍 설정에 따라 달라지는 메세지들을 처리하는 함수
 */

public class PlayerMessageUtility {
    /**
     * Status codes returned by getNetworkSettings and accepted by the message methods. Codes 1 to
     * 4 occur only on a mobile connection and combine the alarm flag (access_text) with the movie
     * flag (access_mov).
     */
    public final static int NETWORK_OFFLINE = -1;
    public final static int NETWORK_WIFI = 0;
    public final static int NETWORK_ALARM_OFF_MOVIE_OFF = 1;
    public final static int NETWORK_ALARM_OFF_MOVIE_ON = 2;
    public final static int NETWORK_ALARM_ON_MOVIE_OFF = 3;
    public final static int NETWORK_ALARM_ON_MOVIE_ON = 4;


    /**
     * Wi-Fi is checked first, so it wins when a mobile connection is also up. On 3G or WiMAX a
     * flag counts as on only when it equals "1"; any other value, null included, counts as off.
     * For example, access_text "0" and access_mov "1" give NETWORK_ALARM_OFF_MOVIE_ON (2). With
     * neither connection the result is NETWORK_OFFLINE.
     */
    public static int getNetworkSettings(Context context) {
        AccessModel access = SQLiteManager.getInstance(context).GetAccessData();
        int status;
        if(Network.connectWifiConfirm(context)) {
            status = NETWORK_WIFI;
        } else {
            if(Network.connect3GConfirm(context) || Network.connectWimaxConfirm(context)) {
                if((!"1".equals(access.access_text)) && (!"1".equals(access.access_mov))) {
                    status = NETWORK_ALARM_OFF_MOVIE_OFF;
                } else if((!"1".equals(access.access_text)) && ("1".equals(access.access_mov))) {
                    status = NETWORK_ALARM_OFF_MOVIE_ON;
                } else if(("1".equals(access.access_text)) && (!"1".equals(access.access_mov))) {
                    status = NETWORK_ALARM_ON_MOVIE_OFF;
                } else if(("1".equals(access.access_text)) && ("1".equals(access.access_mov))) {
                    status = NETWORK_ALARM_ON_MOVIE_ON;
                } else {
                    status = NETWORK_OFFLINE;
                }
            } else {
                status = NETWORK_OFFLINE;
            }
        }
        return status;
    }
    /**
     * Reads, changes and writes back the whole access row, so access_text keeps its stored value.
     * On mobile, getNetworkSettings then returns 2 or 4.
     */
    public static void setOnMovieStatus(Context context) {
        SQLiteManager sqlManager = SQLiteManager.getInstance(context);
        AccessModel access = sqlManager.GetAccessData();
        access.access_mov = "1";
        sqlManager.SetAccessData(access);
    }

    /**
     * Every known status except NETWORK_ALARM_ON_MOVIE_ON gets the same general network-change
     * string. Any value outside the six codes returns an empty string.
     */
    public static String getNetworkChangeMessage(Context context, int status) {
        String msg = "";
        switch(status) {
            case NETWORK_OFFLINE:
                msg = context.getResources().getString(R.string.play_msg_network_change);
                break;
            case NETWORK_WIFI:
                msg = context.getResources().getString(R.string.play_msg_network_change);
                break;
            case NETWORK_ALARM_OFF_MOVIE_OFF:
                msg = context.getResources().getString(R.string.play_msg_network_change);
                break;
            case NETWORK_ALARM_OFF_MOVIE_ON:
                msg = context.getResources().getString(R.string.play_msg_network_change);
                break;
            case NETWORK_ALARM_ON_MOVIE_OFF:
                msg = context.getResources().getString(R.string.play_msg_network_change);
                break;
            case NETWORK_ALARM_ON_MOVIE_ON:
                msg = context.getResources().getString(R.string.play_msg_network_change_alarm_on_movie_on);
                break;
        }
        return msg;
    }

    /**
     * Each status has its own playback resource. A value outside -1..4 matches no case and returns
     * an empty string.
     */
    public static String getPlayMessage(Context context, int status) {
        String msg = "";
        switch(status) {
            case NETWORK_OFFLINE:
                msg = context.getResources().getString(R.string.play_msg_network_offline);
                break;
            case NETWORK_WIFI:
                msg = context.getResources().getString(R.string.play_msg_network_wifi);
                break;
            case NETWORK_ALARM_OFF_MOVIE_OFF:
                msg = context.getResources().getString(R.string.play_msg_network_alarm_off_movie_off);
                break;
            case NETWORK_ALARM_OFF_MOVIE_ON:
                msg = context.getResources().getString(R.string.play_msg_network_alarm_off_movie_on);
                break;
            case NETWORK_ALARM_ON_MOVIE_OFF:
                msg = context.getResources().getString(R.string.play_msg_network_alarm_on_movie_off);
                break;
            case NETWORK_ALARM_ON_MOVIE_ON:
                msg = context.getResources().getString(R.string.play_msg_network_alarm_on_movie_on);
                break;
        }
        return msg;
    }
    /**
     * Same mapping as getPlayMessage, but it uses the download message resources.
     */
    public static String getDownloadMessage(Context context, int status) {
        String msg = "";
        switch(status) {
            case NETWORK_OFFLINE:
                msg = context.getResources().getString(R.string.download_msg_network_offline);
                break;
            case NETWORK_WIFI:
                msg = context.getResources().getString(R.string.download_msg_network_wifi);
                break;
            case NETWORK_ALARM_OFF_MOVIE_OFF:
                msg = context.getResources().getString(R.string.download_msg_network_alarm_off_movie_off);
                break;
            case NETWORK_ALARM_OFF_MOVIE_ON:
                msg = context.getResources().getString(R.string.download_msg_network_alarm_off_movie_on);
                break;
            case NETWORK_ALARM_ON_MOVIE_OFF:
                msg = context.getResources().getString(R.string.download_msg_network_alarm_on_movie_off);
                break;
            case NETWORK_ALARM_ON_MOVIE_ON:
                msg = context.getResources().getString(R.string.download_msg_network_alarm_on_movie_on);
                break;
        }
        return msg;
    }
}
