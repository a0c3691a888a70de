package javazoom.upload.parsing;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import javazoom.upload.UploadFile;

/**
 * An uploaded file. Be sure to call the <code>reset</code> method whenever
 * an instance of this class is no longer needed to free all resources (such as
 * file handles in the temp directory).
 * @see javazoom.upload.UploadFile
 */

public class StrutsUploadFile extends UploadFile
{
    private String tmpFilename = null;

    public StrutsUploadFile()
    {
    }

    /**
     * This is the path of the temp file written by the parser, and reset deletes that file.
     */
    public StrutsUploadFile(String tmpFilename)
    {
        this.tmpFilename = tmpFilename;
    }

    public byte[] getData()
    {
        InputStream is = getInpuStream();
        if (is != null)
        {
            // This uses the size recorded by setFileSize, not the file's current length. A zero
            // size returns null.
            int size = (int) getFileSize();
            if (size > 0)
            {
                byte[] memoryfile = new byte[size];
                try
                {
                    // The file is read in one call. An IOException is ignored and the array is
                    // still returned.
                    is.read(memoryfile);
                    is.close();
                } catch (IOException ex)
                {
                }
                return memoryfile;
            } else
            {
                return null;
            }
        } else
        {
            return null;
        }
    }

    public void reset()
    {
        // tmpFilename is kept after reset, so getInpuStream and getData then return null because
        // the file is gone.
        if (tmpFilename != null)
        {
            File f = new File(tmpFilename);
            if (f.exists())
            {
                f.delete();
            }
        }
    }

    public InputStream getInpuStream()
    {
        if (tmpFilename == null)
        {
            return null;
        }
        File f = new File(tmpFilename);
        // A file that has been reset or deleted yields null rather than an exception.
        if (f.exists())
        {
            try
            {
                return new BufferedInputStream(new FileInputStream(tmpFilename));
            } catch (FileNotFoundException ex)
            {
                return null;
            }
        }
        return null;
    }

    // Only available for struts parser
    public String getTmpFilename()
    {
        return tmpFilename;
    }
}
