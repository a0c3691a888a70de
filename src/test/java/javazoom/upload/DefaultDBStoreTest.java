/*
 * Checks DefaultDBStore against an in-memory H2 database. Each test connects, builds the upload
 * table from upload.sql, stores CosUploadFiles and reads the rows back, and the table is dropped
 * afterwards.
 */
package javazoom.upload;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Properties;

import javazoom.upload.parsing.CosUploadFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class DefaultDBStoreTest
{
	/**
	 * DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its connections close, which is
	 * why each test drops the table it created.
	 */
	static final String URL = "jdbc:h2:mem:upload;DB_CLOSE_DELAY=-1";
	DefaultDBStore store = new DefaultDBStore();

	@Before
	public void createTable() throws Exception
	{
		Properties props = new Properties();
		props.setProperty("user", "sa");
		store.connect("org.h2.Driver", URL, props);
		store.getConnection().createStatement().execute("RUNSCRIPT FROM 'classpath:/upload.sql'");
	}

	@After
	public void dropTable() throws Exception
	{
		store.getConnection().createStatement().execute("DROP TABLE " + UploadBean.SQLUPLOADTABLE);
		store.getConnection().close();
		// INSERTASBYTES is static, so the stream test's change is undone here to keep later tests
		// on byte inserts.
		UploadBean.INSERTASBYTES = true;
	}

	static CosUploadFile file(String name, String content)
	{
		byte[] data = content.getBytes();
		return new CosUploadFile(name, "text/plain", data.length, data);
	}

	String rows() throws Exception
	{
		// Ordering by the data column makes the string stable: one sorts before two, and bb3 sorts
		// before two.
		ResultSet rs = store.getConnection().createStatement().executeQuery("SELECT " + UploadBean.SQLUPLOADFILENAME + ", "
			+ UploadBean.SQLUPLOADFILE + " FROM " + UploadBean.SQLUPLOADTABLE + " ORDER BY " + UploadBean.SQLUPLOADFILE);
		StringBuffer sb = new StringBuffer();
		while (rs.next())
			sb.append(rs.getString(1)).append('=').append(new String(rs.getBytes(2))).append(';');
		rs.close();
		return sb.toString();
	}

	@Test
	public void connects() throws Exception
	{
		assertFalse(store.getConnection().isClosed());
		Connection conn = DriverManager.getConnection(URL, "sa", "");
		DefaultDBStore other = new DefaultDBStore();
		// Passing an open Connection makes the store use that same object rather than open its
		// own.
		other.connect(conn, null, null);
		assertSame(conn, other.getConnection());
		conn.close();
	}

	@Test
	public void storesWithoutOverwrite() throws Exception
	{
		store.store(file("a.txt", "one"), false);
		store.store(file("a.txt", "two"), false);
		assertEquals("a.txt=one;a.txt=two;", rows());
		for (int i = 0; i < 20; i++)
			store.store(file("b.txt", "b" + i), false);
		// Twenty-two inserts without overwrite must give twenty-two distinct ids, none reused.
		ResultSet rs = store.getConnection().createStatement().executeQuery("SELECT COUNT(DISTINCT " + UploadBean.SQLUPLOADID
			+ ") FROM " + UploadBean.SQLUPLOADTABLE);
		rs.next();
		assertEquals(22, rs.getInt(1));
	}

	@Test
	public void storesWithOverwrite() throws Exception
	{
		store.store(file("a.txt", "one"), true);
		assertEquals("a.txt=one;", rows());
		store.store(file("a.txt", "two"), true);
		assertEquals("a.txt=two;", rows());
		store.store(file("b.txt", "bb1"), false);
		store.store(file("b.txt", "bb2"), false);
		// Overwrite replaces every earlier row of that name: the two b.txt rows become the single
		// bb3 row.
		store.store(file("b.txt", "bb3"), true);
		assertEquals("b.txt=bb3;a.txt=two;", rows());
	}

	@Test
	public void storesAsStream() throws Exception
	{
		UploadBean.INSERTASBYTES = false;
		store.store(file("a.txt", "streamed"), false);
		store.store(file("a.txt", "updated"), true);
		assertEquals("a.txt=updated;", rows());
	}

	@Test
	public void countsAndEmpties() throws Exception
	{
		assertEquals(0, store.countFiles());
		store.store(file("a.txt", "one"), false);
		store.store(file("b.txt", "two"), false);
		assertEquals(2, store.countFiles());
		store.reset();
		assertEquals(0, store.countFiles());
		DefaultDBStore unconnected = new DefaultDBStore();
		// Without a connection, countFiles answers -1 and reset returns without throwing.
		assertEquals(-1, unconnected.countFiles());
		unconnected.reset();
	}
}
