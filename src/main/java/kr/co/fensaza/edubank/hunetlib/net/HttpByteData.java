/*
 * Fetches a URL's response body as raw bytes over HttpURLConnection, either by GET or by POST of
 * string pairs sent as a form-encoded body. Both paths read the response stream in 1024-byte
 * chunks into a ByteArrayOutputStream and return its contents. The public result field is shared
 * by both entry points and holds the body from the most recent call. GET runs on a separate thread
 * that the caller joins before returning, while POST runs on the caller's own thread.
 */
package kr.co.fensaza.edubank.hunetlib.net;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Hashtable;

/**
 * Http 데이터 송수신 클래스(byte)
 */
public class HttpByteData {
	
	private static final String TAG = "HttpByteData";
	/**
	 * Milliseconds, applied in get and post only as the read timeout; the connect timeout is never
	 * set here.
	 */
	private int timeout = 30000;
	
    /**
     * Overwritten by each call. In httpGetBytes it is written on the worker thread, and join makes
     * that write visible to the caller before it is returned.
     */
    public byte[] result;
    /**
     * Runs post on the calling thread, so any exception reaches the caller directly.
     */
    public byte[] httpPostBytes(String urlAddr, Hashtable<String, String> Params) throws Exception{
    	result = post(urlAddr, Params);
        return result;
    }
    
    public byte[] httpGetBytes(String urlAddr) throws Exception{
    	// The worker thread keeps the request off the caller's thread, but join blocks the caller
    	// until it ends. A failure is rethrown to the caller, as httpPostBytes does.
    	Exception[] error = new Exception[1];
    	Thread t = new Thread(){
    	    public void run(){
    	        try{
    	            result = get(urlAddr);
    	        }catch(Exception e){
    	        	e.printStackTrace();
    	        	error[0] = e;
    	        }
    	    }
    	};   
    	t.start();
    	t.join();
    	if (error[0] != null) throw error[0];
        return result;
    }
    private byte[] get(String urlAddr) throws Exception{
        
        byte[] readbyte = new byte[1024];      
        
        URL url = new URL(urlAddr);
        
        // Sets a process-wide JVM property, so every later HttpURLConnection in the app runs
        // without keep-alive, not just this one.
        System.setProperty("http.keepAlive", "false");
         
        HttpURLConnection conn = null;

        conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("GET");
        conn.setReadTimeout(timeout);
        conn.connect();
        
        
        // For a 4xx or 5xx status HttpURLConnection throws here, so an error body never reaches
        // the caller and the exception propagates instead.
        InputStream instr = conn.getInputStream();
        
        conn.getResponseCode();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        while(true){
            int readcount = instr.read(readbyte);
            // read returns -1 at end of stream; the check also stops on 0.
            if(readcount <= 0){
                break;
            }
            output.write(readbyte, 0, readcount);
        }
        
       output.close();
       instr.close();
       conn.disconnect();
       
       return output.toByteArray();
        
    }
    
    private byte[] post(String urlAddr, Hashtable<String, String> params) throws Exception{
       
       byte[] readbyte = new byte[1024];        
       StringBuilder postData = new StringBuilder();
       Log.d(TAG, "post... start ...");
       
       URL url = new URL(urlAddr);
       
       // Hashtable gives no fixed key order, so the order of pairs in the body can vary from call
       // to call.
       for(String param: params.keySet()){
           if(postData.length() != 0) postData.append('&');
           postData.append(URLEncoder.encode(param, "UTF-8")); 
           postData.append('=');                
           // A null value throws NullPointerException.
           postData.append(URLEncoder.encode(String.valueOf(params.get(param).toString()), "UTF-8"));
       }
       
       Log.d(TAG, "post... postDataBytes ...");
       byte[] postDataBytes = postData.toString().getBytes("UTF-8");
        
       System.setProperty("http.keepAlive", "false");
        
       // Byte count of the body; URL-encoding leaves it ASCII, so "a=가" is sent as "a=%EA%B0%80".
       String contentLength = String.valueOf(postDataBytes.length);
       HttpURLConnection conn = null;

       conn = (HttpURLConnection) url.openConnection();
       conn.setRequestMethod("POST");
       conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
       conn.setRequestProperty("Content-Length", contentLength);
       conn.setDoInput(true);
       conn.setDoOutput(true);       
       conn.setReadTimeout(timeout);      
       // Writing the body sends the request; the response is awaited when getInputStream is called
       // below.
       conn.getOutputStream().write(postDataBytes);
       
       Log.d(TAG, "post... openConnection ...");
       
       InputStream instr = conn.getInputStream();
       
       Log.d(TAG, "post... getInputStream after");
               
       ByteArrayOutputStream output = new ByteArrayOutputStream();
       while(true){
           int readcount = instr.read(readbyte);
           if(readcount <= 0){
               break;
           }
           output.write(readbyte, 0, readcount);
       }
       
       output.close();
       instr.close();
       conn.disconnect();

       Log.d(TAG, "post... return OK");
       return output.toByteArray();
       
    }
}
