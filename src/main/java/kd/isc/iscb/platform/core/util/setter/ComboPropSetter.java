/*
 * Writes, reads and describes combo fields. For a multi-select combo, a non-empty collection is
 * stored as one comma-wrapped string; every other value is stored and read back unchanged. The
 * schema is an ENUM whose consts map item names to item values.
 */
package kd.isc.iscb.platform.core.util.setter;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.MulComboProp;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Hash;

public class ComboPropSetter implements Setter {

	private ComboProp comboProp;
	
	public ComboPropSetter(ComboProp comboProp) {
		this.comboProp = comboProp;
	}

	@Override
	public void setObjValue(DynamicObject object, String property, Object value) {
		// Example: ["A", "B"] on a MulComboProp becomes ",A,B,". An empty collection, or any value
		// on a single-select combo, is set directly.
		if (value instanceof Collection && !((Collection<?>) value).isEmpty() && (Object) comboProp instanceof MulComboProp) {
			StringBuilder sb = new StringBuilder();
			sb.append(',');
			for (Object o : (Collection<?>) value) {
				sb.append(o).append(',');
			}
			object.set(property, sb.toString());
		} else {
			object.set(property, value);
		}
	}

	@Override
	public void setMapValue(Map<String, Object> map, Map<String, Object> requires, String property,
			DynamicObject obj) {
		Object val = obj.get(property);
		map.put(property, val);

	}

	@Override
	public void setSchema(Map<String, Object> map, String parentEntityName, String property) {
		List<ValueMapItem> vItems = comboProp.getComboItems();
		Map<String, Object> constantMap = new HashMap<String, Object>();
		for (ValueMapItem item : vItems) {
			// Items that are null or whose name D.s turns into null are skipped; when two items
			// share a name, the later value wins.
			if (item != null && D.s(item.getName()) != null) {
				constantMap.put(D.s(item.getName()), item.getValue());
			}
		}
		map.put("data_type", "ENUM");
		// The schema id is a hash of "parentEntity.comboName", so the same combo on the same
		// entity always gets the same id.
		map.put("data_schema", Hash.mur32(parentEntityName + "." + comboProp.getName()));
		map.put("consts", constantMap);
		map.put("is_nullable", !comboProp.isMustInput());
		map.put("label", comboProp.getDisplayName().toString());

	}

}
