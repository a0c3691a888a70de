/*
 * Holds the name, content type and size of one uploaded file, and leaves reading and releasing its
 * bytes to subclasses through getData, getInpuStream and reset. The three fields are plain state
 * that either the three-argument constructor or the setters fill. Nothing here ties the stored
 * size to the data the subclass holds.
 */
package javazoom.upload;

import java.io.InputStream;

/**
 * An uploaded file, as a multipart parser gives it: its name, content type and size, with
 * its data supplied by the subclass of each parser.
 * @see javazoom.upload.parsing.CosUploadFile
 * @see javazoom.upload.parsing.StrutsUploadFile
 */
public abstract class UploadFile
{
	/**
	 * All three stay null or 0 until set, when the no-argument constructor is used.
	 */
	private String filename = null;
	private String contenttype = null;
	private long size = 0;

	/**
	 * Create an UploadFile whose name, content type and size are set later.
	 */
	public UploadFile()
	{
	}

	/**
	 * Create an UploadFile.
	 * @param filename the uploaded file's name.
	 * @param contenttype the uploaded file's content type.
	 * @param size the uploaded file's size in bytes.
	 */
	public UploadFile(String filename, String contenttype, long size)
	{
		this.filename = filename;
		this.contenttype = contenttype;
		// The size is taken as given; the cos parser passes the length of the bytes it actually
		// read.
		this.size = size;
	}

	/**
	 * Get the uploaded file's name.
	 * @return the file name.
	 */
	public String getFileName()
	{
		return filename;
	}

	/**
	 * Set the uploaded file's name.
	 * @param filename the file name.
	 */
	public void setFileName(String filename)
	{
		this.filename = filename;
	}

	/**
	 * Get the uploaded file's content type.
	 * @return the content type.
	 */
	public String getContentType()
	{
		return contenttype;
	}

	/**
	 * Set the uploaded file's content type.
	 * @param contenttype the content type.
	 */
	public void setContentType(String contenttype)
	{
		this.contenttype = contenttype;
	}

	/**
	 * Get the uploaded file's size.
	 * @return the size in bytes.
	 */
	public long getFileSize()
	{
		return size;
	}

	/**
	 * Set the uploaded file's size.
	 * @param size the size in bytes.
	 */
	public void setFileSize(long size)
	{
		// No check is made that the size is non-negative or matches the length of getData().
		this.size = size;
	}

	/**
	 * Get the uploaded file's data.
	 * @return the file's bytes, or null when there are none.
	 */
	public abstract byte[] getData();

	/**
	 * Get a stream over the uploaded file's data.
	 * @return a new InputStream over the file's bytes, or null when there are none.
	 */
	public abstract InputStream getInpuStream();

	/**
	 * Release the uploaded file's data.
	 */
	public abstract void reset();
}
