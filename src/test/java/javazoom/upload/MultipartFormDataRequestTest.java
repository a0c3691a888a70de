/*
 * Parses one built request with both the cos and the Struts parser, and checks fields, repeated
 * values and files. It then covers the edges: content type detection, parser lookup, field
 * encodings, progress reports, temp file cleanup, the size limit and bad arguments. TestRequest
 * supplies the requests, and a fresh temporary folder per test holds the Struts parser's temp
 * files.
 */
package javazoom.upload;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import javazoom.upload.parsing.CosUploadFile;
import javazoom.upload.parsing.StrutsMultipartParser;
import javazoom.upload.parsing.StrutsUploadFile;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MultipartFormDataRequestTest
{
	static final byte[] TEXT = "Hello, upload!\r\n".getBytes();
	/**
	 * Ten thousand bytes, more than one 4096-byte chunk, with i*7 cycling through every byte value
	 * because 7 shares no factor with 256.
	 */
	static final byte[] BINARY = new byte[10000];
	static
	{
		for (int i = 0; i < BINARY.length; i++)
			BINARY[i] = (byte) (i * 7);
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void setTempDirectory()
	{
		// The setting is static, so it is set before every test to that test's own folder, where
		// Struts temp files can be counted.
		MultipartFormDataRequest.STRUTSPARSERTEMPDIRECTORY = tmp.getRoot().getPath();
	}

	static HttpServletRequest upload()
	{
		// The tag field appears twice, on either side of a file, and the empty file field has an
		// empty file name, which both parsers are expected to drop.
		return new TestRequest().field("title", "Report".getBytes()).field("tag", "a".getBytes())
			.file("doc", "hello.txt", "text/plain", TEXT).field("tag", "b".getBytes())
			.file("image", "data.bin", "application/octet-stream", BINARY)
			.file("empty", "", "application/octet-stream", new byte[0]).request();
	}

	static MultipartFormDataRequest parse(String parser) throws Exception
	{
		return new MultipartFormDataRequest(upload(), null, MultipartFormDataRequest.MAXCONTENTLENGTHALLOWED, parser);
	}

	static void assertParsed(MultipartFormDataRequest mrequest)
	{
		assertEquals("Report", mrequest.getParameter("title"));
		// For a repeated field, getParameter gives the last value.
		assertEquals("b", mrequest.getParameter("tag"));
		assertArrayEquals(new String[] { "a", "b" }, mrequest.getParameterValues("tag"));
		assertNull(mrequest.getParameterValues("missing"));
		Vector names = new Vector(Collections.list(mrequest.getParameterNames()));
		Collections.sort(names);
		assertEquals("[tag, title]", names.toString());
		Hashtable files = mrequest.getFiles();
		// Two, not three: the empty file field yields no UploadFile.
		assertEquals(2, files.size());
		assertFile((UploadFile) files.get("doc"), "hello.txt", "text/plain", TEXT);
		assertFile((UploadFile) files.get("image"), "data.bin", "application/octet-stream", BINARY);
	}

	static void assertFile(UploadFile file, String name, String type, byte[] data)
	{
		assertEquals(name, file.getFileName());
		assertEquals(type, file.getContentType());
		assertEquals(data.length, file.getFileSize());
		assertArrayEquals(data, file.getData());
	}

	@Test
	public void tellsMultipartFormData()
	{
		// Detection ignores case and passes when either the Content-Type header or getContentType
		// names multipart/form-data; with both null it fails.
		String type = "Multipart/Form-Data; boundary=x";
		assertTrue(MultipartFormDataRequest.isMultipartFormData(TestRequest.request(type, null, new byte[0])));
		assertTrue(MultipartFormDataRequest.isMultipartFormData(TestRequest.request(null, type, new byte[0])));
		assertTrue(MultipartFormDataRequest.isMultipartFormData(TestRequest.request("multipart/form-data", type, new byte[0])));
		assertFalse(MultipartFormDataRequest.isMultipartFormData(TestRequest.request("text/plain", "text/plain", new byte[0])));
		assertFalse(MultipartFormDataRequest.isMultipartFormData(TestRequest.request(null, null, new byte[0])));
	}

	@Test
	public void checksParserIsInstalled() throws Exception
	{
		// An installed parser returns quietly; a missing class throws UploadException naming it.
		MultipartFormDataRequest.isParserAvailable(MultipartFormDataRequest.COSPARSER);
		MultipartFormDataRequest.isParserAvailable(MultipartFormDataRequest.STRUTSPARSER);
		try
		{
			MultipartFormDataRequest.isParserAvailable("no.such.Parser");
			fail();
		}
		catch (UploadException e)
		{
			assertEquals("Parser missing : no.such.Parser", e.getMessage());
		}
	}

	@Test
	public void parsesWithCos() throws Exception
	{
		// The one-argument constructor uses the cos parser, as the cast below relies on.
		MultipartFormDataRequest mrequest = new MultipartFormDataRequest(upload());
		assertParsed(mrequest);
		CosUploadFile file = (CosUploadFile) mrequest.getFiles().get("doc");
		assertArrayEquals(TEXT, readAll(file.getInpuStream()));
		// After reset the in-memory bytes are gone and both accessors answer null.
		file.reset();
		assertNull(file.getData());
		assertNull(file.getInpuStream());
	}

	@Test
	public void decodesFieldsWithTheEncodingGiven() throws Exception
	{
		String text = "\u4e2d\u6587";
		// Without an encoding, the fields are decoded with DEFAULTENCODING; the five-argument
		// constructor decodes with the one given, here UTF-8.
		HttpServletRequest req = new TestRequest().field("gb", text.getBytes(MultipartFormDataRequest.DEFAULTENCODING)).request();
		assertEquals(text, new MultipartFormDataRequest(req).getParameter("gb"));
		req = new TestRequest().field("utf", text.getBytes("UTF-8")).request();
		assertEquals(text, new MultipartFormDataRequest(req, null, MultipartFormDataRequest.MAXCONTENTLENGTHALLOWED,
			MultipartFormDataRequest.COSPARSER, "UTF-8").getParameter("utf"));
	}

	@Test
	public void parsesWithStruts() throws Exception
	{
		MultipartFormDataRequest mrequest = parse(MultipartFormDataRequest.STRUTSPARSER);
		assertParsed(mrequest);
		StrutsUploadFile file = (StrutsUploadFile) mrequest.getFiles().get("image");
		// The Struts parser keeps the file on disk in the temp folder until reset deletes it.
		File tmpFile = new File(file.getTmpFilename());
		assertEquals(tmp.getRoot(), tmpFile.getParentFile());
		assertTrue(tmpFile.exists());
		file.reset();
		assertFalse(tmpFile.exists());
		int tmpFiles = tmp.getRoot().list().length;
		Vector listeners = new Vector();
		// A listener that throws on the first chunk aborts parsing midway; the count at the end
		// proves the aborted parse left no temp file behind.
		listeners.addElement(new UploadListener()
		{
			public void fileUploadStarted(File file, int contentLength, String contentType)
			{
			}

			public void dataRead(int read)
			{
				throw new IllegalStateException("stop");
			}
		});
		try
		{
			new MultipartFormDataRequest(upload(), listeners, MultipartFormDataRequest.MAXCONTENTLENGTHALLOWED,
				MultipartFormDataRequest.STRUTSPARSER);
			fail();
		}
		catch (IllegalStateException e)
		{
		}
		assertEquals(tmpFiles, tmp.getRoot().list().length);
	}

	@Test
	public void reportsProgressWithEitherParser() throws Exception
	{
		String[] parsers = { MultipartFormDataRequest.COSPARSER, MultipartFormDataRequest.STRUTSPARSER };
		for (int p = 0; p < parsers.length; p++)
		{
			final Vector events = new Vector();
			Vector listeners = new Vector();
			listeners.addElement(new UploadListener()
			{
				public void fileUploadStarted(File file, int contentLength, String contentType)
				{
					events.addElement(contentType);
				}

				public void dataRead(int read)
				{
					// Consecutive chunk counts are summed into one Integer, so the events do not
					// depend on chunk sizes: 10000 bytes read as 4096, 4096 and 1808 become 10000.
					if (events.lastElement() instanceof Integer)
						read += ((Integer) events.remove(events.size() - 1)).intValue();
					events.addElement(Integer.valueOf(read));
				}
			});
			HttpServletRequest req = new TestRequest().file("doc", "hello.txt", "text/plain", TEXT)
				.file("image", "data.bin", "application/octet-stream", BINARY).request();
			new MultipartFormDataRequest(req, listeners, MultipartFormDataRequest.MAXCONTENTLENGTHALLOWED, parsers[p]);
			// Each file gives its content type from fileUploadStarted, then its total byte count.
			assertEquals("[text/plain, " + TEXT.length + ", application/octet-stream, " + BINARY.length + "]", events.toString());
		}
	}

	@Test
	public void refusesTooLargeRequest() throws Exception
	{
		try
		{
			// BINARY alone puts ten thousand bytes in the body, so a limit of 1000 is exceeded
			// with either parser; only the Struts message is checked.
			new MultipartFormDataRequest(upload(), null, 1000, MultipartFormDataRequest.COSPARSER);
			fail();
		}
		catch (IOException e)
		{
		}
		try
		{
			new MultipartFormDataRequest(upload(), null, 1000, MultipartFormDataRequest.STRUTSPARSER);
			fail();
		}
		catch (IOException e)
		{
			assertEquals(StrutsMultipartParser.MAXCONTENTLENGTHEXCEEDED, e.getMessage());
		}
	}

	@Test
	public void refusesBadCall() throws Exception
	{
		try
		{
			// An unrecognised parser name and a null request each end in an UploadException with
			// their own message.
			parse("no.such.Parser");
			fail();
		}
		catch (UploadException e)
		{
			assertEquals("Unknown multipart parser", e.getMessage());
		}
		try
		{
			new MultipartFormDataRequest(null);
			fail();
		}
		catch (UploadException e)
		{
			assertEquals(UploadException.INVALIDREQUEST, e.getMessage());
		}
	}

	/**
	 * Reads one byte at a time until read returns -1.
	 */
	static byte[] readAll(java.io.InputStream in) throws IOException
	{
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != -1)
			out.write(b);
		return out.toByteArray();
	}
}
