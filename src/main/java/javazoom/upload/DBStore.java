package javazoom.upload;

import java.sql.Connection;

/**
 * UploadFile database storage abstract. It manages database connection and UploadFile storage
 *
 */
public abstract class DBStore
{
	/**
	 * Stays null until connect or setConnection runs. DefaultDBStore's countFiles and reset test
	 * it for null; its store method does not.
	 */
	private Connection connection = null;
	
	/**
	 * Get the JDBC database connection managed by this DBStore.
	 * @return the JDBC database connection managed by this DBStore.
	 */
	public Connection getConnection()
	{
		// Subclasses read the connection only through this getter.
		return connection;
	}
	
	/**
	 * Set the JDBC database connection.
	 */
	public void setConnection(Connection conn)
	{
		// Only replaces the reference. A connection held before is not closed here.
		connection = conn;
	}
	
	/**
	 * Connect to a database using driver name, url and properties or by passing a connection instance.
	 * @param driverName database driver or connection.
	 * @param url database jdbc URL.
	 * @param conInfos either user login/password properties or a JDBC connection instance.
	 */
	public abstract void connect(Object driverName,Object url, Object conInfos)  throws Exception;
	
	/**
	 * Count stored files.
	 * @return number of stored files.
	 * @throws Exception generic Exception for any error.
	 */
	public abstract int countFiles() throws Exception;
	
	/**
	 * Store a file into the upload table.
	 * @param file that could stored either as an binary stream or a byte array.
	 * @param overwrite option flag to overwrite or not existing file with same name.
	 * @throws Exception generic Exception for any error.
	 */
	public abstract void store (UploadFile file, boolean overwrite) throws Exception;

	/**
	 * Delete all records from the upload table.
	 * @throws Exception generic Exception for any error.
	 */
	public abstract void reset()  throws Exception;
}
