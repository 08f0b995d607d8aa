/*
 * Runs one HTTP request on an AsyncTask background thread: doInBackground calls postRequestData,
 * which opens urlConn from url, writes a body chosen by actionType, requires status 200, then
 * reads the reply into memory or streams it to a file. A parser chosen by expectedResponseType
 * then fills responseString, inputJSON or inputXML and sets result. Callers fill the public fields
 * (url, timeouts, actionType, expectedResponseType, output fields, Runnables) before execute,
 * because the background thread reads them directly. Write and read progress is stored in progress
 * and published to the weakly held delegate on the UI thread. Cancellation drops the delegate.
 */
package it.syreren.android.smypass.webservice;

import android.os.AsyncTask;

import com.privezo.alto.AltoReturnCode;
import com.privezo.alto.AltoReturnCode.Codes;
import com.privezo.alto.AltoUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebServiceAction extends AsyncTask<Void, Float, Void> {
	
	/**
	 * Receives progress as a fraction from 0 to 1, on the UI thread through onProgressUpdate.
	 */
	public interface WebServiceActionDelegate {
		public void didProgress(WebServiceAction action, float progress);
	}
	
	public enum WebServiceActionType {
		WEB_SERVICE_ACTION_REST_POST,
		WEB_SERVICE_ACTION_REST_DELETE,
		WEB_SERVICE_ACTION_REST_POST_STREAM,
		WEB_SERVICE_ACTION_REST_GET,
		WEB_SERVICE_ACTION_DOWNLOAD,
		WEB_SERVICE_ACTION_SOAP,
		WEB_SERVICE_ACTION_REST_POST_FORM_URL_ENCODED,
		WEB_SERVICE_ACTION_REST_POST_FORM_DATA
	};
	
	public enum WebServiceActionResponseType {
		WEB_SERVICE_ACTION_RESPONSE_TEXT,
		WEB_SERVICE_ACTION_RESPONSE_JSON,
		WEB_SERVICE_ACTION_RESPONSE_XML,
		WEB_SERVICE_ACTION_RESPONSE_HTML
	};
	
	//Runnables
	public Runnable parseTask;
	/**
	 * Run from onPostExecute on the UI thread without a null check, so it has to be set before
	 * execute.
	 */
	public Runnable postExecuteTask;
	public Runnable progressTask;
	/**
	 * Runs on the background thread after urlConn is opened and given its defaults but before the
	 * per-action settings, so a header set here stays unless a branch below sets the same one.
	 */
	public Runnable customizeConnectionTask;
	
	/**
	 * Last computed fraction of bytes written or read, shared by every writer and reader in this
	 * class.
	 */
	public float progress;
    /**
     * Held weakly so a pending request does not keep the receiver alive; null means no one is
     * notified.
     */
    private WeakReference<WebServiceActionDelegate> delegate;
    
    public String responseString;
    
    //Connection data
    public URL url;
    /**
     * Both timeouts go straight to HttpURLConnection, where 0 means wait without limit.
     */
    public int connectionTimeoutMS;
    public int readTimeoutMS;
    public String soapAction;
	
	public WebServiceActionType actionType;
	public WebServiceActionResponseType expectedResponseType;
	/**
	 * Must hold a DownloadedFile for WEB_SERVICE_ACTION_DOWNLOAD, because it is cast to that type
	 * without a check.
	 */
	public Object auxObject;
	
	/**
	 * Request bodies: outputJSON for POST and DELETE, outputBytes for POST_STREAM, outputXML for
	 * SOAP, outputString for both form types.
	 */
	public JSONObject outputJSON;
	public String outputString;
	public String outputXML;
	public byte[] outputBytes;
	
	/**
	 * writeOutputStream(String) appends these after whatever string body is written, whatever the
	 * action.
	 */
	public ArrayList<WebServiceFile> outputFiles;
	
	/**
	 * After a JSON parse this holds a JSONArray, a JSONObject or the String "true" or "false", so
	 * readers must check its type.
	 */
	public Object inputJSON;
	public String inputXML;
	
	//Result of the connection
	public AltoReturnCode result;
	/**
	 * Public so customizeConnectionTask and later code can reach the open connection.
	 */
	public HttpURLConnection urlConn;
	
	private byte[] responseData;
	
	/**
	 * Passed to setChunkedStreamingMode, so the body is sent in 50 KB chunks and need not be
	 * buffered to find its length.
	 */
	private final int DATA_CHUNK_SIZE = 50*1024;
	private final int READ_BUFFER_SIZE = 8*1024;
	private final int WRITE_BUFFER_SIZE = 8*1024;
	
	/**
	 * Sent only on WEB_SERVICE_ACTION_REST_GET requests.
	 */
	private String cookie;
	
	//Constructor
    public WebServiceAction() {
    }

    /**
     * A null argument clears the delegate, so no more progress is reported.
     */
    public void setDelegate(WebServiceActionDelegate newDelegate) {
        if (newDelegate != null) {
            delegate = new WeakReference<WebServiceActionDelegate>(newDelegate);
        } else {
            delegate = null;
        }
    }	
    
	//AsyncTask
	protected Void doInBackground(Void... params) {
		//connect
		result = postRequestData();
		//parse, if it's the case
		if (result.returnCode == Codes.WEB_SERVICE_MANAGER_OK) {
			// The download branch is reached only when expectedResponseType is none of JSON, XML
			// and TEXT, that is HTML or null.
			if (expectedResponseType == WebServiceActionResponseType.WEB_SERVICE_ACTION_RESPONSE_JSON) {
				result = parseJsonResponseData();
			} else if (expectedResponseType == WebServiceActionResponseType.WEB_SERVICE_ACTION_RESPONSE_XML) {
				result = parseXmlResponseData();
			} else if (expectedResponseType == WebServiceActionResponseType.WEB_SERVICE_ACTION_RESPONSE_TEXT) {
				result = parseTextResponseData();
			} else if (actionType == WebServiceActionType.WEB_SERVICE_ACTION_DOWNLOAD) {
				result = parseDownloadResponseData();
			}
		}
		//Secondary Runnable tasks
		if (this.parseTask != null && result.returnCode == Codes.WEB_SERVICE_MANAGER_OK)
			this.parseTask.run();
		return null;
	}
	
	protected void onPostExecute(Void tmp) {
		this.postExecuteTask.run();
	}
	
    protected void onProgressUpdate(Float... progress) {
        super.onProgressUpdate(progress);
        // Runs on the UI thread; only the first value of the varargs is delivered.
        if (this.delegate != null) {
        	//the delegate is weakly referenced and may have been collected
        	WebServiceActionDelegate currentDelegate = delegate.get();
        	if (currentDelegate != null) {
        		currentDelegate.didProgress(this, progress[0]);
        	}
        }
    }
    
	private AltoReturnCode postRequestData() {  
        try {
        	this.urlConn = (HttpURLConnection)this.url.openConnection();
        	this.urlConn.setDoInput(true);
        	this.urlConn.setUseCaches(false); 
        	this.urlConn.setConnectTimeout(this.connectionTimeoutMS);
        	this.urlConn.setReadTimeout(this.readTimeoutMS);
        	// Set before the action branches, so every body, including form data of unknown
        	// length, is streamed.
        	this.urlConn.setChunkedStreamingMode(DATA_CHUNK_SIZE);
        	
        	//Customize Connection
        	if (this.customizeConnectionTask != null)
        		this.customizeConnectionTask.run();
        	
        	//if post, add data
        	if (this.actionType == WebServiceActionType.WEB_SERVICE_ACTION_REST_GET) {
        		this.urlConn.setDoOutput(false);
        		urlConn.setRequestMethod("GET");
        		if (cookie != null) {
        			urlConn.setRequestProperty("Cookie", cookie);
        		}
        	} else if (this.actionType == WebServiceActionType.WEB_SERVICE_ACTION_REST_POST) {
        		this.urlConn.setDoOutput(true);
        		urlConn.setRequestMethod("POST");
        		if (this.outputJSON != null) {
        			urlConn.setRequestProperty("Content-Type", "application/json");
                    // Content-Length is the UTF-8 byte count, the same encoding writeOutputStream
                    // uses, so header and body agree.
                    urlConn.setRequestProperty("Content-Length", Integer.toString(this.outputJSON.toString().getBytes("UTF-8").length));
                    //write to connection
                    DataOutputStream wr = new DataOutputStream( urlConn.getOutputStream());
                    writeOutputStream(wr, this.outputJSON.toString());
                    wr.flush();
                    wr.close();
        		}
        	} else if (this.actionType == WebServiceActionType.WEB_SERVICE_ACTION_REST_DELETE) {
        		this.urlConn.setDoOutput(true);
        		urlConn.setRequestMethod("DELETE");
        		if (this.outputJSON != null) {
        			urlConn.setRequestProperty("Content-Type", "application/json");
                    urlConn.setRequestProperty("Content-Length", Integer.toString(this.outputJSON.toString().getBytes("UTF-8").length));
                    //write to connection
                    DataOutputStream wr = new DataOutputStream(urlConn.getOutputStream());
                    writeOutputStream(wr, this.outputJSON.toString());
                    wr.flush();
                    wr.close();
        		}
        	} else if (this.actionType == WebServiceActionType.WEB_SERVICE_ACTION_REST_POST_STREAM) {
        		
        		this.urlConn.setDoOutput(true);
        		this.urlConn.setRequestMethod("POST");
        		
        		// outputBytes must not be null here; an empty array sends the POST with no body
        		// and no Content-Type.
        		if (this.outputBytes.length > 0) {
        			urlConn.setRequestProperty("Content-Type", "application/octet-stream");
                    DataOutputStream wr = new DataOutputStream(this.urlConn.getOutputStream());
                    writeOutputStream(wr, this.outputBytes);
                    wr.flush();
                    wr.close();
        		}
        	} else if (this.actionType == WebServiceActionType.WEB_SERVICE_ACTION_DOWNLOAD) {
        		// A fresh connection replaces the one configured above, so chunked mode and the
        		// customization hook don't apply; the method stays the default GET.
        		this.urlConn = (HttpURLConnection)this.url.openConnection();
        		urlConn.setUseCaches(true);
            	this.urlConn.setConnectTimeout(this.connectionTimeoutMS);
            	this.urlConn.setReadTimeout(this.readTimeoutMS);

        	} else if (this.actionType == WebServiceActionType.WEB_SERVICE_ACTION_SOAP) {
        		this.urlConn.setDoOutput(true);
        		urlConn.setRequestMethod("POST");
        		if (this.outputXML != null) {
        			urlConn.setRequestProperty("Content-Type", "text/xml; charset=utf-8"); 
        			urlConn.setRequestProperty("SOAPAction", this.soapAction);

        			//write to connection
                    DataOutputStream wr = new DataOutputStream( urlConn.getOutputStream());
                    writeOutputStream(wr, this.outputXML);
                    wr.flush();
                    wr.close();
        		}
        	} else if (this.actionType == WebServiceActionType.WEB_SERVICE_ACTION_REST_POST_FORM_URL_ENCODED) {
        		this.urlConn.setDoOutput(true);
        		urlConn.setRequestMethod("POST");
        		if (this.outputString != null) {
        			urlConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    urlConn.setRequestProperty("Content-Length", Integer.toString(this.outputString.getBytes("UTF-8").length));
                    //write to connection
                    DataOutputStream wr = new DataOutputStream( urlConn.getOutputStream());
                    writeOutputStream(wr, this.outputString);
                    wr.flush();
                    wr.close();
        		}
        	} else if (this.actionType == WebServiceActionType.WEB_SERVICE_ACTION_REST_POST_FORM_DATA) {
        		// Must be the same boundary WebServiceFile writes into each file's header and
        		// footer, or the server can't split the parts.
        		final String boundary = "----BoUnDaRyPriveZo";
        		
        		this.urlConn.setDoOutput(true);
        		urlConn.setRequestMethod("POST");
        		if (this.outputString != null) {
        			urlConn.setRequestProperty("Connection", "Keep-Alive");                      
                    urlConn.setRequestProperty("Charset", "UTF-8");  
                    urlConn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
                    
                    // The field is replaced with the wrapped part named "data", so the body sent
                    // is this field's new value. Without files the closing boundary follows it;
                    // otherwise the last file writes it.
                    this.outputString = "--" + boundary + "\r\n" +
                    					"Content-Disposition: form-data; name=\"data\"\r\n\r\n" +
                    					this.outputString +
                    					"\r\n";
                    if (this.outputFiles == null || this.outputFiles.isEmpty())
                    	this.outputString += "--" + boundary + "--";
                    
                    //write to connection
                    DataOutputStream wr = new DataOutputStream(urlConn.getOutputStream());
                    writeOutputStream(wr, this.outputString);
                    wr.flush();
                    wr.close();
        		}
        	}
        	//connect
        	int serverResponseCode;
        	try {
        		// This call sends the request; failing here is reported as an HTTP error with code
        		// 0, unlike the outer NO_INTERNET case.
        		serverResponseCode = urlConn.getResponseCode();
        	} catch (IOException e) {
        		return new AltoReturnCode(Codes.WEB_SERVICE_MANAGER_ERROR_HTTP, 0);
        	}
        	// Only 200 counts as success; for example 201 or 204 comes back as an HTTP error
        	// carrying that code.
        	if (serverResponseCode != HttpURLConnection.HTTP_OK) {
        		return new AltoReturnCode(Codes.WEB_SERVICE_MANAGER_ERROR_HTTP, serverResponseCode);
        	}
        	
        	//read
        	int contentLength = urlConn.getContentLength();
        	
            InputStream is = urlConn.getInputStream();
            
            if (this.actionType == WebServiceActionType.WEB_SERVICE_ACTION_DOWNLOAD) {
            	DownloadedFile downloadedFile = (DownloadedFile)auxObject;
                // The folder is made before streaming; if that fails, nothing is downloaded.
                if (!AltoUtil.createFolderForFile(downloadedFile.localFilePath))
                	return new AltoReturnCode(Codes.WEB_SERVICE_MANAGER_ERROR_GENERIC);
                this.downloadInputStream(is, contentLength);
            } else {
                this.responseData = readInputStream(is, contentLength);
                // A cancelled read gives no data, which must not be parsed as a response.
                if (this.responseData == null)
                	return new AltoReturnCode(Codes.WEB_SERVICE_MANAGER_ERROR_GENERIC);
            }

    	} catch (final Exception e) {
    		// Any other failure, whether opening, writing, reading or a missing body field, is
    		// reported as no internet.
    		return new AltoReturnCode(Codes.WEB_SERVICE_MANAGER_NO_INTERNET, 0);
        }  
    	return new AltoReturnCode(Codes.WEB_SERVICE_MANAGER_OK);
    }
	
	private AltoReturnCode parseJsonResponseData() {
		// Throws if responseData is null; postRequestData only returns OK after filling it, except
		// for downloads.
		if (this.responseData.length == 0) {
			return new AltoReturnCode(Codes.WEB_SERVICE_MANAGER_ERROR_NO_DATA_FROM_SERVER);
		}
		
		this.responseString = new String(this.responseData);
		
		//check if it's a plain true or false...
		if (this.responseString.equalsIgnoreCase("\"true\"")) {
			// A bare quoted boolean is not valid JSON for either parser, so it is kept as a
			// String.
			this.inputJSON = "true";
		} else if (this.responseString.equalsIgnoreCase("\"false\"")) {
			this.inputJSON = "false";
		} else {
			//it is json
	        Boolean success = true;
	        try {
	            // An array is tried first; a body such as {"a":1} fails here and falls through to
	            // the object parse.
	            this.inputJSON = new JSONArray(new String(this.responseData, Charset.forName("UTF-8")));
	        } catch (JSONException e) {
	        	success = false;            	
	        }
	        
	        // The object parse runs only if inputJSON is still null, so a value left from an
	        // earlier use skips it.
	        if (this.inputJSON == null) {
	        	try {
	        		this.inputJSON = new JSONObject(new String(this.responseData, Charset.forName("UTF-8")));
	        	} catch (JSONException e) {
	        		return new AltoReturnCode(Codes.WEB_SERVICE_MANAGER_ERROR_PARSING);
	        	}
	        }
		}        	

        return new AltoReturnCode(Codes.WEB_SERVICE_MANAGER_OK);
	}
	
	private AltoReturnCode parseXmlResponseData() {
		if (this.responseData.length == 0) {
			return new AltoReturnCode(Codes.WEB_SERVICE_MANAGER_ERROR_NO_DATA_FROM_SERVER);
		}
		this.responseString = new String(this.responseData);
        
		// The body must begin exactly with an XML declaration; leading whitespace or a byte order
		// mark makes it a parsing error.
		if (this.responseString.startsWith("<?xml")) {
			this.inputXML = this.responseString;
			return new AltoReturnCode(Codes.WEB_SERVICE_MANAGER_OK);
		} else {
			return new AltoReturnCode(Codes.WEB_SERVICE_MANAGER_ERROR_PARSING);
		}
	}
	
	private AltoReturnCode parseTextResponseData() {
		if (this.responseData.length == 0) {
			return new AltoReturnCode(Codes.WEB_SERVICE_MANAGER_ERROR_NO_DATA_FROM_SERVER);
		}

		this.responseString = new String(this.responseData);
		
		// The text also travels in the return code, as well as in responseString.
		return new AltoReturnCode(Codes.WEB_SERVICE_MANAGER_OK, this.responseString);
	}
	
	private AltoReturnCode parseDownloadResponseData() {
		
		// The file was already written by downloadInputStream, so only a success code without data
		// is returned.
		return new AltoReturnCode(Codes.WEB_SERVICE_MANAGER_OK, null);
	}
	
	/**
	 * Collects the whole body in memory and returns null if the task is cancelled between reads.
	 */
	private byte[] readInputStream(InputStream is, int contentLength) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		
		byte[] chunk = new byte[READ_BUFFER_SIZE];
		int read;
		int progreso = 0;
		float currentProgress = 0;
		
		while (true) {
			read = is.read(chunk);

			if (read == -1)
				break;
			
			bos.write(chunk, 0, read);
			
			progreso += read;
			
			// Progress is reported only when the length is known. It is published after a rise of
			// more than 0.01 or at 1. With 10485760 bytes, each 8192-byte read adds about 0.00078,
			// so 12 reads give 0.0094 and none is sent, while the 13th gives 0.0102 and is sent.
			if (contentLength > 0) {
				this.progress = (float)progreso/contentLength;
				if ((this.progress - currentProgress) > 0.01f || this.progress == 1) {
					publishProgress(this.progress);
					currentProgress = this.progress;
				}
			}
			
			if (this.isCancelled()) {
				return null;
			}
		}
		bos.close();
		return bos.toByteArray();
    }
	
	/**
	 * Streams the body to downloadedFile.localFilePath and returns that path, or null on cancel,
	 * leaving a partial file.
	 */
	private String downloadInputStream(InputStream is, int contentLength) throws Exception {
		
		//get download info data
		DownloadedFile downloadedFile = (DownloadedFile) this.auxObject;
					
		//create folder if needed
		AltoUtil.createFolderForFile(downloadedFile.localFilePath);
		File outputFile = new File(downloadedFile.localFilePath);
		
		FileOutputStream fos = new FileOutputStream(outputFile);
		
		byte[] chunk = new byte[READ_BUFFER_SIZE];
		int read;
		float currentProgress = 0;
		int progreso = 0;
		
		// The file is closed on every way out, cancellation and errors included.
		try {
			while (true) {
				read = is.read(chunk);

				if (read == -1)
					break;
				
				fos.write(chunk, 0, read);
				
				progreso = progreso + read;
				
				if (contentLength > 0) {
					this.progress = (float)progreso/contentLength;
					if ((this.progress - currentProgress) > 0.01f || this.progress == 1) {
						publishProgress(this.progress);
						currentProgress = this.progress;
					}
				}
				
				if (this.isCancelled()) {
					return null;
				}
			}
			
	        fos.flush();
	        // Forces the written bytes to storage before the file is closed.
	        fos.getFD().sync();
		} finally {
			fos.close();
		}
		
		return downloadedFile.localFilePath;
    }
	
	/**
	 * Writes the string as UTF-8 and then every file in outputFiles, all on one progress scale;
	 * the stream is left open.
	 */
	private void writeOutputStream(DataOutputStream dos, String output) throws IOException {
		ByteArrayInputStream bis = new ByteArrayInputStream(output.getBytes("UTF-8"));
		
		long progreso = 0;
		float currentProgress = 0;
		
		
		// One denominator covers the string plus each file's header, body and footer, so string
		// and files share one progress scale. All are counted in the bytes written. For example,
		// 200 bytes plus a 10000-byte file with a 150-byte header and a 2-byte footer gives 10352.
		// Nothing has been read yet, so available() is the string's whole encoded length.
		int outputLength = bis.available();
				
		if (this.outputFiles != null) {
			for(WebServiceFile file : this.outputFiles) {
				outputLength += file.getOutputStringLen();
			}
		}
		
		byte[] chunk = new byte[WRITE_BUFFER_SIZE];
		int read;
		
		while (true) {
			read = bis.read(chunk);

			if (read == -1)
				break;
			
			dos.write(chunk, 0, read);
			
			progreso += read;
			if (outputLength > 0) {
				this.progress = (float)progreso /outputLength;
				
				if ((this.progress - currentProgress) > 0.01f || this.progress == 1) {
					publishProgress(this.progress);
					currentProgress = this.progress;
				}
			}
		}
		
		if (this.outputFiles != null) {
			for(WebServiceFile file : this.outputFiles) {
				// The running byte count passes through each file, so progress keeps rising across
				// the files rather than restarting.
				progreso = this.writeOutputFile(dos, file, outputLength, progreso);
			}
		}
		// The caller flushes and closes the stream: flushing an already closed stream fails.
    }
	
	/**
	 * Writes one file's header, body and footer and returns the updated byte count; only body
	 * bytes trigger progress.
	 */
	private long writeOutputFile(DataOutputStream dos, WebServiceFile file, long outputLength, long progreso) throws IOException {
		byte[] chunk = new byte[WRITE_BUFFER_SIZE];
		
		ByteArrayInputStream bis = new ByteArrayInputStream(file.fileHeaderOutputString.getBytes("UTF-8"));
		
		int read;
		// Starts at 0 for each file, so the first body chunk of every file usually publishes
		// progress.
		float currentProgress = 0;
		
		//header
		while (true) {
			read = bis.read(chunk);

			if (read == -1)
				break;
			
			dos.write(chunk, 0, read);
			
			// Header bytes raise the count without publishing, and the next body chunk reports
			// them.
			progreso += read;
		}
		
		//file body
		//stream from file			
		FileInputStream fis = new FileInputStream(file.file);
		// The file is closed on every way out, cancellation and errors included.
		try {
			while ((read = fis.read(chunk)) != -1) {
				
				dos.write(chunk, 0, read);
				
				progreso += read;
				if (outputLength > 0) {
					this.progress = (float)progreso /outputLength;
					
					if ((this.progress - currentProgress) > 0.01f || this.progress == 1) {
						publishProgress(this.progress);
						currentProgress = this.progress;
					}
				}
				
				if (this.isCancelled()) {
					// On cancel the shared output stream is closed here and the rest of the body
					// is not sent.
					dos.close();
					return progreso;
				}
			}
		} finally {
			fis.close();
		}
		
		bis = new ByteArrayInputStream(file.fileFooterOutputString.getBytes("UTF-8"));
		
		//footer
		while (true) {
			read = bis.read(chunk);

			if (read == -1)
				break;
			
			dos.write(chunk, 0, read);
			
			progreso += read;
		}
		return progreso;
    }
	
	/**
	 * Streams raw bytes; unlike the String overload it sends no files and closes dos itself.
	 */
	private void writeOutputStream(DataOutputStream dos, byte[] output) throws IOException {
		ByteArrayInputStream bis = new ByteArrayInputStream(output);
		
		long progreso = 0;
		float currentProgress = 0;
		
		
		long outputLength = output.length;
		
		byte[] chunk = new byte[WRITE_BUFFER_SIZE];
		int read;
		
		while (true) {
			read = bis.read(chunk);

			if (read == -1)
				break;
			
			dos.write(chunk, 0, read);

			if (outputLength > 0) {
				// With an empty array this is skipped, so no division by zero can occur.
				progreso += read;
				this.progress = (float)progreso /outputLength;
				
				if ((this.progress - currentProgress) > 0.01f || this.progress == 1) {
					publishProgress(this.progress);
					currentProgress = this.progress;
				}
			}
		}
		
		dos.close();
    }
	
	public void setCookie(String cookie) {
		this.cookie = cookie;
	}
	
	/**
	 * Both overloads clear the delegate; AsyncTask's default onCancelled(Result) calls
	 * onCancelled(), so clearing may happen twice, which does no harm.
	 */
	@Override
	protected void onCancelled(Void result) {
		super.onCancelled(result);
		this.handleCancel();
	}
	
	@Override
	protected void onCancelled() {
		super.onCancelled();
		this.handleCancel();
	}
	
	/**
	 * Clearing the delegate stops onProgressUpdate from reaching the receiver after cancellation.
	 */
	private void handleCancel() {
		//in every case remove delegate
		this.delegate = null;
    }	
}
