/*
 * Downloads a resource to a file, either through HttpRequest's asynchronous downloader with a
 * callback or synchronously on a background thread with retries. The synchronous path is layered:
 * the public downloadSync picks URLs and retries, innerDownloadSync fetches one URL into a temp
 * file named after the resource and checks its MD5, and the private downloadSync streams the HTTP
 * body. Results pass between them as the int codes below, and innerDownloadSync deletes its temp
 * file before returning once the download has been attempted.
 */
package com.belnovio.android.resource;

import com.belnovio.android.common.BaseContentProvider;
import com.belnovio.android.net.util.HttpRequest;
import com.belnovio.android.util.AnalyticsHelper;
import com.belnovio.android.util.MD5Util;
import com.belnovio.android.util.Utility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class ResourceDownloader {

	/**
	 * kDownloadSuccess is zero and every other value is a failure.
	 */
	public static final int kDownloadSuccess = 0;
	public static final int kDownloadErr = 1;
	public static final int kCheckSumErr = 2;
	
	/**
	 * Folder for in-progress files; the resource name is used as the file name inside it.
	 */
	private File mTmpDir = null;
	
	public ResourceDownloader(File tmpDir){
		mTmpDir = tmpDir;
	}
	
	/**
	 * download() passes this to FileDownloadCallback; it takes a File on success or an Exception
	 * on failure.
	 */
	public interface IResourceDownloadListener{
		public void onSuccess(File result);
		public void onFail(Exception exception);
	}
	/**
	 * Read timeout of 30 seconds, in milliseconds, set on each connection.
	 */
	private static final int READTIMEOUT = 30*1000;
	private static final String HTTPMETHOD_GET = "GET";
	/**
	 * Must run off the main thread. Deletes and recreates outputFile, then streams the GET body
	 * into it in 1024-byte chunks until end of stream or a thread interrupt. Any exception yields
	 * kDownloadErr.
	 */
	private int downloadSync(String urlStr, File outputFile) {
		if(Utility.isInUIThread()){
			throw new IllegalStateException("sync download process may not allow to run on main thread");
		}
		
		if(Utility.stringIsEmpty(urlStr))
			throw new IllegalArgumentException("download url is empty");
		
		int nRet = kDownloadSuccess;
		InputStream in = null;
		HttpURLConnection connection = null;
		FileOutputStream cacheFileOutputStream = null;
		long cur_length = 0;
				
		if(outputFile.exists())
			outputFile.delete();
		try {
			outputFile.createNewFile();
		} catch (IOException e1) {
			e1.printStackTrace();
		}  
		
		try {
			URL url = new URL(urlStr);
			connection = (HttpURLConnection)url.openConnection();
            HttpRequest.setMethod(connection, HTTPMETHOD_GET);
            connection.setReadTimeout(READTIMEOUT);
            try{
				in = connection.getInputStream();
				Utility.LogD("Debug", "contentEncoding: " + connection.getContentEncoding());
				// Read the data 
				cur_length = 0;
				int read_num = 0;
				byte[] buf = new byte[1024];
				cacheFileOutputStream = new FileOutputStream(outputFile);
				// An interrupt stops the copy between chunks and leaves a partial file, which the
				// check below then judges.
				while (!Thread.currentThread().isInterrupted()) {
				read_num = in.read(buf);
				    if (read_num <= 0)
					break;
				    cacheFileOutputStream.write(buf, 0, read_num);
				    cur_length += read_num;
				}
				
				// An incomplete (or interrupted) transfer counts as a failure
				int contentLength = connection.getContentLength();
				// With a declared length the byte count must match: 5000 declared and 4096
				// received gives kDownloadErr. With no declared length (-1), only an interrupt
				// marks failure.
				if(contentLength >= 0 ? cur_length != (long)contentLength : Thread.currentThread().isInterrupted()){
					nRet = kDownloadErr;
				}else{
					nRet = kDownloadSuccess;
				}

			}catch (IOException e) {
			    e.printStackTrace();
			    nRet = kDownloadErr;
			}catch (Exception e) {
			    nRet = kDownloadErr;
			}finally{
				if(in != null){
					try{
						in.close();
					}catch(Exception e){
					}
				}
				if(cacheFileOutputStream != null){
					try{
						cacheFileOutputStream.flush();
						cacheFileOutputStream.close();
					}catch(Exception e){
					}
				}
				cacheFileOutputStream = null;
			}
            // Returning here still runs the outer finally, so the connection is disconnected on
            // every path.
            if(nRet != kDownloadSuccess){
            	return nRet;
            }
		}catch (Exception e) {
	   	  	e.printStackTrace();
	   	  	nRet = kDownloadErr;
	   	}finally{
	   		if(connection != null)
	            connection.disconnect();
	   	}
		
	   	return nRet;
	}
	
	
    /**
     * Checks the source, then has HttpRequest fetch into the temp file; FileDownloadCallback gets
     * the temp file, listener, source and destination to finish the job.
     */
    public void download(final File outputFile, IResourceInfo source, final IResourceDownloadListener listener){
    	if(source == null)
    		throw new NullPointerException("input null");
    		
    	String urlStr = source.getUrl();
    	if(Utility.stringIsEmpty(urlStr))
    		throw new IllegalArgumentException("download url is empty");
    	
    	String resourceName = source.getName();
    	if(Utility.stringIsEmpty(resourceName))
    		throw new IllegalArgumentException("resource name is empty");
    	
    	final File tmpFile = new File(mTmpDir, resourceName);

    	HttpRequest.downloadFile(urlStr, tmpFile.getAbsolutePath(), false, new FileDownloadCallback(this, tmpFile, listener, source, outputFile));
    }
    /**
     * The url parameter lets the caller pass a mirror URL instead of source.getUrl().
     */
    private int innerDownloadSync(File outputFile, IResourceInfo source, String url) {
    	if(source == null)
    		throw new NullPointerException("input null");
    		
    	if(Utility.stringIsEmpty(url))
    		throw new IllegalArgumentException("download url is empty");
    	
    	String resourceName = source.getName();
    	if(Utility.stringIsEmpty(resourceName))
    		throw new IllegalArgumentException("resource name is empty");
    	
    	if(!mTmpDir.exists())
    		mTmpDir.mkdirs();
    	final File tmpFile = new File(mTmpDir, resourceName);
    	
    	int downloadRet = downloadSync(url, tmpFile);
    	if(downloadRet != kDownloadSuccess){
    		Utility.deleteFile(tmpFile);
    		return downloadRet;
    	}
    	
    	int checkSumRet = kDownloadSuccess;
    	// An empty expected MD5 skips the check, so any downloaded content is accepted.
    	String orignal_md5 = source.getMd5();
    	String file_md5 = MD5Util.getFileMD5Checksum(tmpFile);
    	if(!Utility.stringIsEmpty(orignal_md5) && !orignal_md5.equals(file_md5)){
    		checkSumRet = kCheckSumErr;
    	}
    	if(checkSumRet != kDownloadSuccess){
    		Utility.deleteFile(tmpFile);
    		return checkSumRet;
    	}
    	
    	// Success is judged by whether outputFile exists afterwards, not by a return value from
    	// the copy.
    	Utility.copyFile(tmpFile.getAbsolutePath(),
    			outputFile.getAbsolutePath(), true);
    	
    	downloadRet = outputFile.exists() ? downloadRet : kDownloadErr;
    	Utility.deleteFile(tmpFile);
    	return downloadRet;
    }
    
    /**
     * Up to three rounds. Each round tries every URL from convertCDNUrl in order, stopping at the
     * first success. If no provider is set or it returns no URLs, the round uses source.getUrl()
     * alone. The result of the last attempt is returned.
     */
    public int downloadSync(File outputFile, IResourceInfo source){
    	int retryCount = 0;
    	int nRet = kDownloadErr;
    	int origin_source_count = 0;
    	while(retryCount++ < 3){
	    	ArrayList<String> downloadSource = new ArrayList<String>();
	    	
	    	if(BaseContentProvider.Default != null)
	    	downloadSource = BaseContentProvider.Default.convertCDNUrl(source.getUrl());
	    	
	    	if(downloadSource != null && downloadSource.size() > 0){
	    		ArrayList<String> domains = new ArrayList<String>();
	    		// Ends as the index of the last URL tried. Success on the first mirror leaves 0,
	    		// so nothing is reported; failing the first and succeeding on the second leaves 1.
	    		origin_source_count = -1;
		    	for(String url : downloadSource){
		    		origin_source_count++;
		    		domains.add(Utility.getDomain(url));
		    		nRet = innerDownloadSync(outputFile, source, url);
		    		if(nRet == kDownloadSuccess){
		    			break;
		    		}
		    	}
		    	// Report when a mirror other than the first one had to be tried
		    	if(origin_source_count > 0){
		    		AnalyticsHelper.logCdnDownload(source.getUrl(), domains, origin_source_count, nRet == kDownloadSuccess);
		    	}
	    	}else{
		    	nRet = innerDownloadSync(outputFile, source, source.getUrl());
	    	}
	    	if(nRet == kDownloadSuccess){
				break;
			}
    	}
    	return nRet;
    }

}
