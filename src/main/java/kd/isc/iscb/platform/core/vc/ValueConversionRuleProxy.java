/*
 * Wraps a value conversion rule and adds a result cache keyed by rule and source value. On a miss,
 * the wrapped rule is run. If that gives null and a data copy trigger is configured, one source
 * row is integrated, filtered by its primary key equal to the value, and the rule is retried. The
 * result, or a marker standing for null, is then saved to the cache. All other methods delegate to
 * the wrapped rule.
 */
package kd.isc.iscb.platform.core.vc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.cache.data.DataCopyTrigger;
import kd.isc.iscb.platform.core.cache.data.MetaDataSchema;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.dc.DataCopyTask;
import kd.isc.iscb.platform.core.dc.meta.MetaUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

/**
 * 值转换规则代理：先查缓存，未命中时执行规则，必要时自动执行数据集成后重试，并缓存结果。
 */
public class ValueConversionRuleProxy implements ValueConversionRule {

	/**
	 * This marker is stored in place of null. When read back in cast, it is treated like a miss
	 * and the rule runs again.
	 */
	private static final String NULL_CONSTANT = "NULL_CONSTANT";
	private ValueConversionRule rule;

	ValueConversionRuleProxy(ValueConversionRule rule) {
		this.rule = rule;
	}

	@Override
	public DynamicObject getRuleConfig() {
		return rule.getRuleConfig();
	}

	@Override
	public ConnectionWrapper getSourceConnection() {
		return rule.getSourceConnection();
	}

	@Override
	public ConnectionWrapper getTargetConnection() {
		return rule.getTargetConnection();
	}

	@Override
	public Object cast(String src) {
		// A null source bypasses the cache and returns null, which lets the factory apply its
		// default value.
		if (src == null) {
			return null;
		}

		Object tar = ValueConversionCacheManage.get(rule, src);
		if (tar == null || tar.equals(NULL_CONSTANT)) {
			tar = rule.cast(src);
			// Automatic integration runs only when the first cast gives null and a trigger is
			// configured. If the retry is still null, the error names the execution that ran.
			if (tar == null && rule.getRuleConfig().get("data_copy_trigger") != null) {
				String execution = doDataCopy(src);
				tar = rule.cast(src);
				if (tar == null) {
					throw new IscBizException(String.format(
							ResManager.loadKDString(
									"数据集成执行结果（%s）从源系统同步了1行数据到目标系统，但值转换规则执行结果仍然为空，请检查该启动方案与值转换规则是否匹配。",
									"ValueConversionRuleProxy_6", "isc-iscb-platform-core", new Object[0]),
							execution));
				}
			}
			ValueConversionCacheManage.save(rule, src, tar != null ? tar : NULL_CONSTANT);
		}

		return tar;
	}

	/**
	 * The integration must report exactly one row. Zero rows or several rows throw with the count,
	 * and on success the execution number is returned for use in error messages.
	 */
	private String doDataCopy(String src) {
		String pk = getSourcePrimaryKey();
		Map<String, Object> data = prepareDataCopyFilter(src, pk);

		long id = D.l(rule.getRuleConfig().get("data_copy_trigger_id"));
		DynamicObject trigger = DataCopyTrigger.get(id);
		DynamicObject execution = DataCopyTask.create(trigger, null, null, null, data, DataCopyTask.InitType.AUTO_COM);
		int count = DataCopyTask.execute(execution);
		if (count == 1) {
			return execution.getString("number");
		}

		throw new IscBizException(
				String.format(ResManager.loadKDString("数据集成执行结果（%1$s）的总行数是%2$s行，不符合自动数据集成的要求。",
						"ValueConversionRuleProxy_7", "isc-iscb-platform-core", new Object[0]), execution.get("number"),
						(Integer) count));
	}

	/**
	 * This builds a single filter entry, primary key equal to the source value, with empty
	 * brackets and link. It is wrapped under $filter_items with $is_filter set to true.
	 */
	private Map<String, Object> prepareDataCopyFilter(String src, String pk) {
		List<Map<String, Object>> filterList = new ArrayList<>(1);
		Map<String, Object> filter = new HashMap<>(6);
		filter.put("filter_left_bracket", "");
		filter.put("filter_column", pk);
		filter.put("filter_compare", "=");
		filter.put("filter_value", src);
		filter.put("filter_right_bracket", "");
		filter.put("filter_link", "");
		filterList.add(filter);

		Map<String, Object> data = new HashMap<>(2);
		data.put("$is_filter", Boolean.TRUE);
		data.put("$filter_items", filterList);
		return data;
	}

	/**
	 * A null key from the source schema means the key is not a single field, and automatic
	 * integration is refused.
	 */
	private String getSourcePrimaryKey() {
		long id = D.l(rule.getRuleConfig().get("source_data_schema_id"));

		DynamicObject meta = MetaDataSchema.get(id);
		String pk = MetaUtil.getPrimaryKey(meta);
		if (pk == null) {
			throw new IscBizException(String.format(
					ResManager.loadKDString("集成对象（%s）不是单字段主键，不支持值转换规则的自动数据集成。", "ValueConversionRuleProxy_8",
							"isc-iscb-platform-core", new Object[0]),
					meta.get("full_name")));
		}
		return pk;
	}

	@Override
	public boolean useDbCache() {
		return rule.useDbCache();
	}

	@Override
	public boolean useRedisCache() {
		return rule.useRedisCache();
	}

}
