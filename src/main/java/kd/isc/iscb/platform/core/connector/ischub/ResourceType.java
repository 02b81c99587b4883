/*
 * Enumerates the resource kinds that can act as event sources; each constant creates its own
 * metadata retriever. getMetaRetriever creates that retriever once per constant, on the first
 * request, and returns the same instance afterwards.
 */
package kd.isc.iscb.platform.core.connector.ischub;

import kd.isc.iscb.platform.core.connector.ischub.retriever.MetaRetriever;
import kd.isc.iscb.platform.core.connector.ischub.retriever.impl.DataCopyTriggerMeta;
import kd.isc.iscb.platform.core.connector.ischub.retriever.impl.DataSourceMeta;
import kd.isc.iscb.platform.core.connector.ischub.retriever.impl.ServiceFlowMeta;

/**
 * 可作为Hub事件源的集成云资源（名称即元数据编码）
 */
public enum ResourceType {
    /** 启动方案 */
    isc_data_copy_trigger {
        @Override
        MetaRetriever createRetriever() {
            return new DataCopyTriggerMeta(this);
        }
    },
    /** 服务流程 */
    isc_service_flow {
        @Override
        MetaRetriever createRetriever() {
            return new ServiceFlowMeta(this);
        }
    },
    /** 数据源 */
    isc_data_source {
        @Override
        MetaRetriever createRetriever() {
            return new DataSourceMeta(this);
        }
    };

    private MetaRetriever retriever;

    abstract MetaRetriever createRetriever();

    /**
     * Synchronizing on the constant makes the lazy creation happen only once, even under
     * concurrent first calls; the field is read and written only inside this method.
     */
    public synchronized MetaRetriever getMetaRetriever() {
        if (retriever == null) {
            retriever = createRetriever();
        }
        return retriever;
    }
}
