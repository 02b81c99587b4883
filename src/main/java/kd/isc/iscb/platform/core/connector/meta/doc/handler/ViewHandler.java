/*
 * Gives AbstractTypeHandler only the property builder, which lists a view's fields, looked up by
 * key from EntryInfoUtil.
 */
package kd.isc.iscb.platform.core.connector.meta.doc.handler;

import java.util.Arrays;
import java.util.List;

import kd.isc.iscb.platform.core.connector.meta.doc.Const;
import kd.isc.iscb.platform.core.connector.meta.doc.EntryInfoUtil;
import kd.isc.iscb.platform.core.connector.meta.doc.builder.EntryInfoBuilder;

/**
 * 视图：字段（另有视图SQL）
 */
public class ViewHandler extends AbstractTypeHandler implements Const {

    @Override
    protected List<EntryInfoBuilder> getEntryBuilders() {
        return Arrays.asList(EntryInfoUtil.getInfoBuilder(PROPERTY));
    }
}
