/*
 * Chooses a property setter for log objects by property kind. Base data and entry properties get
 * log-specific setters; every other property uses the shared PropSetterFactory.
 */
package kd.isc.iscb.platform.core.log.es;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ItemClassProp;
import kd.isc.iscb.platform.core.util.PropSetterFactory;
import kd.isc.iscb.platform.core.util.setter.Setter;
import kd.isc.iscb.util.dt.D;

/**
 * ES日志对象与Map互转时的属性设置器：基础资料、分录用日志专用的设置器（被引用对象可从ES还原），
 * 其余属性（及类型尚未确定的多类别基础资料）同普通对象
 */
public class LogPropSetterFactory {

	public static Setter createSetter(DynamicObject obj, IDataEntityProperty property) {
		if (property instanceof ItemClassProp) {
			// The base-data type is read from the object's type property; when it is null, no type
			// is known yet and the shared setter is used.
			String baseDataType = D.s(obj.get(((ItemClassProp) property).getTypePropName()));
			if (baseDataType != null) {
				return new LogBasedataPropSetter(baseDataType, (BasedataProp) property);
			}
		} else if (property instanceof BasedataProp) {
			// Plain base data passes null as the type.
			return new LogBasedataPropSetter(null, (BasedataProp) property);
		} else if (property instanceof EntryProp) {
			return new LogEntryPropSetter((EntryProp) property);
		}
		return PropSetterFactory.createSetter(property);
	}
}
