package it.syreren.android.smypass.webservice;

import java.io.File;
import java.nio.charset.StandardCharsets;

public class WebServiceFile {
	File file;
	String fileHeaderOutputString;
	String fileFooterOutputString;
	
	/**
	 * If the File cannot be created, for example because filePath is null, every field stays null.
	 */
	public WebServiceFile(String fileKey, String filePath, Boolean isLast) {
		try {
			this.file = new File(filePath);
		} catch (Exception e) {
			return;
		}
		
        String lineEnd = "\r\n";
        String twoHyphens = "--";
        // This must equal the boundary that WebServiceAction declares in its Content-Type.
        String boundary = "----BoUnDaRyPriveZo";
		
        this.fileHeaderOutputString = twoHyphens + boundary + lineEnd +
        		"Content-Disposition: form-data; name=\"" + fileKey + "\"; filename=\""+
                this.file.getName() +"\"" + lineEnd +
                "Content-Type: application/octet-stream" + lineEnd +
                "Content-Transfer-Encoding: binary" + lineEnd + lineEnd;
        this.fileFooterOutputString = lineEnd;
        // Only the last file closes the body with the closing boundary. The others end with a line
        // break.
        if (isLast)
        	this.fileFooterOutputString += twoHyphens + boundary + twoHyphens;    	
	}
	
	public long getOutputStringLen() {
		// This is the file's bytes plus the UTF-8 bytes of its header and footer, as they are written.
		return file.length() + fileHeaderOutputString.getBytes(StandardCharsets.UTF_8).length + fileFooterOutputString.length();
	}
}
