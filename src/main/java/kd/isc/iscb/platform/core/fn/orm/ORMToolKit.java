/*
 * Exposes entity data operations to scripts as a toolkit of five native functions. They delegate
 * to the platform service helpers to load, query, create, save and delete business objects.
 * Arguments arrive as a positional Object array, and every function except save takes the entity
 * number first, converted to a string. toFilters turns a query condition given as a map into
 * equality or in filters.
 */
package kd.isc.iscb.platform.core.fn.orm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.script.ScriptContext;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.core.AbstractToolKit;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * 实体数据（ORM）工具包，脚本中写：
 * 
 * <pre>
 * ORM.get(实体编码, 主键)                      加载一个对象，不存在时为null
 * ORM.query(实体编码, 字段列表, {字段: 值, ...}) 按字段相等的条件查询，返回对象列表
 * ORM.create(实体编码)                        新建一个对象
 * ORM.save(对象或对象列表)                     保存，返回主键数组
 * ORM.delete(实体编码, 主键)                   删除，返回删除的行数
 * </pre>
 */
public class ORMToolKit extends AbstractToolKit {

	public ORMToolKit() {
		register(new Get());
		register(new Query());
		register(new Create());
		register(new Save());
		register(new Delete());
	}

	@Override
	public boolean isFor(Object object) {
		return false;
	}

	/**
	 * Builds one filter per map entry, keyed by the key's string form. A Collection value uses in
	 * and any other value uses =. Example: {status: "A", id: [1,2]} gives status = A and id in
	 * [1,2]. A condition that is not a map, including null, gives an empty array.
	 */
	private static QFilter[] toFilters(Object condition) {
		if (!(condition instanceof Map)) {
			return new QFilter[0];
		}
		Map<?, ?> map = (Map<?, ?>) condition;
		List<QFilter> filters = new ArrayList<QFilter>(map.size());
		for (Map.Entry<?, ?> e : map.entrySet()) {
			Object value = e.getValue();
			String cp = value instanceof Collection ? "in" : "=";
			filters.add(new QFilter(String.valueOf(e.getKey()), cp, value));
		}
		return filters.toArray(new QFilter[filters.size()]);
	}

	private static final class Get implements NativeFunction {
		@Override
		public String name() {
			return "get";
		}

		@Override
		public Object call(ScriptContext ctx, Object[] args) {
			// args[0] is the entity number and args[1] the primary key; loadSingle takes them in
			// the reverse order.
			return BusinessDataServiceHelper.loadSingle(args[1], D.s(args[0]));
		}
	}

	private static final class Query implements NativeFunction {
		@Override
		public String name() {
			return "query";
		}

		@Override
		public Object call(ScriptContext ctx, Object[] args) {
			// A missing or null field list falls back to id, and a missing condition passes an
			// empty filter array.
			String fields = args.length > 1 ? D.s(args[1]) : null;
			Object condition = args.length > 2 ? args[2] : null;
			return QueryServiceHelper.query(D.s(args[0]), fields == null ? "id" : fields, toFilters(condition));
		}
	}

	private static final class Create implements NativeFunction {
		@Override
		public String name() {
			return "create";
		}

		@Override
		public Object call(ScriptContext ctx, Object[] args) {
			return BusinessDataServiceHelper.newDynamicObject(D.s(args[0]));
		}
	}

	private static final class Save implements NativeFunction {
		@Override
		public String name() {
			return "save";
		}

		@Override
		public Object call(ScriptContext ctx, Object[] args) {
			List<DynamicObject> list = new ArrayList<DynamicObject>();
			// A collection is saved together in one call, and each element must be a DynamicObject
			// or the cast throws ClassCastException. Any other argument is cast and saved as a
			// single object.
			if (args[0] instanceof Collection) {
				for (Object o : (Collection<?>) args[0]) {
					list.add((DynamicObject) o);
				}
			} else {
				list.add((DynamicObject) args[0]);
			}
			return SaveServiceHelper.save(list);
		}
	}

	private static final class Delete implements NativeFunction {
		@Override
		public String name() {
			return "delete";
		}

		@Override
		public Object call(ScriptContext ctx, Object[] args) {
			// Deletes by the id field alone, using args[1] as the key value.
			QFilter filter = new QFilter("id", "=", args[1]);
			return DeleteServiceHelper.delete(D.s(args[0]), new QFilter[] { filter });
		}
	}
}
