/*
 * Stores strings, numbers, booleans and string lists in the private SharedPreferences file
 * "hn_shared_pref". Each put writes through one shared Editor and calls apply, so the change is
 * visible in memory at once and is written to disk in the background. Getters fall back to the
 * given default on any exception. The deprecated getInstance() builds its own instance from
 * HNActivity.baseContext, while getInstance(Context) builds a separate one from the first context
 * passed. Both instances read and write the same file.
 */
package kr.co.fensaza.hnmobileframework.storage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

import kr.co.fensaza.hnmobileframework.base.HNActivity;

import org.json.JSONArray;

public class HNSimpleKVDataMgr {
    private static HNSimpleKVDataMgr mInstance = null;
    private SharedPreferences mPreferences;
    private SharedPreferences.Editor mEditor;
    private Context mContext;

    private HNSimpleKVDataMgr(){
        // baseContext is read when the holder class is first touched, so it must be set before the
        // first getInstance() call.
        this.mContext = HNActivity.baseContext;

        try{
            this.mPreferences = this.mContext.getSharedPreferences("hn_shared_pref", Context.MODE_PRIVATE);
            this.mEditor = this.mPreferences.edit();
        }catch (Exception e){
            e.printStackTrace();
            // The caught exception is replaced by a NullPointerException. Thrown from the holder's
            // static initializer, it reaches the caller as ExceptionInInitializerError.
            throw new NullPointerException("Context is null");
        }
    }
    private HNSimpleKVDataMgr(Context context){
        this.mContext = context;

        try{
            this.mPreferences = this.mContext.getSharedPreferences("hn_shared_pref", Context.MODE_PRIVATE);
            this.mEditor = this.mPreferences.edit();
        }catch (Exception e){
            e.printStackTrace();
            throw new NullPointerException("Context is null");
        }
    }

    @Deprecated
    public static HNSimpleKVDataMgr getInstance(){

        return Singleton.instance;
    }

    public static HNSimpleKVDataMgr getInstance(Context context){
        // Later calls ignore their context and return the first instance.
        if(mInstance == null){
            mInstance = new HNSimpleKVDataMgr(context);
        }

        return mInstance;
    }

    /*
    *   string value 를 put 한다
    */
    public void putString(String key, String value){
        this.mEditor.putString(key, value);
        this.mEditor.apply();
    }

    /*
    *   int value 를 put 한다
    */
    public void putInt(String key, int value){
        this.mEditor.putInt(key, value);
        this.mEditor.apply();
    }

    /*
    *   float value 를 put 한다
    */
    public void putFloat(String key, float value){
        this.mEditor.putFloat(key, value);
        this.mEditor.apply();
    }

    /*
    *   boolean value 를 put 한다
    */
    public void putBoolean(String key, boolean value){
        this.mEditor.putBoolean(key, value);
        this.mEditor.apply();
    }

    /*
    *   ArrayList index 추가
    */
    public void putArray(String key, ArrayList<String> valueList){
        // The list is stored as JSON array text. For example, a list of "a" and "b" becomes
        // ["a","b"], which getArrayForKey parses back. A null list throws NullPointerException.
        JSONArray array = new JSONArray();

        for(int i=0; i<valueList.size(); i++)
            array.put(valueList.get(i));

        String value = array.toString();
        if(value != null && !"".equals(value))
            this.mEditor.putString(key, value);

        this.mEditor.apply();
    }

    /*
    *   value Find
    */
    public String getStringForKey(String key, String defValue){
        String content = defValue;
        try{
            // A key holding a non-string value throws ClassCastException, which is swallowed so
            // that defValue comes back. The other getters behave the same way.
            content = mPreferences.getString(key, defValue);
        }catch (Exception e){
        }

        return content;
    }

    /*
    *   int value Get
    */
    public int getIntForKey(String key, int defValue){
        int intValue = defValue;

        try{
            intValue = mPreferences.getInt(key, defValue);
        }catch (Exception e){
        }

        return intValue;
    }

    /*
    *   float value Get
    */
    public float getFloatForKey(String key, float defValue){
        float floatValue = defValue;

        try{
            floatValue = mPreferences.getFloat(key, defValue);
        }catch (Exception e){
        }

        return floatValue;
    }

    /*
    *   boolean value Get
    */
    public boolean getBooleanForKey(String key, boolean defValue){
        boolean booleanValue = defValue;

        try{
            booleanValue = mPreferences.getBoolean(key, defValue);
        }catch (Exception e){
        }

        return booleanValue;
    }

    /*
    *   getArray
    */
    public ArrayList<String> getArrayForKey(String key, String defValue){
        ArrayList<String> valueList = new ArrayList<>();

        try{
            // defValue is parsed as JSON too, so it should be JSON array text such as "[]" or
            // null. A missing key with a null defValue gives an empty list.
            String value = mPreferences.getString(key, defValue);

            if(value != null){
                JSONArray array = new JSONArray(value);

                // optString turns non-string elements into their text form.
                for(int i=0; i<array.length(); i++)
                    valueList.add(array.optString(i));
            }
        }catch (Exception e){
            //파싱이 되지 않을시 애초에 값이 없다는 것임으로 길이가 0 인 ArrayList return 하면 된다.
            e.printStackTrace();
        }

        return valueList;
    }

    /*
    *   KV 삭제한다.
    */
    public void deleteValue(String key){
        this.mEditor.remove(key);
        this.mEditor.apply();
    }

    /*
    *   Preferences 에 있는 모든 값 삭제.
    */
    public void removeAllValue(){
        // This clears every key in "hn_shared_pref", including values written through the other
        // instance.
        this.mEditor.clear();
        this.mEditor.apply();
    }

    /**
     * Holder idiom: the JVM builds the instance lazily and only once, on the first access to
     * Singleton.instance.
     */
    private static class Singleton{
        @SuppressLint("StaticFieldLeak")
        private static HNSimpleKVDataMgr instance = new HNSimpleKVDataMgr();
    }
}
