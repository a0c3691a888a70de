package javazoom.upload;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import javazoom.upload.parsing.CosMultipartParser;
import javazoom.upload.parsing.StrutsMultipartParser;

/** 
* <p> 
* The MultipartFormDataRequest is a helper class for HTTP multipart/form data 
* requests, most commonly used for file uploads. It parses the request with the 
* selected multipart parser and makes the uploaded files and the other form 
* parameters available.
* <ul>
* <li> Parse multipart request</li>
* <li> Support for EncType 'multipart/form-data'</li>
* <li> Wrappers for file upload and form field data</li>
* </ul>
* 
* All form fields (input text, textarea, checkboxes lists...) are stored in Hashtable.
* The parser can be either the Cos or the Struts multipart parser.
*/

public class MultipartFormDataRequest
{
	/**
	 * The constructor matches these names ignoring case, and any other parser name makes it throw
	 * UploadException.
	 */
	public static String STRUTSPARSER = "org.apache.struts.upload.MultipartIterator";
	public static String COSPARSER = "com.oreilly.servlet.multipart.MultipartParser";
	public static String DEFAULTPARSER = COSPARSER;
	/**
	 * Passed only to the Struts parser, as its temporary directory.
	 */
	public static String STRUTSPARSERTEMPDIRECTORY = System.getProperty("java.io.tmpdir");
	/**
	 * 1073741824 bytes is 1024 * 1024 * 1024, which is 1 GiB.
	 */
	public static int MAXCONTENTLENGTHALLOWED = 1073741824; // 1 Go.

	// Default encoding for form parameters.
	public static String DEFAULTENCODING = "GB2312";

	/**
	* Create a new MultipartFormDataRequest based on the HttpServletRequest contents.
	* @param req the HttpServletRequest to be parsed.
	* @param uploadListeners list of UploadListener attached.
	* @param maxcontentlengthallowed maximum size allowed.
	* @param parser class name of the parser (COSPARSER or STRUTSPARSER).
	* @param encoding forms encoding.
	* @exception IOException, if an input, or output exception occurred
	* @exception UploadException, if an upload exception occurred
	*/
	public MultipartFormDataRequest(HttpServletRequest req,Vector uploadListeners, int maxcontentlengthallowed, String parser, String encoding)
		throws UploadException, IOException
	{
		// Set Hashtables for parameters and files
		parameters = new Hashtable();
		// The parser fills both tables in place. getFiles and getParameterNames then read these
		// same tables.
		files = new Hashtable();
		// Check if req is valid
		if (req == null)
			throw new UploadException(UploadException.INVALIDREQUEST);
		// Check the parser to use
		if (parser == null) parser = MultipartFormDataRequest.DEFAULTPARSER;

		// A null parser name has already fallen back to DEFAULTPARSER at this point.
		if (parser.equalsIgnoreCase(MultipartFormDataRequest.COSPARSER))
		{
			// Use Cos MultipartParser
			CosMultipartParser mparser = new CosMultipartParser();
			mparser.handleRequest(req, uploadListeners, maxcontentlengthallowed,this.parameters, this.files,encoding);
		}
		else if (parser.equalsIgnoreCase(MultipartFormDataRequest.STRUTSPARSER))
		{
			// Use Struts MultipartIterator
			StrutsMultipartParser mparser = new StrutsMultipartParser();
			mparser.handleRequest(req, uploadListeners, maxcontentlengthallowed, this.parameters, this.files, MultipartFormDataRequest.STRUTSPARSERTEMPDIRECTORY,encoding);
		}
		else
			throw new UploadException("Unknown multipart parser");
	}

	/**
	* Create a new MultipartFormDataRequest based on the HttpServletRequest contents.
	* @param req the HttpServletRequest to be parsed.
	* @param uploadListeners list of UploadListener attached.
	* @param maxcontentlengthallowed maximum size allowed.
	* @param parser class name of the parser (COSPARSER or STRUTSPARSER).
	* @exception IOException, if an input, or output exception occurred
	* @exception UploadException, if an upload exception occurred
	*/
	public MultipartFormDataRequest(HttpServletRequest req,Vector uploadListeners, int maxcontentlengthallowed, String parser)
		throws UploadException, IOException
	{
			// DEFAULTENCODING is applied to form parameters when the caller gives no encoding.
			this(req,uploadListeners,maxcontentlengthallowed,parser,MultipartFormDataRequest.DEFAULTENCODING);
	}

	/** 
	* Create a new MultipartFormDataRequest based on the HttpServletRequest contents. 
	* @param req the HttpServletRequest to be parsed. 
	* @param uploadListeners list of UploadListener attached.
	* @param maxcontentlengthallowed maximum size allowed.
	* @exception IOException, if an input, or output exception occurred 
	* @exception UploadException, if an upload exception occurred 
	*/
	public MultipartFormDataRequest(HttpServletRequest req,Vector uploadListeners,int maxcontentlengthallowed)
		throws UploadException, IOException
	{
			this(req,uploadListeners,maxcontentlengthallowed,MultipartFormDataRequest.DEFAULTPARSER);
	}

	/** 
	* Create a new MultipartFormDataRequest based on the HttpServletRequest contents. 
	* @param req the HttpServletRequest to be parsed. 
	* @param uploadListeners list of UploadListener attached.
	* @exception IOException, if an input, or output exception occurred 
	* @exception UploadException, if an upload exception occurred 
	*/
	public MultipartFormDataRequest(HttpServletRequest req,Vector uploadListeners)
		throws UploadException, IOException
	{
		this(req,uploadListeners,MultipartFormDataRequest.MAXCONTENTLENGTHALLOWED);
	}

	/** 
	* Create a new MultipartFormDataRequest based on the HttpServletRequest contents. 
	* @param req the HttpServletRequest to be parsed. 
	* @exception IOException, if an input, or output exception occurred 
	* @exception UploadException, if an upload exception occurred 
	*/
	public MultipartFormDataRequest(HttpServletRequest req)
		throws UploadException, IOException
	{
		// Passes null as the listener list. The chain then fills in MAXCONTENTLENGTHALLOWED,
		// DEFAULTPARSER and DEFAULTENCODING.
		this(req,null,MultipartFormDataRequest.MAXCONTENTLENGTHALLOWED);
	}

	/** 
	* Returns a Hashtable of all the uploaded files in this multipart/form-data 
	* request, as filled by the multipart parser.
	* 
	* @return a Hashtable containing all the uploaded files.
	*/
	public Hashtable getFiles()
	{
		return files;
	}

	/** 
	* Returns the parameter names of the multipart form data request. 
	* @return the parameter names. 
	*/
	public Enumeration getParameterNames()
	{
		// Lists only form field names. Uploaded files are kept in the separate files table.
		return parameters.keys();
	}

	/** 
	* Returns the single value of the parameter specified by the given name, 
	* or null if no value is present. If the parameter has multiple values, the 
	* last value is returned. 
	* 
	* @param name the name of the parameter whose value you want. 
	* @return the value of the parameter. 
	*/
	public String getParameter(String name)
	{
		try
		{
			// Each name maps to a Vector of Strings. Any other stored type ends up in the catch
			// block and returns null.
			Vector v = (Vector)parameters.get(name);

			if ((v == null) || (v.size() == 0))
			{
				return null;
			}
			else
			{
				// When a field appears more than once, the last value wins.
				return (String)v.elementAt(v.size() - 1);
			}
		}
		catch (Exception ex)
		{
			return null;
		}
	}

	/** 
	* Returns the values of the parameters specified by the given name as an array 
	* of java.lang.Strings, or null if the named parameter does not exist. 
	* 
	* @param name the name of the parameter whose values you want. 
	* @return the values of the parameter. 
	*/
	public String[] getParameterValues(String name)
	{
		try
		{
			Vector vals = (Vector)parameters.get(name);

			if ((vals == null) || (vals.size() == 0))
			{
				return null;
			}
			else
			{
				String[] valuesArray = new String[vals.size()];
				// The values are copied into a new array, so changing that array leaves the stored
				// Vector unchanged.
				vals.copyInto(valuesArray);
				return valuesArray;
			}
		}
		catch (Exception ex)
		{
			return null;
		}
	}

	private Hashtable parameters = null;
	private Hashtable files = null;

	/**
	* Take the HttpRequest and determine if its an multipart/form-data 
	* request , don't rely on either the Content-Type header or the 
	* content type of the HttpServletRequest object alone; the longer 
	* of both is checked.
	* 
	* @param req the HttpServletRequest to check.
	* @return a true if it's a multipart/form-data 
	*/
	public static boolean isMultipartFormData(HttpServletRequest req)
	{
		String ctype1 = null;
		String ctype2 = null;
		String ctype = null;

		// Both the raw header and the container's value are read. When both exist, the longer one
		// is tested, for example one that still carries its boundary parameter.
		ctype1 = req.getHeader("Content-Type");
		ctype2 = req.getContentType();

		if ((ctype1 == null) && (ctype2 != null))
			ctype = ctype2;
		else
			if ((ctype2 == null) && (ctype1 != null))
				ctype = ctype1;
			else
				if ((ctype1 != null) && (ctype2 != null))
					ctype = (ctype1.length() > ctype2.length()) ? ctype1 : ctype2;

		// The prefix test runs after lowercasing, so "Multipart/Form-Data; boundary=..." also
		// matches. A request with neither value returns false.
		return ((ctype != null) && (ctype.toLowerCase().startsWith("multipart/form-data")));
	}

	/**
	* Check if Parser is installed 
	* 
	* @param parserclassname the parser classname. 
	* @exception UploadException, if the parser class cannot be found.
	*/
	public static void isParserAvailable(String parserclassname)
		throws UploadException
	{
		try
		{
			// Only checks that the class can be loaded. Nothing is instantiated.
			Class.forName(parserclassname);
		} 
		catch (java.lang.ClassNotFoundException CNFEx)
		{ 
			throw new UploadException("Parser missing : " + CNFEx.getMessage());
		}
	}
}
