/*
 * Writes fields and files into one multipart body as they are added; request() then appends the
 * closing boundary and wraps the bytes in a proxy HttpServletRequest. The proxy answers only the
 * Content-Type header, getContentType, getContentLength, getInputStream and getMethod, and every
 * other call gives null.
 */
package javazoom.upload;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

/**
 * Builds a multipart/form-data body and an HttpServletRequest that posts it.
 */
public class TestRequest
{
	/**
	 * Must not occur in any field or file data, or a parser would split the part there.
	 */
	public static final String BOUNDARY = "----TestBoundary7MA4YWxk";
	private ByteArrayOutputStream body = new ByteArrayOutputStream();

	public TestRequest field(String name, byte[] value)
	{
		return part("form-data; name=\"" + name + "\"", null, value);
	}

	public TestRequest file(String name, String fileName, String contentType, byte[] data)
	{
		return part("form-data; name=\"" + name + "\"; filename=\"" + fileName + "\"", contentType, data);
	}

	private TestRequest part(String disposition, String contentType, byte[] data)
	{
		// Each part is the boundary line, its headers, a blank line, the raw bytes and a CRLF;
		// fields get no Content-Type header.
		write("--" + BOUNDARY + "\r\nContent-Disposition: " + disposition + "\r\n"
			+ (contentType == null ? "" : "Content-Type: " + contentType + "\r\n") + "\r\n");
		body.write(data, 0, data.length);
		write("\r\n");
		return this;
	}

	private void write(String s)
	{
		byte[] b = s.getBytes();
		body.write(b, 0, b.length);
	}

	public HttpServletRequest request()
	{
		// The closing boundary carries two trailing dashes, which end the body.
		write("--" + BOUNDARY + "--\r\n");
		String type = "multipart/form-data; boundary=" + BOUNDARY;
		return request(type, type, body.toByteArray());
	}

	public static HttpServletRequest request(final String header, final String contentType, byte[] data)
	{
		final ByteArrayInputStream in = new ByteArrayInputStream(data);
		// Content length is the full body length, which the parsers' size checks read.
		final int length = data.length;
		final ServletInputStream sin = new ServletInputStream()
		{
			public int read()
			{
				return in.read();
			}

			public int read(byte[] b, int off, int len)
			{
				return in.read(b, off, len);
			}
		};
		return (HttpServletRequest) Proxy.newProxyInstance(TestRequest.class.getClassLoader(),
			new Class[] { HttpServletRequest.class }, new InvocationHandler()
			{
				public Object invoke(Object proxy, Method m, Object[] args)
				{
					String n = m.getName();
					// Header names are compared ignoring case, as HTTP requires; any other header
					// gives null.
					if (n.equals("getHeader") && "Content-Type".equalsIgnoreCase((String) args[0]))
						return header;
					if (n.equals("getContentType"))
						return contentType;
					if (n.equals("getContentLength"))
						return Integer.valueOf(length);
					if (n.equals("getInputStream"))
						return sin;
					if (n.equals("getMethod"))
						return "POST";
					return null;
				}
			});
	}
}
