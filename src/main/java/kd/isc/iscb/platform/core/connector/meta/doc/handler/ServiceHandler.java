/*
 * Gives AbstractTypeHandler the parameter and result builders for a service's document, looked up
 * by key from EntryInfoUtil, in that list order.
 */
package kd.isc.iscb.platform.core.connector.meta.doc.handler;

import java.util.Arrays;
import java.util.List;

import kd.isc.iscb.platform.core.connector.meta.doc.Const;
import kd.isc.iscb.platform.core.connector.meta.doc.EntryInfoUtil;
import kd.isc.iscb.platform.core.connector.meta.doc.builder.EntryInfoBuilder;

/**
 * 加载服务：参数、返回结果
 */
public class ServiceHandler extends AbstractTypeHandler implements Const {

    @Override
    protected List<EntryInfoBuilder> getEntryBuilders() {
        return Arrays.asList(EntryInfoUtil.getInfoBuilder(PARAMS), EntryInfoUtil.getInfoBuilder(RESULTS));
    }
}
