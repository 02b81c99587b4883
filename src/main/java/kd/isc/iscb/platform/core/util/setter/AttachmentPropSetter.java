/*
 * Writes and reads attachment fields by delegating to a MulBasedataPropSetter built from the same
 * AttachmentProp, after normalizing input to primary keys. A list of ids or {"id": ...} maps is
 * flattened to a key list and bound to the object through AttachmentField before the delegate sets
 * the keys. A single map contributes only its "id". Reading back is handled by the delegate, and
 * the schema describes the field as ENTRIES of bd_attachment.
 */
package kd.isc.iscb.platform.core.util.setter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.exception.KDBizException;
import kd.isc.iscb.platform.core.connector.self.Attachment;
import kd.isc.iscb.platform.core.connector.self.AttachmentField;
import kd.isc.iscb.platform.core.util.CommonUtil;

public class AttachmentPropSetter implements Setter {

	private AttachmentProp attachmentProp;
	
	private MulBasedataPropSetter setter;
	
	public AttachmentPropSetter(AttachmentProp attachmentProp) {
		this.attachmentProp = attachmentProp;
		setter = new MulBasedataPropSetter(attachmentProp);
	}

	@Override
	public void setObjValue(DynamicObject object, String property, Object value) {
		// Input that CommonUtil.isEmpty reports as empty clears the field. Any type other than
		// List or Map then raises IllegalArgumentException.
		if(CommonUtil.isEmpty(value)){
			object.set(property, null);
		} else if(value instanceof List) {
            List<Object> pks = getAttachmentPks(object, property, (List<?>)value);
			setter.setObjValue(object, property, pks);
        } else if(value instanceof Map){
            Object id = ((Map<?,?>)value).get("id");
            // A map without an "id" leaves the field unchanged and raises no error.
            if(id != null) {
                setter.setObjValue(object, property, Collections.singleton(id));
            }
		} else {
			throw new IllegalArgumentException(String.format(ResManager.loadKDString("附件参数%1$s格式不正确，不支持%2$s类型赋值.", "AttachmentPropSetter_6", "isc-iscb-platform-core"), property, value.getClass()));
		}
	}

    /**
     * Each element yields either its "id" (when it is a map) or itself, in input order, so [7,
     * {"id": 8}] becomes [7, 8]. The keys are bound using the object's entity name and this
     * property, and the same list is then handed to the delegate.
     */
    private List<Object> getAttachmentPks(DynamicObject object, String property, List<?> value) {
        List<Object> pks = new ArrayList<Object>(value.size());
        for(Object v : value) {
            Object pk = v;
            if(v instanceof Map) {
                pk = ((Map<?,?>)v).get("id");
            }
            pks.add(pk);
        }
        Attachment attach = new AttachmentField(object.getDynamicObjectType().getName(), property);
        attach.bind(object, pks);
        return pks;
    }


    @Override
	public void setMapValue(Map<String, Object> map, Map<String, Object> requires, String property, DynamicObject obj) {
		// 使用MulBasedataPropSetter的同名方法实现
		setter.setMapValue(map, requires, property, obj);
		
	}

	@Override
	public void setSchema(Map<String, Object> map, String parentEntityName, String property) {
		map.put("data_type", "ENTRIES");
		map.put("data_schema", "bd_attachment");
		map.put("is_nullable", !attachmentProp.isMustInput());
		map.put("label", ResManager.loadKDString("附件", "AttachmentPropSetter_3", "isc-iscb-platform-core"));
	}

	@Override
	public void setRequiresMap(String property, Map<String, Object> dbRequires, Map<String, Object> requires) {
        Object value = requires.get(property);
        // Selecting sub-properties of an attachment is rejected with KDBizException; a scalar
        // selector, including null, is copied into dbRequires.
        if(value instanceof Map){
            throw new KDBizException(String.format(ResManager.loadKDString("不支持苍穹附件字段%s引用属性取值，请将相关字段移除。"
                    + "如需同步附件，请配置集成方案字段映射实现。",
                    "AttachmentPropSetter_7", "isc-iscb-platform-core"), property));
        }
		dbRequires.put(property, value);
		
	}
}
