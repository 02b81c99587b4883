/*
 * Defines the two data-file job kinds, import and export. Each constant supplies its three form
 * ids, its job table name, a localized name and title, a short tag and the job class it submits to
 * JobEngine. A static map resolves a constant from any of its form ids. A caller holding an entity
 * id or a DynamicObject can look up the action that way and then call startJob with the job
 * record.
 */
package kd.isc.iscb.platform.core.dc.f;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.dc.f.e.ExportDataFileJob;
import kd.isc.iscb.platform.core.dc.f.i.ImportDataFileJob;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobEngine;

public enum DataFileAction {
    IMPORT {
        @Override
        public String getFormId() {
            return "isc_import_file";
        }

        @Override
        public String getTriggerFormId() {
            return "isc_import_file_trigger";
        }

        @Override
        public String getJobFormId() {
            return "isc_import_file_job";
        }

        @Override
        public String getJobTableName() {
            return "t_iscb_import_file_job";
        }

        @Override
        public String getJobTitle(String schemaNumber) {
            // The localized pattern takes the schema number through %s, so schema "S001" ends up
            // at the place of %s in the title.
            return String.format(ResManager.loadKDString("数据迁移导入方案:%s", "DataFileAction_4", "isc-iscb-platform-core", new Object[]{}), schemaNumber);
        }

        @Override
        public String getName() {
            return ResManager.loadKDString("数据迁移导入", "DataFileAction_1", "isc-iscb-platform-core", new Object[]{});
        }

        @Override
        public String getTag() {
            return "IM";
        }

        @Override
        public void startJob(DynamicObject job) {
            // Wraps the job record in an ImportDataFileJob and hands it to JobEngine; EXPORT does
            // the same with ExportDataFileJob.
            Job dataFileJob = new ImportDataFileJob(job);
            JobEngine.submit(dataFileJob);
        }
    },
    EXPORT {
        @Override
        public String getFormId() {
            return "isc_export_file";
        }

        @Override
        public String getTriggerFormId() {
            return "isc_export_file_trigger";
        }

        @Override
        public String getJobFormId() {
            return "isc_export_file_job";
        }

        @Override
        public String getJobTableName() {
            return "t_iscb_export_file_job";
        }

        @Override
        public String getJobTitle(String schemaNumber) {
            return String.format(ResManager.loadKDString("数据迁移导出方案：%s", "DataFileAction_5", "isc-iscb-platform-core", new Object[]{}), schemaNumber);
        }

        @Override
        public String getName() {
            return ResManager.loadKDString("数据迁移导出", "DataFileAction_3", "isc-iscb-platform-core", new Object[]{});
        }

        @Override
        public String getTag() {
            return "EX";
        }

        @Override
        public void startJob(DynamicObject job) {
            Job dataFileJob = new ExportDataFileJob(job);
            JobEngine.submit(dataFileJob);
        }
    };

    /**
     * Each of a constant's three form ids, the same strings returned by getFormId,
     * getTriggerFormId and getJobFormId, maps back to that constant. A new form id on a constant
     * needs a matching entry here, or the lookups below return null for it.
     */
    private static Map<String, DataFileAction> ACTION_MAP;
    static {
        ACTION_MAP = new HashMap<>();
        ACTION_MAP.put("isc_export_file", EXPORT);
        ACTION_MAP.put("isc_export_file_trigger", EXPORT);
        ACTION_MAP.put("isc_export_file_job", EXPORT);

        ACTION_MAP.put("isc_import_file", IMPORT);
        ACTION_MAP.put("isc_import_file_trigger", IMPORT);
        ACTION_MAP.put("isc_import_file_job", IMPORT);
    }

    public static DataFileAction getActionByObj(DynamicObject obj) {
        // The entity type's name is the lookup key, so an unregistered entity yields null and
        // callers must check before calling startJob.
        String entityId = obj.getDataEntityType().getName();
        return ACTION_MAP.get(entityId);
    }

    public static DataFileAction getActionByEntityId(String entityId) {
        // Plain string lookup: "isc_import_file_job" gives IMPORT, and an unknown id gives null.
        return ACTION_MAP.get(entityId);
    }

    public abstract String getFormId();

    public abstract String getTriggerFormId();

    public abstract String getJobFormId();

    public abstract String getJobTableName();

    public abstract String getJobTitle(String schemaNumber);

    public abstract String getName();

    /**
     * Short code for the action: "IM" for import, "EX" for export.
     */
    public abstract String getTag();

    public abstract void startJob(DynamicObject job);

}
