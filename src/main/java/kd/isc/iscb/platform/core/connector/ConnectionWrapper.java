/*
 * Wraps a connection configuration record and its ConnectionFactory behind one base type whose
 * database operations throw UnsupportedOperationException unless overridden. Before each such
 * exception is thrown, rewriteAndReturn runs it through the static rewrite chain:
 * generateDbLinkRemark builds a note naming the data source, compositeNewMessage splices that note
 * into the message, and a private helper writes the result into the Throwable's detailMessage
 * field by reflection. The same config backs the read-only script Context view and the optional
 * throughput throttle in ensureFluidControl.
 */
package kd.isc.iscb.platform.core.connector;

import java.lang.reflect.Field;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.connector.webapi.DynamicObjectContext;
import kd.isc.iscb.platform.core.factory.FactoryManager;
import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.Index;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.misc.SimpleFC;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.misc.mem.ObjectSizeIgnored;
import kd.isc.iscb.util.script.context.Context;

/**
 * 表示一个数据库连接的包装对象，以便屏蔽具体的不同数据库厂商特定的连接对象的访问
 */
public class ConnectionWrapper implements AutoCloseable, Context, ObjectSizeIgnored {
	private ConnectionFactory factory;
	/**
	 * May be null; toString, ensureFluidControl and rewrite(Throwable, DynamicObject) each check
	 * for null, falling back or doing nothing.
	 */
	private DynamicObject cfg;

	public ConnectionWrapper(ConnectionFactory factory, DynamicObject cfg) {
		this.factory = factory;
		this.cfg = cfg;
	}

	public final ConnectionFactory getFactory() {
		return this.factory;
	}

	public final DynamicObject getConfig() {
		return this.cfg;
	}

	public final void ensureFluidControl() {
		if (this.cfg == null)
			return;
		// Throttling runs only when max_tps, read through D.i, is above zero; the config id is the
		// key handed to SimpleFC.visit.
		int maxTPS = D.i(this.cfg.get("max_tps"));
		if (maxTPS > 0)
			SimpleFC.visit(this.cfg.getLong("id"));
	}

	@Override
	public void close() {
	}

	/**
	 * Reports false here, matching executeCount below, which throws in this class.
	 */
	public boolean supportsExecuteCount() {
		return false;
	}

	/**
	 * The base class implements none of these operations: each builds an
	 * UnsupportedOperationException, stamps the data source note into its message, then throws it.
	 */
	public boolean supportsTransaction() {
		throw rewriteAndReturn(new UnsupportedOperationException());
	}

	public boolean getAutoCommit() {
		throw rewriteAndReturn(new UnsupportedOperationException());
	}

	public void setAutoCommit(boolean autoCommit) {
		throw rewriteAndReturn(new UnsupportedOperationException());
	}

	public void rollback() {
		throw rewriteAndReturn(new UnsupportedOperationException());
	}

	public Pair<ResultSet, Statement> executeQuery2(String sql, List<Object> values, List<Integer> types) {
		throw rewriteAndReturn(new UnsupportedOperationException());
	}

	public ObjectReader<DataRow> executeQuery(String sql, List<Object> values, List<Integer> types) {
		throw rewriteAndReturn(new UnsupportedOperationException());
	}

	public int executeUpdate(String sql, List<Object> values, List<Integer> types) {
		throw rewriteAndReturn(new UnsupportedOperationException());
	}

	public int[] executeBatch(String sql, List<List<Object>> batch, List<Integer> types) {
		throw rewriteAndReturn(new UnsupportedOperationException());
	}

	public void commit() {
		throw rewriteAndReturn(new UnsupportedOperationException());
	}

	public long executeCount(String sql, List<Object> values, List<Integer> types) {
		throw rewriteAndReturn(new UnsupportedOperationException());
	}

	public List<Map<String, Object>> getProperties(String sql) {
		throw rewriteAndReturn(new UnsupportedOperationException());
	}

	public void classify(Table table, List<Map<String, Object>> rows,
			List<Column> judgeFields, List<Map<String, Object>> for_insert,
			List<Map<String, Object>> for_update) {
		throw rewriteAndReturn(new UnsupportedOperationException());
	}

	public Table getTable(String table_name) {
		throw rewriteAndReturn(new UnsupportedOperationException());
	}

	public Map<String, Index> getIndexInfo(String table_name) {
		throw rewriteAndReturn(new UnsupportedOperationException());
	}

	public Map<String, Object> getTableInfo(String name) {
		throw rewriteAndReturn(new UnsupportedOperationException());
	}

	public char getQuot() {
		throw rewriteAndReturn(new UnsupportedOperationException());
	}

	public String topSQL(String sql, int top) {
		throw rewriteAndReturn(new UnsupportedOperationException());
	}

	@Override
	public String toString() {
		// With a config whose number is "erp01" and primary key 42 this yields "erp01(42)";
		// without a config it yields the factory's class name.
		StringBuilder sb = new StringBuilder();
		if (this.cfg != null)
			sb.append(this.cfg.get("number")).append('(').append(this.cfg.getPkValue()).append(')');
		else
			sb.append(this.factory.getClass().getName());
		return sb.toString();
	}

	/**
	 * The Context view is read-only: set and contains always return false, while get looks the
	 * property up in the config.
	 */
	@Override
	public boolean set(String property, Object value) {
		return false;
	}

	@Override
	public boolean contains(String property) {
		return false;
	}

	@Override
	public Object get(String property) {
		return DynamicObjectContext.get(this.cfg, property);
	}
	
	/**
	 * Hands back the same exception so callers can write "throw rewriteAndReturn(...)", which lets
	 * the compiler see that the method ends in a throw.
	 */
	protected final RuntimeException rewriteAndReturn(RuntimeException e) {
		rewrite(e);
		return e;
	}
	
	protected final void rewrite(Throwable e) {
		rewrite(e, this.cfg);
	}

	public static void rewrite(Throwable e, ConnectionWrapper cn) {
		if (cn != null)
			rewrite(e, cn.getConfig());
	}
	
	public static void ensureFluidControl(ConnectionWrapper cn) {
		if (cn != null)
			cn.ensureFluidControl();
	}
	
	public static void rewrite(Throwable e, DynamicObject cfg) {
		if (cfg != null) {
			String remark = generateDbLinkRemark(cfg);
			String message = StringUtil.getCascadeMessage(e);
			String newMsg = compositeNewMessage(message, remark);
			// Writes only when the text changed; compositeNewMessage returns the message untouched
			// if it already holds the note, so rewriting one exception twice does not stack notes.
			if (!Objects.equals(message, newMsg))
				rewrite(e, newMsg);
		}
	}

	/**
	 * Places the note after the error code line if there is one, else before the first blank line,
	 * else at the end, and always follows it with a CRLF.
	 */
	public static String compositeNewMessage(String message, String remark) {
		// 尽量插入到错误码行或空行之后的附加信息之前
		if (message.contains(remark))
			return message;
		
		int i = message.indexOf("\r\n" + ResManager.loadKDString("错误码：","ConnectionWrapper_6","isc-iscb-platform-core"));
		if (i >= 0) {
			// Searching from i + 5 starts past the marker's leading CRLF, so j finds the line
			// break that ends the error code line; for "A\r\n<marker>123\r\nB" the note lands
			// between "123" and "\r\nB".
			int j = message.indexOf("\r\n", i + 5);
			if (j < 0)
				return message + remark + "\r\n";
			else
				return message.substring(0, j) + remark + "\r\n" + message.substring(j);
		}
		
		// Without an error code line, a blank line marks where appended detail starts, and the
		// note goes just before it.
		i = message.indexOf("\r\n\r\n");
		if (i >= 0)
			return message.substring(0, i) + remark + "\r\n" + message.substring(i);
		else
			return message + remark + "\r\n";
	}
	
	public static String generateDbLinkRemark(DynamicObject cfg) {
		String typeNumber = D.s(cfg.get("database_type"));
		String typeName = FactoryManager.getName(typeNumber);
		String linkName = D.s(cfg.get("name"));
		String linkNumber = D.s(cfg.get("number"));
		
		StringBuilder remark = new StringBuilder();
		// The note opens with a blank line and names the type name, the type number and the
		// connection name; for name "ERP" and number "erp01" the quoted part reads “ERP(erp01)”,
		// and when the name equals the number it reads just “ERP”.
		remark.append(String.format(ResManager.loadKDString("\r\n\r\n提示：上述异常由“%1$s(%2$s)”数据源抛出,若需要更详细的日志分析报错，请在连接配置“%3$s",
				"ConnectionWrapper_5", 
				"isc-iscb-platform-core"), 
				typeName, typeNumber, linkName)
		);	
		// 如果数据库连接名称与数据库连接编码相同则不附加数据库连接编码后缀
		if (!Objects.equals(linkName, linkNumber)) {
			remark.append('(').append(linkNumber).append(')');
		}
		remark.append('”');
		remark.append(ResManager.loadKDString("所对应的系统中获取更多日志。", "ConnectionWrapper_4","isc-iscb-platform-core"));	
		return remark.toString();
	}
	
	/**
	 * The Field is looked up once and cached. Once omitted is set by any failed lookup or access,
	 * every later rewrite is skipped for the life of the class.
	 */
	private static volatile Field detailMessage;
	private static volatile boolean omitted = false;
	private static void rewrite(Throwable err, String newMsg) {
		if (omitted)
			return;
		Field f = detailMessage;
		if (f == null) {
			try {
				f = detailMessage = Throwable.class.getDeclaredField("detailMessage");
			} catch (Exception e) {
				omitted = true;
			}
		}
		if (f != null) {
			try {
				detailMessage.setAccessible(true);
				// Replaces the message in place, so any code holding this exception sees the new
				// text.
				f.set(err, newMsg);
			} catch (Exception e) {
				omitted = true;
			} 
		}
	}
}
