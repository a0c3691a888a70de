package javazoom.upload;

import java.io.File;

/**
 * Told of the progress of an upload by the multipart parsers. The web application hands its
 * listeners to MultipartFormDataRequest in a Vector.
 */
public interface UploadListener
{
	/**
	 * Called once for each uploaded file, before its data is read.
	 * @param file the file being uploaded.
	 * @param contentLength the content length of the whole request.
	 * @param contentType the file's content type.
	 */
	public void fileUploadStarted(File file, int contentLength, String contentType);

	/**
	 * Called for each chunk of file data read.
	 * @param read the number of bytes in this chunk.
	 */
	public void dataRead(int read);
}
