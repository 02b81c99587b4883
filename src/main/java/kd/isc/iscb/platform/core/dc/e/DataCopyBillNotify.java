/*
 * Wraps one "isc_dc_bill_notify" configuration record so that CacheableObjectManager can cache it.
 * The static block registers the factory that builds the wrappers. getAll collects the enabled
 * records of one trigger through that cache and returns their raw DynamicObjects.
 */
package kd.isc.iscb.platform.core.dc.e;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.isc.iscb.platform.core.cache.CacheableObjectFactory;
import kd.isc.iscb.platform.core.cache.CacheableObjectManager;
import kd.isc.iscb.util.misc.mem.ObjectSizeIgnored;

public class DataCopyBillNotify
    implements ObjectSizeIgnored 
{
	private DynamicObject cfg;
	
	public DataCopyBillNotify(DynamicObject cfg)
    {
        this.cfg = cfg;
    }
	
	static
	{
		CacheableObjectManager.registerFactory(new CacheableObjectFactory<DataCopyBillNotify>()
		{
			
			@Override
			public String entityType()
			{
				return "isc_dc_bill_notify";
			}
			
			@Override
			public DataCopyBillNotify create(DynamicObject cfg)
			{
				return new DataCopyBillNotify(cfg);
			}
			
			@Override
			public Class<DataCopyBillNotify> target()
			{
				return DataCopyBillNotify.class;
			}
		});
	}
	
	public DynamicObject getConfig()
	{
		return cfg;
	}
	
	/**
	 * Returns an empty list for a null trigger; otherwise it returns the configs whose
	 * "trigger_id" equals the trigger's primary key and whose "state" is "1".
	 */
	public static List<DynamicObject> getAll(DynamicObject trigger) {
		if (trigger == null) {
			return Collections.emptyList();
		}
		QFilter filter = new QFilter("trigger_id", "=", trigger.getPkValue())
				.and(new QFilter("state", "=", "1"));
		List<DataCopyBillNotify> list = CacheableObjectManager.getAllByFilter(
				DataCopyBillNotify.class, filter);
		List<DynamicObject> objs = new ArrayList<>(list.size());
		for (DataCopyBillNotify b : list) {
			objs.add(b.getConfig());
		}
		return objs;
	}
}
