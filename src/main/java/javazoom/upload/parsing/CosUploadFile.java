package javazoom.upload.parsing;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javazoom.upload.UploadFile;

/**
 * An uploaded file held in memory. Be sure to call the <code>reset</code> method whenever
 * an instance of this class is no longer needed to release the file data.
 * @see javazoom.upload.UploadFile
 */

public class CosUploadFile extends UploadFile
{
    private byte[] fileData = null;

    public CosUploadFile()
    {
    }

    public CosUploadFile(String filename, String contenttype, long size, byte[] data)
    {
        super(filename, contenttype, size);
        // The array is kept as given, and reset only drops this reference to it.
        fileData = data;
    }

    public byte[] getData()
    {
        return fileData;
    }

    public void reset()
    {
        fileData = null;
    }

    public InputStream getInpuStream()
    {
        if (fileData != null)
        {
            // Each call returns a new stream that starts at offset zero over the same array. After
            // reset this returns null.
            return new ByteArrayInputStream(fileData);
        }
        else
        {
            return null;
        }
    }
}
