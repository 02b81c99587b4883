/*
 * Streams K3Cloud bills one at a time from a fixed list of bill ids. Each read fetches the bill
 * and its entity metadata, builds a source map holding the required fields, and can attach the
 * bill's file list. read returns null once the ids run out, and the total count is fixed when the
 * reader is constructed.
 */
package kd.isc.iscb.platform.core.connector.k3cloud;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.isc.iscb.platform.core.connector.k3cloud.attachment.K3CloudAttachmentUtil;
import kd.isc.iscb.util.io.ObjectReader;

/**
 * <h1>星空单据数据读取器</h1>
 * 
 */
public class K3ObjectReader implements ObjectReader<Map<String, Object>> {

	private K3CloudProxyContext ctx;
	private Map<String, Object> requires;
	private Iterator<Object> id;
	private String entity;
	private int count;

	public K3ObjectReader(K3CloudProxyContext ctx, Map<String, Object> requires, List<Object> ids, String entity) {
		this.ctx = ctx;
		// Adds "id" to the caller's requires map in place, so the map must be mutable and every
		// result includes the id.
		requires.put("id", 1);
		this.requires = requires;
		this.id = ids.iterator();
		this.entity = entity;
		this.count = ids.size();
	}

	@Override
	public int getTotalCount() {
		return count;
	}

	@Override
	public Map<String, Object> read() {
		try {
			// Returns null once all ids have been read, which marks the end of the stream.
			if (!id.hasNext()) {
				return null;
			}
			Object billId = id.next();
			Map<String, Object> billInfo = QueryCloudData.getBillInfo(ctx, billId, entity);
			// The entity metadata is fetched again on every read.
			DynamicObjectCollection entityMeta = QueryCloudData.getEntityMeta(ctx, entity);
			Map<String, Object> sourceBill = QueryCloudData.getSrcData(ctx, billInfo, entityMeta, requires);
			// Only the presence of this key matters, not its value; when it is there, the
			// attachment list is stored under "$file_list".
			if (requires.containsKey("$supports_file_copy")) {
				List<Map<String, Object>> attachmentList = K3CloudAttachmentUtil.getAttachmentList(ctx, billId, entity);
				sourceBill.put("$file_list", attachmentList);
			}
			sourceBill.put("$keyMapping", Collections.<String, String>emptyMap());
			return sourceBill;
		} catch (Exception e) {
			// Every failure during a read is wrapped as K3CLOUD_READER_FAILURE.
			throw K3CloudError.K3CLOUD_READER_FAILURE.wrap(e);
		}
	}

	@Override
	public void close() {
	}
}
