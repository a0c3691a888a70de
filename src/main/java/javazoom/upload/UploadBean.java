package javazoom.upload;

/**
 * Settings of the upload table that DefaultDBStore stores files into. The schema file
 * upload.sql creates that table under these names.
 */
public class UploadBean
{
	/**
	 * The upload table's name.
	 */
	public static String SQLUPLOADTABLE = "uploads";
	/**
	 * The id column, an int.
	 */
	public static String SQLUPLOADID = "id";
	/**
	 * The file name column, a string.
	 */
	public static String SQLUPLOADFILENAME = "filename";
	/**
	 * The file data column, a large binary.
	 */
	public static String SQLUPLOADFILE = "filedata";
	/**
	 * Store the file's data as a byte array when true, as a binary stream when false.
	 */
	public static boolean INSERTASBYTES = true;
}
