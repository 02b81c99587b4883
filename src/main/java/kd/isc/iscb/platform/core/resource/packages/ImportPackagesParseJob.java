/*
 * Runs as a job that parses an uploaded resource-package zip into staging rows. run takes the
 * first attachment of the import record, and readDtsFile collects every line of every .dts entry
 * in the zip. Each line is parsed as a JSON record, and saveResourceData routes it to one of two
 * tables. The package record and referenced records go to T_ISCB_DTS_IMP_RRS2; all others go to
 * T_ISCB_DTS_IMP_MRS2. Two counters give each table its running sequence and together form the job
 * summary. An entity-title cache avoids a lookup per record.
 */
package kd.isc.iscb.platform.core.resource.packages;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.id.IDService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.platform.core.connector.self.AttachmentUtil;
import kd.isc.iscb.platform.core.imp.AbstractFileResourceJob;
import kd.isc.iscb.platform.core.imp.FileResourceUtil;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.platform.core.util.MultiLangUtil;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 导入资源包文件解析任务
 */
public class ImportPackagesParseJob extends AbstractFileResourceJob {
	public static final JobFactory FACTORY = new ImportPackagesParseJobFactory();
	/**
	 * Caches entity name to title for the lifetime of this job instance.
	 */
	private Map<String, String> entities = new HashMap<String, String>(32);
	/**
	 * Each counter is incremented before its save method reads it, so sequences start at 1 and the
	 * final values are the per-table record counts.
	 */
	private AtomicInteger ref_imported = new AtomicInteger(0);
	private AtomicInteger main_imported = new AtomicInteger(0);

	public ImportPackagesParseJob(long id, String title) {
		super(id, title);
	}

	@Override
	public JobFactory getFactory() {
		return FACTORY;
	}

	@Override
	public String getJobSummary() {
		return getDetailedSummary();
	}

	private String getDetailedSummary() {
		// With 3 main and 2 referenced records, for example, the summary reports 5 resources.
		int num = main_imported.get() + ref_imported.get();
		return String.format(
				ResManager.loadKDString("共解析资源 %s 个。", "ImportPackagesParseJob_3", "isc-iscb-platform-core"), num);
	}

	@Override
	public void run() {
		long id = getId();
		try {
			// Only the first attachment is parsed. An empty list throws here, which the catch
			// below turns into a failed state.
			List<Map<String, Object>> files = AttachmentUtil.getAttachmentList("isc_dts_imp_packages", id);
			SignalManager.checkCancelSignal();
			parseResourceFile(files.get(0));
			FileResourceUtil.setParsed(id, getDetailedSummary());
		} catch (Exception e) {
			// The import record is marked failed before the exception is rethrown through D.e.
			FileResourceUtil.setFailed(id);
			throw D.e(e);
		}
	}

	private void parseResourceFile(Map<String, Object> file) {
		List<String> jsons = readDtsFile(file);
		// A zip that has no .dts entries, or only empty ones, is rejected before anything is
		// saved.
		if (jsons.isEmpty()) {
			throw new IscBizException(
					ResManager.loadKDString("压缩文件中获取的内容为空，无法加载，请确保集成资源zip包完整。", "ImportPackagesParseJob_1",
							"isc-iscb-platform-core"));
		}
		String fileName = getFileName(file);
		for (String json : jsons) {
			SignalManager.checkCancelSignal();
			// Records that Json.toObject returns as null are skipped without counting.
			Map<String, Object> data = (Map<String, Object>) Json.toObject(json);
			if (data != null) {
				saveResourceData(data, fileName);
			}
		}
	}

	private void saveResourceData(Map<String, Object> data, String file) {
		boolean isRef = D.x(data.get("$isref"));
		// The flag is read first and then forced to false, so the content stored in FCONTENT
		// always carries $isref false.
		data.put("$isref", Boolean.FALSE);
		String json = Json.toString(data);
		// The file name passes through StringUtil.trim with a limit of 50 before it goes into the
		// FFILE column.
		file = StringUtil.trim(file, 50);
		String entityTitle = innerGetEntityTitle(D.s(data.get("$entityname")));
		//资源包本身或被引用资源写入引用资源表，其余写入主资源表
		if ("isc_res_packages".equals(data.get("$entityname")) || isRef) {
			// Incremented first, so saveRefResource reads the new value as this row's FSEQ.
			ref_imported.getAndIncrement();
			saveRefResource(json, data, entityTitle, file);
		}else
		{
			main_imported.getAndIncrement();
			saveMainResource(json, data, entityTitle, file);
		}
	}

	private String innerGetEntityTitle(String entity) {
		String title = entities.get(entity);
		if (title == null) {
			title = FileResourceUtil.getEntityTitle(entity);
			entities.put(entity, title);
		}
		return title;
	}

	/**
	 * 写入主资源表
	 */
	private void saveMainResource(String json, Map<String, Object> data, String entityTitle, String file) {
		// This equals the counter value just set by saveResourceData, for example 1 for the first
		// main record.
		int seq = main_imported.get();
		long entryId = IDService.get().genLongId();
		String name = getResName(data);
		String number = getNumber(data);
		String resPk = D.s(data.get("id"));
		String entity = D.s(data.get("$entityname"));
		// Both the time of any existing local record with the same id and the time carried in the
		// package are stored, using the entity-specific time field.
		Timestamp localTime = getLocalTime(entity, resPk);
		Timestamp resTime = D.t(data.get(getTimeField(entity)));
		// Main rows are staged as UPDATE, and reference rows as INSERT. Both start in the READY
		// state.
		String operation = "UPDATE";
		String state = "READY";
		String sourceTrace = D.s(data.get("source_trace"));
		// A missing source_trace is stored as a single space rather than null.
		sourceTrace = sourceTrace == null ? " " : sourceTrace;
		String sql = "INSERT INTO T_ISCB_DTS_IMP_MRS2(FID,FENTRYID, FSEQ, FOPERATION,"
				+ "FNAME,FNUMBER,FRES_TIME,FLOCAL_TIME,FSTATE, "
				+ "        FCONTENT,FRES_PK, FTYPE, FFILE, FSOURCE_TRACE)"
				+ "VALUES(?,?,?,?,    ?,?,?,?,?,    ?,?,?,?,?)";
		// The types and values lists must stay in the same order as the column list. In this table
		// FTYPE comes after FRES_PK.
		List<Integer> types = Arrays.asList(Types.BIGINT, Types.BIGINT, Types.INTEGER, Types.VARCHAR,
				Types.VARCHAR, Types.VARCHAR, Types.TIMESTAMP, Types.TIMESTAMP, Types.VARCHAR,
				Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR);
		List<Object> values = Arrays.asList(getId(), entryId, seq, operation,name, number, resTime, localTime, state, 
				json, resPk, entityTitle, file, sourceTrace);
		// The connection is closed in finally, so it is released even when the insert throws.
		Connection cn = TX.getConnection("ISCB", false);
		try {
			DbUtil.executeUpdate(cn, sql, values, types);
		} finally {
			DbUtil.close(cn, true);
		}
	}

	/**
	 * 写入引用资源表
	 */
	private void saveRefResource(String json, Map<String, Object> data, String entityTitle, String file) {
		int seq = ref_imported.get();
		long entryId = IDService.get().genLongId();
		String name = getResName(data);
		String number = getNumber(data);
		String resPk = D.s(data.get("id"));
		String entity = D.s(data.get("$entityname"));
		Timestamp localTime = getLocalTime(entity, resPk);
		Timestamp resTime = D.t(data.get(getTimeField(entity)));
		String operation = "INSERT";
		String state = "READY";
		String sourceTrace = D.s(data.get("source_trace"));
		sourceTrace = sourceTrace == null ? " " : sourceTrace;
		// The column order differs from the main table: here FTYPE follows FNUMBER, and the types
		// and values lists match that order.
		String sql = "INSERT INTO T_ISCB_DTS_IMP_RRS2(FID,FENTRYID, FSEQ, FOPERATION,"
				+ "FNAME,FNUMBER,FTYPE,FRES_TIME,    FLOCAL_TIME,FSTATE,FCONTENT,FRES_PK, FFILE, FSOURCE_TRACE)"
				+ "VALUES(?,?,?,?,     ?,?,?,?,    ?,?,?,?,?,?)";
		List<Integer> types = Arrays.asList(Types.BIGINT,Types.BIGINT, Types.INTEGER, Types.VARCHAR,
				Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.TIMESTAMP, Types.TIMESTAMP, 
				Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR);
		List<Object> values = Arrays.asList(getId(), entryId, seq, operation,name, number, entityTitle, 
				resTime, localTime,state, json, resPk, file, sourceTrace);
		Connection cn = TX.getConnection("ISCB", false);
		try {
			DbUtil.executeUpdate(cn, sql, values, types);
		} finally {
			DbUtil.close(cn, true);
		}
	}

	private String getResName(Map<String, Object> data) {
		String s = MultiLangUtil.getMultiLangValue(data.get("name"));
		// A missing name, like a missing number below, is stored as the localized "(无)"
		// placeholder.
		return s == null ? ResManager.loadKDString("(无)", "ImportPackagesParseJob_2", "isc-iscb-platform-core") : s;
	}

	private String getNumber(Map<String, Object> data) {
		String number = D.s(data.get("number"));
		return number == null ? ResManager.loadKDString("(无)", "ImportPackagesParseJob_2", "isc-iscb-platform-core")
				: number;
	}

	private String getFileName(Map<String, Object> file) {
		// An attachment with name "pkg" and type "zip" gives "pkg.zip".
		return file.get("name") + "." + file.get("type");
	}

	private Timestamp getLocalTime(String entity, String pk) {
		String field = getTimeField(entity);
		// The local record is queried only when the entity's metadata defines the chosen time
		// field.
		boolean hasField = EntityMetadataCache.getDataEntityType(entity).getProperties().containsKey(field);
		DynamicObject obj = null;
		if (hasField) {
			Object id = FileResourceUtil.parseResPK(pk, entity);
			obj = QueryServiceHelper.queryOne(entity, field, new QFilter[] { new QFilter("id", "=", id) });
		}
		// Returns null when the field is absent or no local record has that id.
		return obj == null ? null : D.t(obj.get(field));
	}

	private String getTimeField(String entity) {
		// For example, isc_apic_permission uses created_time, and any unlisted entity uses
		// modifytime.
		switch (entity) {
		case "isc_apic_permission":
			return "created_time";
		case "iscx_resource_ext":
			return "extended_time";
		default:
			return "modifytime";
		}
	}

	private List<String> readDtsFile(Map<String, Object> file) {
		FileService fileService = FileServiceFactory.getAttachmentFileService();
		List<String> dts = new ArrayList<>();
		ZipInputStream in = null;
		try {
			InputStream inputStream = fileService.getInputStream((String) file.get("srcUrl"));
			in = new ZipInputStream(inputStream);
			ZipEntry entry;
			// Each loop step moves the zip stream to the next entry. Directories are skipped, and
			// only names ending in ".dts" are read.
			while ((entry = in.getNextEntry()) != null) {
				if (entry.isDirectory()) {
					continue;
				}
				String name = entry.getName();
				if (name.endsWith(".dts")) {
					dts.addAll(parseDtsFile(in));
				}
			}
		} catch (Exception e) {
			// Any read or unzip error is wrapped in IscBizException, and the zip stream is closed
			// in finally.
			throw new IscBizException(e);
		} finally {
			DbUtil.close(in);
		}
		return dts;
	}

	private List<String> parseDtsFile(InputStream input) throws Exception {
		List<String> dts = new ArrayList<>();
		// The reader is left open because closing it would close the shared zip stream. Reading
		// stops at the current entry's end, since ZipInputStream reports end-of-stream there.
		BufferedReader reader = new BufferedReader(
				new InputStreamReader(new BufferedInputStream(input, 1024 * 32), StandardCharsets.UTF_8));
		String s = reader.readLine();
		while (s != null) {
			dts.add(s);
			s = reader.readLine();
		}
		return dts;
	}

}
