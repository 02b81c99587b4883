/*
 * Cached wrapper for a data-source record that copies the record's id, connection link id and
 * number when it is built. Lookups by id, number or link go through CacheableObjectManager, whose
 * factory the static block registers as the class loads.
 */
package kd.isc.iscb.platform.core.cache.data;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.isc.iscb.platform.core.cache.CacheableObjectFactory;
import kd.isc.iscb.platform.core.cache.CacheableObjectManager;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.mem.ObjectSizeIgnored;

public class DataSource implements ObjectSizeIgnored {

	private long id;
	private long dbLink;
	private String number;
	private DynamicObject cfg;

	public DataSource(DynamicObject cfg) {
		this.id = cfg.getLong("id");
		this.dbLink = cfg.getLong("dblink_id");
		this.number = cfg.getString("number");
		this.cfg = cfg;
	}

	public DynamicObject getConfig() {
		return cfg;
	}

	public long getId() {
		return id;
	}

	public long getDbLink() {
		// Zero means the record names no connection link; the message then gives the source's name
		// and number so it can be found in data-source management.
		if (dbLink != 0) {
			return dbLink;
		}
		String message = ResManager.loadKDString("数据源“%1$s（%2$s）”没有指定连接配置，请到“集成管理 - 连接管理 - 数据源管理”找到这个数据源，为其设置正确的连接配置。", "DataSource_1",
				"isc-iscb-platform-core", new Object[0]);
		throw new IscBizException(String.format(message, cfg.get("name"), number));
	}

	public String getNumber() {
		return number;
	}

	public static DataSource get(long id) {
		return CacheableObjectManager.get(DataSource.class, id);
	}

	public static DataSource get(String number) {
		return CacheableObjectManager.getByNumber(DataSource.class, number);
	}

	public static DataSource getByDbLink(long dbLink) {
		// Single-result lookup: returns null when no data source uses the link, throws
		// IllegalArgumentException when several do, and the outcome stays cached under the filter
		// key.
		QFilter filter = new QFilter("dblink", "=", dbLink);
		return CacheableObjectManager.getByFilter(DataSource.class, filter);
	}

	public static List<DataSource> getAllByDbLink(long dbLink) {
		QFilter filter = new QFilter("dblink", "=", dbLink);
		// Returns every data source on the link as a list, cached under a key kept apart from
		// getByDbLink's.
		return CacheableObjectManager.getAllByFilter(DataSource.class, filter);
	}

	static {
		CacheableObjectManager.registerFactory(new CacheableObjectFactory<DataSource>() {

			@Override
			public String entityType() {
				return "isc_data_source";
			}

			@Override
			public DataSource create(DynamicObject cfg) {
				return new DataSource(cfg);
			}

			@Override
			public Class<DataSource> target() {
				return DataSource.class;
			}
		});
	}
}
