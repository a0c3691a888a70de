/*
 * Exception carrying a message string that reports why an upload request could not be handled,
 * such as a null request.
 */
package javazoom.upload;

/**
 * Thrown when an upload request cannot be handled.
 */
public class UploadException extends Exception
{
	/**
	 * The message for a null request.
	 */
	public static String INVALIDREQUEST = "Invalid request";

	/**
	 * Create an UploadException.
	 * @param message the reason.
	 */
	public UploadException(String message)
	{
		super(message);
	}
}
