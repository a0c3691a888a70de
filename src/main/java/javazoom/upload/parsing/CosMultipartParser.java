/*
 * Reads a multipart request part by part through the cos MultipartParser. Text fields go into the
 * parameters table as Vectors of values, and each file part is buffered fully in memory as a
 * CosUploadFile in the files table. Listeners hear of each file before its bytes are read, and of
 * every chunk after it is read.
 */
package javazoom.upload.parsing;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import javazoom.upload.UploadListener;

import com.oreilly.servlet.multipart.FilePart;
import com.oreilly.servlet.multipart.MultipartParser;
import com.oreilly.servlet.multipart.ParamPart;
import com.oreilly.servlet.multipart.Part;

/**
 * Cos multipart form data Parser. This parser uses com.oreilly.servlet.multipart.MultipartParser
 * to parse multipart data from the servlet request input stream, and keeps uploaded files in
 * memory as <code>CosUploadFile</code>s.
 */
public class CosMultipartParser
{
	/**
	 * Size of the chunks readFile copies, and so the largest count that one dataRead call reports.
	 */
	public static int DEFAULTBUFFERSIZE = 4096;

	/**
	 * Handles a file upload request.
	 * @param request Servlet http request.
	 * @param listeners Vector of UploadListeners (or null).
	 * @param maxContentLength Max request content Length.
	 * @param parameters Hashtable of the form fields, each a Vector of values.
	 * @param files Uploaded files Hashtable.
	 * @param encoding form fields characters encoding (can be null).
	 * @throws IOException Can't handle multipart data Input Stream, or request too large.
	 */
	public void handleRequest(HttpServletRequest request, Vector listeners, int maxContentLength, Hashtable parameters, Hashtable files, String encoding)
		throws IOException
	{
		// The parser refuses a request longer than maxContentLength with an IOException, before
		// any part is read.
		MultipartParser parser = new MultipartParser(request, maxContentLength, true, true, encoding);
		Part part = null;
		while ((part = parser.readNextPart()) != null)
		{
			if (part.isParam())
			{
				ParamPart param = (ParamPart) part;
				Vector vals = (Vector) parameters.get(param.getName());
				if (vals == null)
				{
					vals = new Vector();
					parameters.put(param.getName(), vals);
				}
				// Repeated fields keep their order, so tag=a then tag=b gives the Vector [a, b].
				vals.addElement(param.getStringValue());
			}
			else if (((FilePart) part).getFileName() != null)
			{
				// A file field left empty has no file name and gives no file.
				FilePart filePart = (FilePart) part;
				byte[] data = readFile(filePart, request.getContentLength(), listeners);
				// Keyed by field name, so a later file under the same name replaces the earlier
				// one; the size is the count of bytes actually read.
				files.put(filePart.getName(), new CosUploadFile(filePart.getFileName(), filePart.getContentType(), data.length, data));
			}
		}
	}

	private byte[] readFile(FilePart filePart, int contentLength, Vector listeners) throws IOException
	{
		int i, read = 0;
		if (listeners != null)
		{
			for (i = 0; i < listeners.size(); i++)
			{
				((UploadListener) listeners.elementAt(i)).fileUploadStarted(new File(filePart.getFileName()), contentLength, filePart.getContentType());
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream in = filePart.getInputStream();
		byte[] buffer = new byte[DEFAULTBUFFERSIZE];
		// End of data shows as -1, which stops the loop; an exception thrown by a listener leaves
		// both the loop and the method.
		while ((read = in.read(buffer, 0, DEFAULTBUFFERSIZE)) > 0)
		{
			out.write(buffer, 0, read);
			if (listeners != null)
			{
				for (i = 0; i < listeners.size(); i++)
				{
					((UploadListener) listeners.elementAt(i)).dataRead(read);
				}
			}
		}
		return out.toByteArray();
	}
}
