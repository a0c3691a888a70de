package javazoom.upload;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

/**
 * Default DBStore based on JDBC.
 */
public class DefaultDBStore extends DBStore
{
	// The last row id given by insertFile.
	private static int lastId = Integer.MIN_VALUE;

	/**
	 * Default DBStore constructor.
	 */
	public DefaultDBStore(){}

	/**
	 * Get the JDBC database connection managed by this DBStore.
	 * @return the JDBC database connection managed by this DBStore.
	 */

	public Connection getConnection()
	{
		return(super.getConnection());
	}
		

	/**
	 * Connect to a database using driver name, url and properties or by passing a connection instance.
	 * @param driverName database driver or connection.
	 * @param url database jdbc URL.
	 * @param conInfos either user login/password properties or a JDBC connection instance.
	 */

	public void connect(Object driverName, Object url, Object conInfos) throws Exception
	{
		Connection conn = null;

		// A Connection passed as the first argument is used as is, and url and conInfos are then
		// ignored.
		if ( driverName instanceof Connection)
		{
				super.setConnection((Connection) driverName);
		}
		else
		{
			// Otherwise the arguments must be a String, a String and a Properties; any other type
			// throws ClassCastException.
			String dname = (String) driverName;
			String surl = (String) url;
			Properties props = (Properties) conInfos;
			// Loads the driver class so it can register with DriverManager before getConnection is
			// called.
			Class.forName(dname);
			conn = DriverManager.getConnection(surl,props);
			super.setConnection(conn);			
		}

	}

	/**
	 * Count stored files.
	 * @return number of stored files.
	 * @throws Exception generic Exception for any error.
	 */

	public int countFiles()  throws Exception
	{
		// -1 means there is no connection; 0 or more is the row count.
		int count = -1;
		if (getConnection()!= null)
		{
			String sql = "SELECT COUNT(*) FROM " + UploadBean.SQLUPLOADTABLE;
			Statement stmt = getConnection().createStatement();
			try
			{
				ResultSet rs = stmt.executeQuery(sql);
				count = 0;
				while (rs.next()) 
				{
				count = rs.getInt(1); 
				}
				rs.close();
			}
			finally
			{
				stmt.close();
			}
		}
	return count;
	}

	/**
	 * Store a file into the upload table.
	 * @param file that could stored either as an binary stream or a byte array.
	 * @param overwrite option flag to overwrite or not existing file with same name.
	 * @throws Exception generic Exception for any error.
	 */
	
	public void store (UploadFile file, boolean overwrite) throws Exception
	{
		// Without overwrite, a new row is added even if rows with the same name already exist.
		if (!overwrite)
		{
			insertFile(file);
		}
		else
		{
			// Test if file exists on database
			String sql = "SELECT COUNT(*) FROM " + UploadBean.SQLUPLOADTABLE +
					" WHERE " + UploadBean.SQLUPLOADFILENAME + "=?";
			PreparedStatement stmt = getConnection().prepareStatement(sql);
			int count = 0;
			try
			{
				stmt.setString(1,file.getFileName());
				ResultSet rs = stmt.executeQuery();
				while (rs.next()) 
				{
				count = rs.getInt(1); 
				}
				rs.close();
			}
			finally
			{
				stmt.close();
			}
			// Several rows with this name are all deleted and replaced by one row. Exactly one row
			// is updated in place. No rows means a plain insert.
			if ( count > 0)
			{
				if ( count > 1)
				{
					deleteFile(file);
					insertFile(file);
				}
				else if ( count == 1)
				{
					updateFile(file);
				}				
			}
			else
			{
				insertFile(file);
			}
			
		}
	}


	private void insertFile(UploadFile file) throws Exception
	{
			// Insert file
			String sql = "INSERT INTO " + UploadBean.SQLUPLOADTABLE +
					" (" + UploadBean.SQLUPLOADID + "," + UploadBean.SQLUPLOADFILENAME + "," + UploadBean.SQLUPLOADFILE +
					") VALUES (?,?,?)";

			PreparedStatement stmt = getConnection().prepareStatement(sql);
			try
			{
				// The id is the current time in milliseconds cast to int, which keeps only its low 32
				// bits. Ids only grow, so two inserts in the same millisecond get different ids.
				int id = (int) System.currentTimeMillis();
				synchronized (DefaultDBStore.class)
				{
					if (id <= lastId) id = lastId + 1;
					lastId = id;
				}
				stmt.setInt(1,id);
				stmt.setString(2,file.getFileName());
				// INSERTASBYTES chooses the whole byte array over a stream of getFileSize bytes.
				// updateFile makes the same choice.
				if ( UploadBean.INSERTASBYTES )
					stmt.setBytes(3,file.getData());
				else
					stmt.setBinaryStream(3,file.getInpuStream(),(int) file.getFileSize());
				stmt.executeUpdate();
			}
			finally
			{
				stmt.close();
			}
	}

	private void updateFile(UploadFile file) throws Exception
	{
			// Update file
			String sql = "UPDATE " + UploadBean.SQLUPLOADTABLE +
					" SET " + UploadBean.SQLUPLOADFILE + " = ? WHERE " + UploadBean.SQLUPLOADFILENAME + " = ?";
			PreparedStatement stmt = getConnection().prepareStatement(sql);
			try
			{
				if ( UploadBean.INSERTASBYTES )
					stmt.setBytes(1,file.getData());
				else
					stmt.setBinaryStream(1,file.getInpuStream(),(int) file.getFileSize());
				// Parameter order follows the SQL: file data first, then the name in the WHERE clause.
				stmt.setString(2,file.getFileName());
				stmt.executeUpdate();
			}
			finally
			{
				stmt.close();
			}
	}

	private void deleteFile(UploadFile file) throws Exception
	{
			// Delete file(s)
			String sql = "DELETE FROM " + UploadBean.SQLUPLOADTABLE +
					" WHERE " + UploadBean.SQLUPLOADFILENAME + " = ?";
			PreparedStatement stmt = getConnection().prepareStatement(sql);
			try
			{
				stmt.setString(1,file.getFileName());
				stmt.executeUpdate();
			}
			finally
			{
				stmt.close();
			}
	}

	/**
	 * Delete all records from the upload table.
	 * @throws Exception generic Exception for any error.
	 */

	public void reset() throws Exception
	{
		// With no connection, nothing is deleted and no error is raised.
		if (getConnection()!= null)
		{
			String sql = "DELETE FROM " + UploadBean.SQLUPLOADTABLE;
			Statement stmt = getConnection().createStatement();
			try
			{
				stmt.executeUpdate(sql);
			}
			finally
			{
				stmt.close();
			}
		}			
	}
}
