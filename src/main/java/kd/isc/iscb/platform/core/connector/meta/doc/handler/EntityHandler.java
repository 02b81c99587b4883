/*
 * Gives AbstractTypeHandler the property, operation and event builders for an entity's document,
 * looked up by key from EntryInfoUtil, in that list order.
 */
package kd.isc.iscb.platform.core.connector.meta.doc.handler;

import java.util.Arrays;
import java.util.List;

import kd.isc.iscb.platform.core.connector.meta.doc.Const;
import kd.isc.iscb.platform.core.connector.meta.doc.EntryInfoUtil;
import kd.isc.iscb.platform.core.connector.meta.doc.builder.EntryInfoBuilder;

/**
 * 实体：属性、操作、事件
 */
public class EntityHandler extends AbstractTypeHandler implements Const {

    @Override
    protected List<EntryInfoBuilder> getEntryBuilders() {
        return Arrays.asList(EntryInfoUtil.getInfoBuilder(PROPERTY), EntryInfoUtil.getInfoBuilder(OPERATION), EntryInfoUtil.getInfoBuilder(EVENT));
    }
}
