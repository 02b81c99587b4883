/*
 * Gives AbstractTypeHandler the single constants builder for an enum's document. It is looked up
 * in EntryInfoUtil by the literal key "enum".
 */
package kd.isc.iscb.platform.core.connector.meta.doc.handler;

import java.util.Arrays;
import java.util.List;

import kd.isc.iscb.platform.core.connector.meta.doc.Const;
import kd.isc.iscb.platform.core.connector.meta.doc.EntryInfoUtil;
import kd.isc.iscb.platform.core.connector.meta.doc.builder.EntryInfoBuilder;

/**
 * 枚举：常量
 */
public class EnumHandler extends AbstractTypeHandler implements Const {

    @Override
    protected List<EntryInfoBuilder> getEntryBuilders() {
        return Arrays.asList(EntryInfoUtil.getInfoBuilder("enum"));
    }
}
