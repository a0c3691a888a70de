package javazoom.upload.parsing;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.upload.MultipartElement;
import org.apache.struts.upload.MultipartRequestWrapper;

/**
 * Struts multipart form data Parser. This parser use org.apache.struts.upload.MultipartIterator to parse multipart
 * data from servlet request input stream. Be sure to call the <code>UploadFile.reset</code> method
 * whenever an instance of <code>UploadFile</code> retrieved is no longer needed
 * to free all resources (such as file handles in the temp directory).
 */

public class StrutsMultipartParser
{
  public static String MAXCONTENTLENGTHEXCEEDED="Max Content-Length exceeded";
  public static int DEFAULTBUFFERSIZE=4096;
  private Hashtable files;
  private Hashtable textParameters;
  private Hashtable allParameters;
  private Vector listeners=null;

  /**
   * Handles a file upload request.
   * <br>This is the main parsing method. It will feed
   * UploadListeners, file upload menager and request menager.
   * @param request Servlet http request.
   * @param listeners Vector of UploadListeners (or null).
   * @param maxContentLength Max file content Length.
   * @param parameters Servlet request parameters Hashtable.
   * @param files Uploaded files Hashtable.
   * @param tmpFolder Temporary folder to store locally uploaded files.
   * @param encoding reader characters encoding (can be null).
   * @throws IOException Can't handle multipart data Input Stream.
   */
  public void handleRequest(HttpServletRequest request,Vector listeners,int maxContentLength,Hashtable parameters,Hashtable files,String tmpFolder,String encoding)
    throws IOException
  {
    this.listeners=listeners;
    // The int limit is widened to long for the iterator.
    StrutsMultipartIterator multipartIterator = new StrutsMultipartIterator(request, DEFAULTBUFFERSIZE, maxContentLength,tmpFolder,listeners);
    textParameters = new Hashtable();
    this.files = files;     
    allParameters= new Hashtable();
    
    MultipartElement multipartElement = null;
    // Elements arrive in request order. The loop ends when getNextElement returns null, which also
    // happens early once the limit is exceeded.
    while( (multipartElement = multipartIterator.getNextElement() ) != null )
    {
      if(!multipartElement.isFile())
      {
          // is simple form element
          addTextElement( request, multipartElement);
      }
      else
      {
          // is a file
          addFileElement(multipartElement);
      }
    }
    
    // Once the files have been parsed, you have a table of all
    // request parameters which are simple HTML form elements.
    // Add these values to the Hashtable parameters.
    Enumeration paramList = textParameters.keys();
    String paramName = null;
    Vector vals = null;
    String paramValues[] = null;
    while (paramList.hasMoreElements())
    {
      paramName = (String) paramList.nextElement();
      // Each name maps to an array of values in arrival order. Here the array is copied into a
      // Vector, replacing any entry already under that name in parameters.
      paramValues = (String[]) textParameters.get(paramName);
      if (paramValues != null)
      {
         vals = new Vector();
         for (int i=0; i<paramValues.length; i++)
         {
          vals.addElement(paramValues[i]);
         }
         parameters.put(paramName, vals);
      }
    }
    // This is checked only after everything read so far has been stored, so parameters and files
    // already hold the parts read before the limit was hit.
    if (multipartIterator.isMaxLengthExceeded())
    {
      throw new IOException(MAXCONTENTLENGTHEXCEEDED);
    }
  }

    private void addTextElement(HttpServletRequest request, MultipartElement formElement )
    {
        // Values are also set as request parameters only when the request is a
        // MultipartRequestWrapper.
        if(request instanceof MultipartRequestWrapper)
        {
            // wrap the servlet request
            MultipartRequestWrapper multipartWrapper = ( MultipartRequestWrapper) request;
            // set each text element as a request parameter
            multipartWrapper.setParameter( formElement.getName(), formElement.getValue() );
        }
        // Repeated names add one value each by copying into an array one slot larger. For example,
        // values "a" then "b" give {"a", "b"}.
        String[] textValues=(String[])textParameters.get(formElement.getName());
        if (textValues != null)
        {
            String[] textValues2=new String[textValues.length + 1];
            System.arraycopy(textValues,0,textValues2,0,textValues.length);
            textValues2[textValues.length]=formElement.getValue();
            textValues=textValues2;
        }
        else
        {
            textValues=new String[1];
            textValues[0]=formElement.getValue();
        }
        textParameters.put(formElement.getName(), textValues);
        // allParameters holds the same array object as textParameters.
        allParameters.put(formElement.getName(),textValues);
    }

    private void addFileElement(MultipartElement fileElement)
    {
       File tempFile = fileElement.getFile();

       // empty uploads have already been deleted
       if (tempFile.exists()) 
       {
         StrutsUploadFile theFile = new StrutsUploadFile(tempFile.getAbsolutePath() );
         theFile.setContentType( fileElement.getContentType() );
         theFile.setFileName(fileElement.getFileName());
         theFile.setFileSize(tempFile.length());
         // A later file field with the same name replaces the earlier entry in both tables.
         files.put( fileElement.getName(), theFile);
         allParameters.put(fileElement.getName(),theFile);
       }
    }   
}
