/*
 * Adapts an OLAP query to an ObjectReader that returns one map per row. The constructor runs the
 * query twice with the same string metadata builder: once as a reader for the rows and once as a
 * cell set to get the total count. Each row maps column 0 to FMONEY and later columns to the given
 * dimension names by position.
 */
package kd.isc.iscb.platform.core.connector.olap;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapDataReader;
import kd.bos.olap.metadata.StringMetadataBuilder;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ObjectReader;

public class OlapReader implements ObjectReader<Map<String, Object>>, OlapConstant {
	
	private static final Log log = LogFactory.getLog(OlapReader.class);

	private OlapDataReader olapDataReader;
	private int fieldCount;
	private List<String> dimensions;
	private int count;

	public OlapReader(OlapCommand queryCmd, List<String> dimensions) {
		StringMetadataBuilder stringMetadataBuilder = StringMetadataBuilder.INSTANCE;
		olapDataReader = queryCmd.executeReader(stringMetadataBuilder);
		// The second execution is only used for the count reported by getTotalCount.
		count = queryCmd.executeCellSet(stringMetadataBuilder).getCount();
		fieldCount = olapDataReader.getFieldCount();
		this.dimensions = dimensions;
	}

	@Override
	public int getTotalCount() {
		return this.count;
	}

	/**
	 * 逐行读取多维数据库的数据
	 */
	@Override
	public Map<String, Object> read() {
		try {
			Object[] values = new Object[fieldCount];
			if (!olapDataReader.next()) {
				// Null tells the caller there are no more rows.
				return null;
			}
			olapDataReader.getValues(values);
			Map<String, Object> result = new LinkedHashMap<>(fieldCount);

			result.put("FMONEY", values[0]);

			// dimensions must list at least fieldCount-1 names in column order. Example:
			// fieldCount 3, dimensions [ORG, PERIOD], values [5, "A", "P1"] gives {FMONEY=5,
			// ORG=A, PERIOD=P1}.
			for (int i = 0; i < fieldCount - 1; i++) {
				result.put(dimensions.get(i), values[i + 1]);
			}
			return result;
		} catch (Exception e) {
			throw new IscBizException(ResManager.loadKDString("读取多维数据库数据失败，原因：", "OlapReader_0", "isc-iscb-platform-core", new Object[0]), e);
		}
	}
	
	@Override
	public void close() {
		if (olapDataReader != null) {
			try {
				olapDataReader.close();
			} catch (Exception e) {
				// The failure is only logged, so close never throws.
				log.error("关闭olapDataReader失败，原因：", e);
			}
		}
	}

}
