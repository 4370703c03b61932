package kr.co.fensaza.hnmobileframework.common;

/**
 * This class is used  debugging mode
 *
 *
 */
public class HNGlobalHybrid {
    public static boolean DEBUG_MODE = false;   //디버깅모드
}
