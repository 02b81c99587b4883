/*
 * Lists the searchable resource kinds, each supplying its own ContentSearcher and a localized
 * title. search opens a connection, streams the searcher's query rows through a reader, converts
 * each row against the job's keyword, and writes matching items in batches while updating the
 * job's checked and matched counters. count runs the same query through executeCount. The
 * connection and the reader are each closed in finally blocks, so an exception during the scan
 * still releases them.
 */
package kd.isc.iscb.platform.core.content;

import java.sql.Connection;
import java.util.Collections;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.isc.iscb.platform.core.content.job.ContentSearchJob;
import kd.isc.iscb.platform.core.content.searcher.DataCopySearcher;
import kd.isc.iscb.platform.core.content.searcher.DataCopyTriggerSearcher;
import kd.isc.iscb.platform.core.content.searcher.DataFlowResourceSearcher;
import kd.isc.iscb.platform.core.content.searcher.MetaSchemaSearcher;
import kd.isc.iscb.platform.core.content.searcher.ServiceFlowSearcher;
import kd.isc.iscb.platform.core.content.searcher.ValueConversionRuleSearcher;
import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.io.ObjectReader;

public enum ResourceType {

	isc_data_copy {
		@Override
		public ContentSearcher searcher() {
			return new DataCopySearcher(this);
		}
		@Override
		public String getTitle() {
			return ResManager.loadKDString("数据集成方案", "ResourceType_1", "isc-iscb-platform-core");
		}
	},
	isc_service_flow {
		@Override
		public ContentSearcher searcher() {
			return new ServiceFlowSearcher(this);
		}
		@Override
		public String getTitle() {
			return ResManager.loadKDString("服务流程", "ResourceType_2", "isc-iscb-platform-core");
		}
	},
	isc_value_conver_rule {
		@Override
		public ContentSearcher searcher() {
			return new ValueConversionRuleSearcher(this);
		}
		@Override
		public String getTitle() {
			return ResManager.loadKDString("值转换规则", "ResourceType_3", "isc-iscb-platform-core");
		}
	},
	isc_data_copy_trigger {
		@Override
		public ContentSearcher searcher() {
			return new DataCopyTriggerSearcher(this);
		}
		@Override
		public String getTitle() {
			return ResManager.loadKDString("启动方案", "ResourceType_4", "isc-iscb-platform-core");
		}
	},
	isc_metadata_schema {
		@Override
		public ContentSearcher searcher() {
			return new MetaSchemaSearcher(this);
		}
		@Override
		public String getTitle() {
			return ResManager.loadKDString("集成对象", "ResourceType_5", "isc-iscb-platform-core");
		}
	},
	iscx_resource {
		@Override
		public ContentSearcher searcher() {
			return new DataFlowResourceSearcher(this);
		}
		@Override
		public String getTitle() {
			return ResManager.loadKDString("数据流资源", "ResourceType_6", "isc-iscb-platform-core");
		}
	};


	public void search(ContentSearchJob job) {
		Connection cn = TX.getConnection("ISCB", true);
		try {
			findMatchItems(cn, job);
		} finally {
			DbUtil.close(cn);
		}
	}

	/**
	 * Builds a new searcher instance on every call, and the scan loop calls it once per row.
	 */
	public abstract ContentSearcher searcher();


	/**
	 * Counts the rows that the searcher's query SQL yields, run with no parameters, which is the
	 * same query search iterates.
	 */
	public long count() {
		Connection cn = TX.getConnection("ISCB", true);
		try {
			return DbUtil.executeCount(cn, searcher().getQuerySql(), Collections.emptyList(), Collections.emptyList());
		} finally {
			DbUtil.close(cn);
		}
	}

	private void findMatchItems(Connection cn, ContentSearchJob job) {
		// 循环查询
		ObjectReader<DataRow> reader = DbUtil.executeQuery(cn, searcher().getQuerySql(), Collections.emptyList(), Collections.emptyList());
		try {
			innerFindMatchItems(reader, job);
		} finally {
			DbUtil.close(reader);
		}
	}

	private void innerFindMatchItems(ObjectReader<DataRow> reader, ContentSearchJob job) {
		// 边查询边写入，避免数据量过大
		MatchItemBatchWriter writer = new MatchItemBatchWriter(2);

		// The loop ends when read returns null.
		for (DataRow data = reader.read(); data != null; data = reader.read()) {
			SignalManager.checkCancelSignal();
			// Every row read increments the checked count, but only rows whose item reports a
			// match are buffered and increment the matched count.
			job.incCheckedCount();
			SearchItem item = searcher().convert(data, job.getKeyword());
			if (item.isMatched()) {
				// With the batch size of 2 and five matching rows, writes flush after the second
				// and fourth match, and the final flush after the loop writes the fifth.
				writer.write(item);
				job.incMatchedCount();
			}
		}
		// 将缓存数据写入数据库
		writer.flush();
	}

	public abstract String getTitle();
}
