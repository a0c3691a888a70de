package javazoom.upload.parsing;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import javazoom.upload.UploadListener;

import org.apache.struts.upload.MultipartElement;
import org.apache.struts.upload.MultipartIterator;

/**
 * Struts Multipart Form data parser. 
 * Extends org.apache.struts.upload.MultipartIterator and add upload events management. 
 * @see javazoom.upload.parsing.StrutsMultipartParser
 */

public class StrutsMultipartIterator extends MultipartIterator
{
   public static String FILE_PREFIX="strts";
   private Vector listeners=null;

   /**
    * Constructor of iterator class on <code>HTTP</code> servlet request input stream
    * for multipart data parsing.
    * @param request HTTP servlet request.
    * @param bufferSize Disk buffer used to store data in temporary file.
    * @param maxSize maximum bytes size limit of content.
    * @param tempDir Temporary directory where uploaded file are stored.
    * @param listeners Vector for registering <code>UploadListener</code>
    * @throws IOException Can't handle multipart stream.
    */
   public StrutsMultipartIterator(HttpServletRequest request, int bufferSize, long maxSize, String tempDir,Vector listeners)
      throws IOException
   {
      super(request,bufferSize, maxSize, tempDir);
      this.listeners=listeners;
   }


   /**
    * Get next form element
    * @return MultipartElement object created or null if all elements processed.
    * @throws IOException Can't handle multipart data Input Stream.
    */
   public MultipartElement getNextElement() throws IOException
   {
      MultipartElement element=null;
      String encoding;
      // Iteration stops once the size limit is exceeded or the final boundary has been read. The
      // caller checks isMaxLengthExceeded itself to report the limit.
      if (this.isMaxLengthExceeded() || inputStream.isFinalBoundaryEncountered())
      {
         return null;
      }
      else
      {
         if (inputStream.isElementFile())
         {
            element = this.createFileMultipartElement();
         }
         else
         {
            encoding = this.getElementEncoding();
            element = this.createTextMultipartElement(encoding);
         }

         // Must run after the element is built, so that the next call starts at the following
         // part.
         inputStream.resetForNextBoundary();
         return element;
      }
   }

   
    /**
     * Stores an uploaded file on local disk.
     * @return MultipartElement created
     * @throws IOException Can't handle multipart data Input Stream.
     */
    protected MultipartElement createFileMultipartElement()throws IOException 
    {
		// The part's data is written to disk first. The name, filename and content type come from
		// the headers of the current part.
		File elementFile = createLocalFile();
		return new MultipartElement(inputStream.getElementName(), inputStream.getElementFileName() ,inputStream.getElementContentType(), elementFile );
    }


	/**
	 * Create file locally.
	 * @return File created in the temporary directory.
	 * @throws IOException Can't handle multipart data Input Stream.
	 */
	protected File createLocalFile() throws IOException
	{
        File elementFile=null;
        int i,read=0;
        BufferedOutputStream fos;
		
		// The file is created with a random name starting with FILE_PREFIX before listeners are
		// told, so fileUploadStarted receives a file that exists but is still empty.
		elementFile = File.createTempFile( FILE_PREFIX, null, new File(this.tempDir) );
		// Trigger fileUploadStarted event
		if (listeners != null)
		{
			UploadListener listener=null;
			for (i=0;i<listeners.size();i++)
			{
				listener=(UploadListener)listeners.elementAt(i);
				// Listeners get the content length of the whole request, not the size of this
				// file, which is not known until the part is read.
				listener.fileUploadStarted(elementFile,this.contentLength,inputStream.getElementContentType());
			}
		}		
		fos = new BufferedOutputStream (new FileOutputStream(elementFile),this.diskBufferSize);
		// If a read or a listener fails, the stream is still closed and the partly written file deleted.
		boolean written=false;
		try
		{
			byte[] buffer=new byte[this.diskBufferSize];
			// Each read returns at most diskBufferSize bytes. The loop ends on 0 or -1 at the part's
			// boundary.
			while ( (read = inputStream.read(buffer, 0,this.diskBufferSize) ) > 0 )
			{
				fos.write(buffer,0,read);
				// Feed UploadListeners
				if (listeners != null)
				{
					UploadListener listener=null;
					for (i=0;i<listeners.size();i++)
					{
						listener=(UploadListener)listeners.elementAt(i);
						// Listeners get only this chunk's byte count, for example 4096 for a full
						// default buffer, so any running total is kept by the listener.
						listener.dataRead(read);
					}
				}
			}
			fos.flush();
			written=true;
		}
		finally
		{
			fos.close();
			if (!written)
			{
				elementFile.delete();
			}
		}
		// A zero-length part leaves no file on disk. The File object is still returned, and
		// StrutsMultipartParser.addFileElement checks exists() to skip it.
		if (elementFile.length() == 0)
		{
			elementFile.delete();
		}
        return elementFile;
    }
}
