package com.dordatec.binto.webservice;

import java.io.File;

import org.apache.http.entity.mime.content.FileBody;

/**
 * The purpose of this class is to group together a field name and File instance.
 */
public class PostedFileDescriptor {
	
	private String parameterName;
	private File file;
	
	public PostedFileDescriptor(String parameterName, File file) {
		this.parameterName = parameterName;
		this.file = file;
	}
	
	public File getFile() {
		return file;
	}
	

	public String getParameterName() {
		return parameterName;
	}

	public FileBody getFileBody() {
		// Every file is sent with the content type image/jpeg, whatever its real format, because
		// the type is fixed here rather than taken from the file.
		return new FileBody(file, "image/jpeg");
	}
}
