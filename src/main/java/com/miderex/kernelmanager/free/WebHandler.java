/*
 * Talks to a server over HTTP POST to fetch kernel lists and to send ratings, error reports,
 * download requests and hash queries. Every request goes through readURL, which builds a
 * form-encoded body from its flags and a Kernel, posts it, and returns the response body as one
 * string, or null on any failure. queryForKernel parses a list response as a JSON array, decodes
 * each element into a Kernel with Gson and keeps only active ones. In its broadcasting form it
 * delivers either the list or the error to the parent in an Intent with action
 * com.miderex.kernelmanager.WEB.
 */
package com.miderex.kernelmanager.free;

import android.content.Intent;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebHandler {
	/**
	 * Used only to send broadcasts. The constructor with no arguments leaves it null, so only the
	 * forms that return a result work with that constructor.
	 */
	private KernelManager parent;
	
	public WebHandler(KernelManager parent) {
		this.parent = parent;
	}
	
    public WebHandler() {
        
    }

    /**
     * Blocks on the network and returns the filtered list without broadcasting.
     */
    public ArrayList<Kernel> getKernelList(String device, String accountName) {
    	return queryForKernel(device, accountName, false);
    }
    
    /**
     * Returns nothing; the result, or a failure, arrives only as a broadcast sent through the
     * parent.
     */
    public void queryForKernel(String device, String accountName) {
    	queryForKernel(device, accountName, true);
    }

	/**
	 * The list address is resolveAddress("") followed by the URL-encoded device. On any exception
	 * it returns whatever it had collected before the exception, which is usually an empty list.
	 */
	private ArrayList<Kernel> queryForKernel(String device, String accountName, boolean broadcastList) {
    	ArrayList<Kernel> rval = new ArrayList<Kernel>();
    	try {
    		final String rawResult = readURLNoRating(KernelManager.resolveAddress("") + URLEncoder.encode(device), accountName);
    		JSONArray array = new JSONArray(rawResult);
    		Gson gson = new GsonBuilder().create();
    		if (array.length() > 0)
    		{
    			for(int x = 0; x < array.length(); x++)
    			{
    				JSONObject j = array.getJSONObject(x);
    				// Turns each element back into text so that Gson can map its keys through the
    				// @SerializedName annotations.
    				Kernel kernel = gson.fromJson(j.toString(), Kernel.class);

    				if (kernel.isActive()) {
    					rval.add(kernel);
    				}
    			}
    		}
    		if (broadcastList) {
	    		Intent intent = new Intent("com.miderex.kernelmanager.WEB");
		        // The list goes into the Intent as a Serializable extra, which works because
		        // Kernel implements Serializable.
		        intent.putExtra("array", rval);
		        parent.sendBroadcast(intent);
    		}    	    
    	} catch (JSONException e) {
    		// A failure broadcast carries failed=true and the exception text. A success broadcast
    		// has no failed extra, which is how receivers tell the two apart.
    		if (broadcastList) {
    			Intent intent = new Intent("com.miderex.kernelmanager.WEB");
    			intent.putExtra("failed", true);
    			intent.putExtra("failed_msg", e.toString());
    			parent.sendBroadcast(intent);
    		}
    		e.printStackTrace();
    	} catch (Exception ex) {
    		// catch all
    		if (broadcastList) {
    			Intent intent = new Intent("com.miderex.kernelmanager.WEB");
    			intent.putExtra("failed", true);
    			intent.putExtra("failed_msg", ex.toString());
    			parent.sendBroadcast(intent);
    		}
    		ex.printStackTrace();
    	}
    	return rval;
    }
    
    /**
     * Builds a temporary Kernel that only carries the hash and version. With all flags false, the
     * body is user-id, then type when it is non-empty, then version, because the address is the
     * base address.
     */
    public String queryKernelByHash(String accountName, String type, String hash, String version) {
    	Kernel k = new Kernel();
    	k.setDebugInfo(hash);
    	k.setVersion(version);
    	return readURL(KernelManager.resolveAddress(""), false, k, accountName, false, false, type);
    }
    
    /**
     * When type is empty, user-id is left out and the body starts with "&kernel-id=", followed by
     * version.
     */
    public String readURLForDownload(Kernel kernel, String accountName, String type) {
        return readURL(KernelManager.resolveAddress(""), false, kernel, accountName, true, false, type);
    }
    
    /**
     * The body is user-id, kernel-id, version, device, error, optional debug_info and app-version,
     * all read from kernel. Device, failure message and Android version must be non-null.
     */
    public String submitError(Kernel kernel, String errorMsg, String accountName) {
    	return readURL(KernelManager.resolveAddress(""), true, kernel, accountName, false, true, "");
    }

    /**
     * The body is user-id, then kernel= with the kernel's Gson JSON wrapped in brackets as a
     * one-element array, then version.
     */
    public String submitRating(Kernel kernel, String accountName) {
        return readURL(KernelManager.resolveAddress(""), true, kernel, accountName, false, false, "");
    }
    
    /**
     * No kernel is passed, so the body holds only user-id.
     */
    public String readURLNoRating(String address, String accountName) {
    	return readURL(address, false, null, accountName, false, false, "");
    }

    public String readURL(String address, boolean rate, Kernel kernel, String accountName, boolean getURL, boolean submitError, String type) {
        String rval = null;
        System.out.println(address);
        try {
        	URL url = new URL(address);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            // Turning on output makes HttpURLConnection send a POST.
            urlConnection.setDoOutput(true);
            // Only connecting is limited to 5000 ms; reading uses the connection's default.
            urlConnection.setConnectTimeout(5000);
            OutputStreamWriter wr = new OutputStreamWriter(urlConnection.getOutputStream());
            // POST data
            String toWrite = "";
	        // user-id is always sent except for a download request with an empty type.
	        if (!type.equalsIgnoreCase("") || !getURL || submitError) {
		        toWrite = "user-id=" + URLEncoder.encode(accountName);
		        if (!type.equalsIgnoreCase("")) {
		        	toWrite += "&type=" + URLEncoder.encode(type);
		        }
	        }
	        
	        // kernel-id takes priority: when rate is set together with getURL or submitError, no
	        // rating JSON is sent.
	        if (getURL || submitError) {
	        	toWrite += "&kernel-id=" + kernel.getId();
	        } else if (rate) {
	        	Gson gson = new GsonBuilder().create();
	        	toWrite += "&kernel=" + URLEncoder.encode("[" + gson.toJson(kernel) + "]");
	        }
	        
	        // Compares case-insensitively with the base address and dereferences kernel, so a call
	        // to that exact address needs a non-null kernel.
	        if (address.equalsIgnoreCase(KernelManager.resolveAddress(""))) {
	        	toWrite += "&version=" + kernel.getVersion();
	        }
	        
	        if (submitError) {
	        	toWrite += "&device=" + URLEncoder.encode(kernel.getDevice());
	        	toWrite += "&error=" + URLEncoder.encode(kernel.getFailureMessage());
	        	if (kernel.getDebugInfo() != null) {
	        		toWrite += "&debug_info=" + URLEncoder.encode(kernel.getDebugInfo());
	        	}
	        	toWrite += "&app-version=" + URLEncoder.encode(kernel.getAndroidVersion());
	        }
            wr.write(toWrite);
            wr.flush();
            // The body must be written and closed before getInputStream sends the request and
            // waits for the reply.
            wr.close();

            // Get the response
            BufferedReader rd = null;
            String line;
            // HttpURLConnection throws IOException here for error status codes, and the outer
            // catch turns that into null.
            InputStream in = new BufferedInputStream(urlConnection.getInputStream());
            rd = new BufferedReader(new InputStreamReader(in));
            String response = "";
            try {
                 while ((line = rd.readLine()) != null) 
                 {
                	
                	 // Lines are joined without separators, so "[\n{...}\n]" becomes "[{...}]",
                	 // which still parses as JSON.
                	 response += line;
                 }
                 rval = response;
             } catch (IOException e) {
                 e.printStackTrace();
             } finally {
            	 // Runs whether or not reading succeeded, so the stream is closed and the
            	 // connection released in both cases.
            	 try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
            	 urlConnection.disconnect();
             }
        } catch (Exception e) {
        	e.printStackTrace();
        	// Any failure while connecting, writing or reading makes the caller receive null.
        	rval = null;
        }
    	return rval;
    }
}
