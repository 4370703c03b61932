/*
 * Downloads URLs as strings or into files under a fixed folder, using Apache HttpClient: GET when
 * no form pairs are given, and a form-encoded POST otherwise. The string download can run directly
 * or in an AsyncTask; the file download always runs in one. Each task works in doInBackground and
 * hands its result object to the matching listener in onPostExecute, and the file task also
 * reports bytes read through onProgressUpdate. Each listener is a single field, so setting one
 * replaces the last, and with none set the event is dropped. Errors travel in the result's
 * exception field rather than being thrown.
 */
package kr.co.fensaza.MobileLearningCenterForPantech.EtcClass;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Component for downloading files from the Internet. 
 */
public class DownloadManager implements Downloader_Interface_Cls {
	/**
	 * Every file download path is appended to this folder, which ends in a slash, so callers pass
	 * a relative name.
	 */
	private static final String fileDir = "/sdcard/Fensaza/";
	
    /// <summary>
    /// Starts to download data from the specified resource into a file under fileDir.
    /// </summary>
	public void downloadFileAsync(String url, String path, ArrayList<NameValuePair> nameValuePairs)
    {       
        // The path is concatenated, not resolved: "x.mp4" becomes /sdcard/Fensaza/x.mp4, and a
        // path that climbs out with .. is rejected inside the task.
        new DownloadFileAsyncTask(nameValuePairs).execute(url, fileDir+path);
    }

    /// <summary>
    /// Downloads data from the specified resource as a string.
    /// </summary>
    public String downloadString(String url, ArrayList<NameValuePair> nameValuePairs) throws IOException
    {
        HttpClient client = new DefaultHttpClient();
        HttpUriRequest request = null;
        
        // A null list selects GET; an empty list still selects POST, with an empty body.
        if(nameValuePairs == null) request = new HttpGet(url);
        else
        {
        	request = new HttpPost(url);
        	((HttpPost) request).setEntity(new UrlEncodedFormEntity(nameValuePairs));
        }

        // BasicResponseHandler returns the body as a string and throws HttpResponseException, an
        // IOException, for status 300 or above. In the async task that exception ends up in the
        // result's exception field.
        return client.execute(request, new BasicResponseHandler());
    }

    /// <summary>
    /// Starts to download data from the specified resource as a string.
    /// </summary>
    public void downloadStringAsync(String url, ArrayList<NameValuePair> nameValuePairs)
    {    
    	// AsyncTask.execute must be called from the UI thread, and each task instance runs only
    	// once.
    	new DownloadStringAsyncTask(nameValuePairs).execute(url);
    }

    /// <summary>
    /// Raised when an asynchronous file download operation 
    /// completes or terminates with an exception.
    /// </summary>
    private OnDownloadFileCompletedListener mOnDownloadFileCompletedListener;
    public void setOnDownloadFileCompletedListener (
		OnDownloadFileCompletedListener listener)
    {
    	mOnDownloadFileCompletedListener = listener;
    }
    
    /**
     * Called from onPostExecute, so listeners run on the UI thread.
     */
    void invokeOnDownloadFileCompletedListener(
		DownloadFileCompleted event)
    {
    	if (mOnDownloadFileCompletedListener != null)
    		mOnDownloadFileCompletedListener.onDownloadFileCompleted(event);
    }

    /// <summary>
    /// Raised periodically to report on the status of an asynchronous 
    /// file download operation.
    /// </summary>
    private OnDownloadProgressChangedListener mOnDownloadProgressChangedListener;
    public void setOnDownloadProgressChangedListener (
		OnDownloadProgressChangedListener listener)
    {
    	mOnDownloadProgressChangedListener = listener;
    }
    
    /**
     * Called from onProgressUpdate on the UI thread; totalBytesToReceive is -1 while the server
     * has given no length.
     */
    void invokeOnDownloadProgressChangedListener(
    		long bytesReceived, long totalBytesToReceive)
    {
    	if (mOnDownloadProgressChangedListener != null)
    		mOnDownloadProgressChangedListener.onDownloadProgressChanged(bytesReceived, totalBytesToReceive);
    }

    /// <summary>
    /// Raised to report on the results of an asynchronous string download 
    /// operation.
    /// </summary>
    private OnDownloadStringCompletedListener mOnDownloadStringCompletedListener;
    public void setOnDownloadStringCompletedListener (
		OnDownloadStringCompletedListener listener)
    {
    	mOnDownloadStringCompletedListener = listener;
    }
    
    void invokeOnDownloadStringCompletedListener(
    		DownloadStringCompleted event)
    {
    	if (mOnDownloadStringCompletedListener != null)
    		mOnDownloadStringCompletedListener.onDownloadStringCompleted(event);
    }

    /// <summary>
    /// Async Task downloading the response of a URL as a string.
    /// </summary>
    private class DownloadStringAsyncTask extends AsyncTask<String, Void, DownloadStringCompleted> {
    	private ArrayList<NameValuePair>	nameValuePairs;  
    	
    	DownloadStringAsyncTask(ArrayList<NameValuePair> nameValuePairs) {
    		this.nameValuePairs = nameValuePairs;    	
    	}
    	
    	@Override
		protected DownloadStringCompleted doInBackground(String... address) {
    		DownloadStringCompleted completed = new DownloadStringCompleted();
    		try {
    			completed.text = downloadString(address[0], nameValuePairs);
    		}
    		catch (IOException e) {
    			// On IOException, text stays unset and exception holds the cause, so the listener
    			// must check which of the two is present.
    			completed.exception = e;
    		}
    		
    		return completed;
    	}
    	
    	@Override
		protected void onPostExecute(DownloadStringCompleted result) {
    		invokeOnDownloadStringCompletedListener(result);  
		
    	}
    }

    /// <summary>
    /// Async Task downloading a URL into a local file and reporting progress.
    /// </summary>
    private class DownloadFileAsyncTask extends AsyncTask<String, Long, DownloadFileCompleted> {
    	private ArrayList<NameValuePair>	nameValuePairs;
    	
    	static final int MAX_BUFFER_SIZE = 4096;

    	DownloadFileAsyncTask(ArrayList<NameValuePair> nameValuePairs) {
    		this.nameValuePairs = nameValuePairs;
    	}
    	
    	@Override
		protected DownloadFileCompleted doInBackground(String... address) {
    		DownloadFileCompleted completed = new DownloadFileCompleted();
    		
    		
    		//폴더가 없다면 생성
    		File file = new File(fileDir);
        	// The base folder is created first, so the canonical-path check and the file creation
        	// below have a parent directory.
        	if(file.isDirectory() == false) file.mkdirs();		
    		
    		
    		
            BufferedInputStream in = null;
            BufferedOutputStream writer = null;
            try {
                File outFile = new File(address[1]);
                // Rejects any target whose canonical path is not under the folder; for example
                // fileDir + "../x" resolves to /sdcard/x and fails.
                if (!isInsideFolder(file, outFile))
                    throw new IOException("Download path is outside " + fileDir + ": " + address[1]);

                HttpClient client = new DefaultHttpClient();
                HttpResponse response = null;
                
                if(nameValuePairs == null) response = client.execute(new HttpGet(address[0]));
                else
                {
                    HttpPost httppost = new HttpPost(address[0]);
                    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                    response = client.execute(httppost);
                }
                
                // A status of 300 or higher aborts before any file is created or opened.
                if (response.getStatusLine().getStatusCode() >= 300)
                    throw new HttpResponseException(response.getStatusLine().getStatusCode(), response.getStatusLine().getReasonPhrase());
                HttpEntity resEntity = response.getEntity();
                in = new BufferedInputStream(resEntity.getContent());

                if(!outFile.exists()) outFile.createNewFile();

                // FileOutputStream without append truncates an existing file, so an earlier
                // download is overwritten from the start.
                writer = new BufferedOutputStream(new FileOutputStream(outFile));
                // getContentLength returns -1 when the length is unknown, which selects the second
                // loop.
                long contentLength = resEntity.getContentLength();
                
                byte[] buffer = new byte[MAX_BUFFER_SIZE];
                // With a known length, reading stops when the count reaches it; an end of stream
                // before that throws EOFException, so a cut download finishes as an error.
                if (contentLength > -1) {
                	int readBytes = 0;
                	long totalreadBytes = 0;
                	
                	
                    // Example: a 10000-byte body read in 4096-byte chunks reports 4096, 8192 and
                    // then 10000.
                    while(contentLength > totalreadBytes) {
                    	readBytes = in.read(buffer);
                    	if (readBytes == -1) throw new EOFException("Connection closed after " + totalreadBytes + " of " + contentLength + " bytes");
                    	totalreadBytes = totalreadBytes + readBytes;
                    	Log.d("dd", "readBytes = " + totalreadBytes);
                    	publishProgress(totalreadBytes, contentLength);
                    	writer.write(buffer, 0, readBytes);
                    }
                } 
                else if (contentLength == -1) 
                {
                	int readBytes = 0;
                	long totalreadBytes = 0;
                	
                	// With an unknown length, reading runs to end of stream and each report gives
                	// -1 as the total. A final report then sets the total equal to the bytes
                	// received, so listeners can show completion.
                	while(true)
                	{
                    	readBytes = in.read(buffer);
                    	if(readBytes == -1) break;
                    	
                    	totalreadBytes = totalreadBytes + readBytes;
                    	Log.d("dd", "readBytes = " + totalreadBytes);
                    	publishProgress(totalreadBytes, contentLength);
                    	writer.write(buffer, 0, readBytes);
                	}
                	
                	publishProgress(totalreadBytes, totalreadBytes);
                }
                
                writer.flush();
                // file is set only after a full write and flush; on error it stays unset and
                // exception is filled.
                completed.file = outFile;
            }
            catch (IOException e) {
            	completed.exception = e;
            } 
            finally {
            	// Both streams are closed on success and on failure, and close errors are ignored.
            	try {
                    if (writer != null) writer.close();
                	if (in != null) in.close();
				} catch (IOException e) { }
            }
            
            return completed;
    	}
    	
    	private boolean isInsideFolder(File folder, File target) throws IOException {
    		// The trailing separator keeps a sibling folder such as /sdcard/Fensaza2 from matching
    		// the prefix.
    		String base = folder.getCanonicalPath() + File.separator;
    		return target.getCanonicalPath().startsWith(base);
    	}
    	
    	@Override
		protected void onProgressUpdate(Long... values) {
    		// values[0] is bytes received so far; values[1] is the total or -1.
    		invokeOnDownloadProgressChangedListener(values[0], values[1]);
    		
		}
    	
    	@Override
		protected void onPostExecute(DownloadFileCompleted result) {
    		invokeOnDownloadFileCompletedListener(result);  
		}        
    }
}
