/*
 * Holds one file to upload, with its name and an upload id that subclasses build into their
 * metadata and data URLs from a host name. getData reads the whole stream into memory and closes
 * it.
 */
package be.jalrovan.doip.ethernet.cloud.connection.file;

import be.jalrovan.doip.ethernet.cloud.InstallationId;
import be.jalrovan.doip.ethernet.cloud.exceptions.NoSuchDataFileException;
import be.jalrovan.doip.json.JSonReadWritable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public abstract class FileUploadDescription extends JSonReadWritable {
	InputStream fileInputStream;
	String fileName;
	InstallationId installationId;
	/**
	 * Upload id, 0 until a subclass sets it; subclasses insert it into the URLs they build.
	 */
	long mDataId = 0;

	public FileUploadDescription() {
	}

	public FileUploadDescription(InputStream fileInputStream, String fileName) {
		this.fileInputStream = fileInputStream;
		this.fileName = fileName;
	}

	public abstract URL getMetaDataUrl(byte httpMethod, String baseHostName) throws MalformedURLException;

	public abstract URL getDataUrl(String baseHostName) throws MalformedURLException;

	public String toString() {
		return "Upload file: " + fileName;
	};

	/**
	 * Copies the stream in 1024-byte chunks. Any failure, including a null stream, is caught and
	 * turned into a NoSuchDataFileException. The stream is closed whether the read succeeds or
	 * fails.
	 */
	public byte[] getData() throws NoSuchDataFileException {
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			byte[] data = new byte[1024];
			int read;
			while ((read = fileInputStream.read(data)) != -1) {
				buffer.write(data, 0, read);
			}
			buffer.flush();
			data = buffer.toByteArray();
			buffer.close();
			return data;
		} catch (Exception e) {
		} finally {
			if (fileInputStream != null) {
				try {
					fileInputStream.close();
				} catch (IOException ioe) {
				}
			}
		}
		throw new NoSuchDataFileException("Failed to read data for file: " + fileName);
	}

	public String getFileName() {
		return fileName;
	}

}
