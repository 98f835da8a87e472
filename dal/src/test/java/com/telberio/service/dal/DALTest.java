/*
 * Integration tests for the DAL against a local MySQL server. Each test starts from empty dal_item
 * tables in test and dal_read and the default config directory, then drives one behaviour through
 * ItemMapper. The behaviours covered are transaction boundaries, read/write routing by access
 * mode, dialect paging, per-thread SQL logging, slow-SQL output, interceptors, @Flush with
 * generated keys, hot reload of edited XML, and per-thread DAL reuse in LocalSession. The dal_rw
 * configuration reads from dal_read and writes to test.
 */
package com.telberio.service.dal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.telberio.service.dal.mybatis.LocalSession;
import com.telberio.service.dal.mybatis.MMM;
import com.telberio.service.dal.mybatis.MapperMethodInterceptor;
import com.telberio.service.dal.mybatis.SqlStatementHandler;
import com.telberio.tools.cfg.CfgPath;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.ibatis.session.RowBounds;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DALTest {

	static final String CFG = CfgPath.getCfgPathRoot();
	/**
	 * Run in both databases, so both sides have the same table with an auto-increment id and a
	 * unique name.
	 */
	static final String TABLE = "CREATE TABLE IF NOT EXISTS dal_item (id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(40) UNIQUE)";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Runs the statements on one fresh connection. It returns the first column of the last
	 * statement's first row, or 0 when that statement gave no rows.
	 */
	static int sql(String db, String... sqls) throws Exception {
		Connection c = DriverManager.getConnection("jdbc:mysql://localhost:3306/" + db, "root", "");
		try {
			Statement st = c.createStatement();
			for (String s : sqls) {
				st.execute(s);
			}
			ResultSet rs = st.getResultSet();
			return rs != null && rs.next() ? rs.getInt(1) : 0;
		}
		finally {
			c.close();
		}
	}

	@BeforeClass
	public static void schema() throws Exception {
		// USE switches the same connection, so the second CREATE TABLE lands in dal_read.
		sql("test", "CREATE DATABASE IF NOT EXISTS dal_read", TABLE, "USE dal_read", TABLE);
	}

	@Before
	public void clean() throws Exception {
		// Resets the config directory, because some tests point it elsewhere.
		DALFactory.setXmlPath(CFG + "/dal");
		sql("test", "DELETE FROM test.dal_item", "DELETE FROM dal_read.dal_item");
	}

	@Test
	public void commitKeepsRowsRollbackAndCloseDoNot() throws Exception {
		DAL dal = DALFactory.createDAL();
		ItemMapper mapper = dal.getMapper(ItemMapper.class);
		mapper.insert(new Item("kept"));
		dal.commit();
		mapper.insert(new Item("rolled back"));
		dal.rollback();
		mapper.insert(new Item("closed"));
		dal.close();
		// Three inserts on one connection: only the committed row remains, and the rolled-back row
		// and the row still open at close are gone.
		assertEquals(1, sql("test", "SELECT count(*) FROM dal_item"));
		assertEquals(1, sql("test", "SELECT count(*) FROM dal_item WHERE name='kept'"));
	}

	@Test
	public void readWriteSplitFollowsMode() throws Exception {
		DALFactory.setXmlPath(CFG + "/dal_rw");
		sql("dal_read", "INSERT INTO dal_item(name) VALUES ('r1'), ('r2')");
		DAL dal = DALFactory.createDAL();
		ItemMapper mapper = dal.getMapper(ItemMapper.class);
		// AUTO sends the SELECT to the readable side, which holds the two dal_read rows.
		assertEquals(2, mapper.count());
		mapper.insert(new Item("w1"));
		dal.commit();
		// The insert went to the writable side, the test database.
		assertEquals(1, sql("test", "SELECT count(*) FROM dal_item"));
		dal.setAccessMode(DALMode.MASTER);
		// MASTER reads from the writable side, which holds one row.
		assertEquals(1, mapper.count());
		dal.setAccessMode(DALMode.SLAVE);
		assertEquals(2, mapper.count());
		try {
			// No config holds missing, so findConfig throws and its message names the mode and the
			// statement id.
			mapper.missing();
			fail();
		}
		catch (RuntimeException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("SLAVE") && e.getMessage().contains(ItemMapper.class.getName() + ".missing"));
		}
		dal.close();
	}

	@Test
	public void rowBoundsPageIsLimitedByTheDialect() throws Exception {
		sql("test", "INSERT INTO dal_item(name) VALUES ('n1'), ('n2'), ('n3'), ('n4'), ('n5')");
		DAL dal = DALFactory.createDAL();
		SqlStatementHandler.startLogSql();
		// RowBounds(2, 2) over n1 to n5 yields n3 and n4, because the dialect adds limit 2,2 and
		// no rows are skipped afterwards.
		List<Item> page = dal.getMapper(ItemMapper.class).list(new RowBounds(2, 2));
		List<String> sqls = SqlStatementHandler.getLogSql();
		dal.close();
		assertEquals(2, page.size());
		assertEquals("n3", page.get(0).name);
		assertEquals("n4", page.get(1).name);
		assertTrue(sqls.get(0), sqls.get(0).contains("limit 2,2"));
	}

	@Test
	public void sqlLogHoldsEachSqlOfTheThread() throws Exception {
		DAL dal = DALFactory.createDAL();
		ItemMapper mapper = dal.getMapper(ItemMapper.class);
		mapper.count();
		// Logging starts after the first count, so only the next two statements are captured.
		SqlStatementHandler.startLogSql();
		mapper.insert(new Item("logged"));
		mapper.count();
		List<String> sqls = SqlStatementHandler.getLogSql();
		dal.close();
		assertEquals(2, sqls.size());
		// Each entry holds the sql and its duration in the form [N ms].
		assertTrue(sqls.get(0), sqls.get(0).matches("(?s).*INSERT INTO dal_item.*\\[\\d+ ms\\].*"));
		assertTrue(sqls.get(1), sqls.get(1).matches("(?s).*SELECT count.*\\[\\d+ ms\\].*"));
		// The log is gone once read; a second getLogSql gives null.
		assertNull(SqlStatementHandler.getLogSql());
	}

	@Test
	public void longSqlIsWrittenByDiagnosis() throws Exception {
		// The daily long-SQL file; text before start is ignored, so only what this test appends
		// counts.
		File log = new File(CfgPath.getLogPathRoot(), "longsql_" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".log");
		long start = log.length();
		DAL dal = DALFactory.createDAL();
		dal.getMapper(ItemMapper.class).label();
		dal.close();
		String written = "";
		// Polls up to 50 times at 100 ms, about 5 s, because the diagnosis thread writes
		// asynchronously.
		for (int i = 0; i < 50 && !written.contains("ItemMapper.label"); i++) {
			Thread.sleep(100);
			written = new String(Files.readAllBytes(log.toPath()), "UTF-8").substring((int) start);
		}
		assertTrue(written, written.contains("statement=" + ItemMapper.class.getName() + ".label") && written.contains("SELECT 'c1-m1'"));
	}

	@Test
	public void interceptorReplacesOrChangesTheAnswer() throws Exception {
		// An array, so the anonymous interceptor sees the change made later in the test.
		final Object[] before = { 42 };
		String id = ItemMapper.class.getName() + ".count";
		MMM.getInstance().registerMapperMethodInterceptor(id, new MapperMethodInterceptor() {
			public Object beforeCall(String msID, Object instance, Method method, List<Object> params) {
				return before[0];
			}

			public Object afterCall(String msID, Object instance, Method method, List<Object> params, Object originalRet) {
				return (Integer) originalRet + 100;
			}
		});
		DAL dal = DALFactory.createDAL();
		try {
			ItemMapper mapper = dal.getMapper(ItemMapper.class);
			// beforeCall answers 42, so no SQL runs.
			assertEquals(42, mapper.count());
			before[0] = null;
			// With beforeCall returning null the count runs on an empty table, giving 0, and
			// afterCall adds 100.
			assertEquals(100, mapper.count());
		}
		finally {
			MMM.getInstance().unregisterMapperMethodInterceptor(id);
			dal.close();
		}
	}

	@Test
	public void flushFailsAtTheCallAndInsertSetsTheKey() throws Exception {
		DAL dal = DALFactory.createDAL();
		ItemMapper mapper = dal.getMapper(ItemMapper.class);
		Item item = new Item("auto");
		mapper.insert(item);
		// insert filled item.id from LAST_INSERT_ID, and the only row listed must carry that id.
		assertEquals(item.id, mapper.list(new RowBounds(0, 1)).get(0).id);
		mapper.insertName("twice");
		try {
			// The repeated name breaks the unique constraint; @Flush makes the error surface at
			// this call.
			mapper.insertName("twice");
			fail();
		}
		catch (Exception expected) {
		}
		finally {
			dal.close();
		}
	}

	@Test
	public void changedMapperAndConfigAreReloaded() throws Exception {
		File dir = tmp.getRoot();
		// Copies the default config, the mapper list and the mapper XML to a temporary folder so
		// they can be edited.
		for (String name : new String[] { "main.xml", "inc/mappers.xml", "inc/ItemMapper.xml" }) {
			File to = new File(dir, name);
			to.getParentFile().mkdirs();
			Files.copy(new File(CFG + "/dal", name).toPath(), to.toPath());
		}
		DALFactory.setXmlPath(dir.getPath());
		assertEquals("c1-m1", label());
		// Editing only the mapper file reloads that mapper, so the label becomes c1-m2.
		replace(new File(dir, "inc/ItemMapper.xml"), "-m1", "-m2");
		assertEquals("c1-m2", label());
		// Editing the configuration file rebuilds the whole configuration, so the label becomes
		// c2-m2.
		replace(new File(dir, "main.xml"), "\"c1\"", "\"c2\"");
		assertEquals("c2-m2", label());
	}

	private static String label() {
		DAL dal = DALFactory.createDAL();
		try {
			return dal.getMapper(ItemMapper.class).label();
		}
		finally {
			dal.close();
		}
	}

	private static void replace(File f, String from, String to) throws Exception {
		long modified = f.lastModified();
		Files.write(f.toPath(), new String(Files.readAllBytes(f.toPath()), "UTF-8").replace(from, to).getBytes("UTF-8"));
		// Moves the time 2 s ahead, so the edit is seen even if the write keeps the same coarse
		// timestamp.
		f.setLastModified(modified + 2000);
	}

	@Test
	public void localSessionKeepsOneDALPerThread() throws Exception {
		final DAL dal = LocalSession.createDAL();
		// The same thread gets the same DAL until closeDAL.
		assertSame(dal, LocalSession.createDAL());
		final DAL[] other = new DAL[1];
		Thread t = new Thread() {
			public void run() {
				other[0] = LocalSession.createDAL();
				LocalSession.closeDAL();
			}
		};
		t.start();
		t.join();
		// Another thread gets its own DAL.
		assertNotSame(dal, other[0]);
		LocalSession.closeDAL();
		// After closeDAL, a new DAL is created.
		assertNotSame(dal, LocalSession.createDAL());
		LocalSession.closeDAL();
	}

}
