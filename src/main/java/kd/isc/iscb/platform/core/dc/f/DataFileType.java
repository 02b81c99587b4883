/*
 * Maps a file format (JSON, XLSX, CSV or XLS) to the writer, reader and validator that handle it.
 * The static buildWriter and buildReader get the format name from a DataFileSchema, uppercase it
 * and pick a constant through valueOf; that constant then builds the concrete writer or reader
 * from schema data. Excel readers also receive judge-key fields grouped by buildJudgeFields, and
 * both CSV methods use the configured delimiter. Validation goes to a per-format validator, except
 * for CSV, which always passes. The deprecated map-based factories return null in the base enum
 * unless a constant overrides them.
 */
package kd.isc.iscb.platform.core.dc.f;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.dc.f.t.csv.CsvFileReader;
import kd.isc.iscb.platform.core.dc.f.t.csv.CsvFileWriter;
import kd.isc.iscb.platform.core.dc.f.t.excel.ExcelFileReader;
import kd.isc.iscb.platform.core.dc.f.t.excel.ExcelFileWriter;
import kd.isc.iscb.platform.core.dc.f.t.excel.ExcelType;
import kd.isc.iscb.platform.core.dc.f.t.json.JsonFileReader;
import kd.isc.iscb.platform.core.dc.f.t.json.JsonFileWriter;
import kd.isc.iscb.platform.core.dc.f.tag.FileTag;
import kd.isc.iscb.platform.core.dc.f.validate.FileValidator;
import kd.isc.iscb.platform.core.dc.f.validate.JsonFileValidator;
import kd.isc.iscb.platform.core.dc.f.validate.XlsFileValidator;
import kd.isc.iscb.platform.core.dc.f.validate.XlsxFileValidator;
import kd.isc.iscb.util.dt.D;

public enum DataFileType {

    JSON {
        @Override
        public DataFileWriter createWriter(FileBinding fileBinding, FileTag tag, Map<String, Object> requiredFields)
                throws Exception {
            return new JsonFileWriter(fileBinding, tag);
        }

        @Override
        public DataFileReader createReader(FileIterator iterator) throws Exception {
            return new JsonFileReader(iterator);
        }

        @Override
        public FileValidator createFileValidator(Object dataSourceId) {
            // The validator gets a FileTag built from the data source id passed in.
            FileTag fileTag = new FileTag(dataSourceId);
            return new JsonFileValidator(fileTag);
        }

        @Override
        public boolean validateFile(Object dataSourceId, String cacheFileUrl) throws Exception {
            // A fresh validator is built on each call, and its result for the cached file URL is
            // returned as is.
            FileValidator validator = createFileValidator(dataSourceId);
            return validator.validate(cacheFileUrl);
        }

        @Override
        public DataFileWriter createWriter(FileBinding fileBinding, FileTag tag, DataFileSchema schema)
                throws Exception {
            // Unlike the Excel and CSV formats, no required fields are derived from the schema for
            // JSON; only the binding and tag reach the writer.
            return new JsonFileWriter(fileBinding, tag);
        }

        @Override
        public DataFileReader createReader(FileIterator iterator, DataFileSchema schema) throws Exception {
            return new JsonFileReader(iterator);
        }
    },
    XLSX {
        @Override
        public DataFileWriter createWriter(FileBinding fileBinding, FileTag tag, Map<String, Object> requiredFields)
                throws Exception {
            return new ExcelFileWriter(fileBinding, requiredFields, tag, ExcelType.XLSX);
        }

        @Override
        public DataFileReader createReader(FileIterator iterator) throws Exception {
            // Passes null where the schema-based overload passes the judge-field map from
            // buildJudgeFields.
            return new ExcelFileReader(iterator, null, ExcelType.XLSX);
        }

        @Override
        public FileValidator createFileValidator(Object dataSourceId) {
            FileTag fileTag = new FileTag(dataSourceId);
            return new XlsxFileValidator(fileTag);
        }

        @Override
        public boolean validateFile(Object dataSourceId, String cacheFileUrl) throws Exception {
            FileValidator validator = createFileValidator(dataSourceId);
            return validator.validate(cacheFileUrl);
        }

        @Override
        public DataFileWriter createWriter(FileBinding fileBinding, FileTag tag, DataFileSchema schema)
                throws Exception {
            DynamicObject fileSchema = schema.getFileschema();
            // Required fields come from DataFileUtils.buildRequiredFields on the file schema
            // rather than from the caller.
            return new ExcelFileWriter(fileBinding, DataFileUtils.buildRequiredFields(fileSchema), tag,
                    ExcelType.XLSX);
        }

        @Override
        public DataFileReader createReader(FileIterator iterator, DataFileSchema schema) throws Exception {
            return new ExcelFileReader(iterator, buildJudgeFields(schema), ExcelType.XLSX);
        }
    },
    CSV {
        @Override
        public DataFileWriter createWriter(FileBinding fileBinding, FileTag tag, Map<String, Object> requiredFields)
                throws Exception {
            // The legacy CSV writer always uses a comma, while the schema-based overload reads the
            // delimiter from the file schema.
            return new CsvFileWriter(fileBinding, requiredFields, ",", false);
        }

        @Override
        public FileValidator createFileValidator(Object dataSourceId) {
            // CSV has no validator: this returns null and validateFile returns true without
            // reading the file, so callers must not call validate on CSV's validator.
            return null;
        }

        @Override
        public boolean validateFile(Object dataSourceId, String cacheFileUrl) throws Exception {
            return true;
        }

        @Override
        public DataFileWriter createWriter(FileBinding fileBinding, FileTag tag, DataFileSchema schema)
                throws Exception {
            DynamicObject fileSchema = schema.getFileschema();
            // The stored "delimiter" value is resolved through Delimiter.getDelimiter, and
            // getValue gives the separator handed to the writer.
            String delimiter = Delimiter.getDelimiter(D.s(fileSchema.get("delimiter"))).getValue();
            return new CsvFileWriter(fileBinding, DataFileUtils.buildRequiredFields(fileSchema), delimiter, false);
        }

        @Override
        public DataFileReader createReader(FileIterator iterator, DataFileSchema schema) throws Exception {
            // The reader resolves the delimiter the same way as the writer, so files written and
            // read with one schema share a separator.
            return new CsvFileReader(iterator, Delimiter.getDelimiter(D.s(schema.getFileschema().get("delimiter"))).getValue(), false);
        }
    },
    XLS {
        @Override
        public DataFileWriter createWriter(FileBinding fileBinding, FileTag tag, Map<String, Object> requiredFields)
                throws Exception {
            return new ExcelFileWriter(fileBinding, requiredFields, tag, ExcelType.XLS);
        }

        @Override
        public FileValidator createFileValidator(Object dataSourceId) {
            FileTag fileTag = new FileTag(dataSourceId);
            return new XlsFileValidator(fileTag);
        }

        @Override
        public boolean validateFile(Object dataSourceId, String cacheFileUrl) throws Exception {
            FileValidator validator = createFileValidator(dataSourceId);
            return validator.validate(cacheFileUrl);
        }

        @Override
        public DataFileWriter createWriter(FileBinding fileBinding, FileTag tag, DataFileSchema schema)
                throws Exception {
            DynamicObject fileSchema = schema.getFileschema();
            return new ExcelFileWriter(fileBinding, DataFileUtils.buildRequiredFields(fileSchema), tag, ExcelType.XLS);
        }

        @Override
        public DataFileReader createReader(FileIterator iterator, DataFileSchema schema) throws Exception {
            return new ExcelFileReader(iterator, buildJudgeFields(schema), ExcelType.XLS);
        }
    };

    /**
     * Base version returns null; all four constants override it.
     */
    @Deprecated
    public DataFileWriter createWriter(FileBinding fileBinding, FileTag tag, Map<String, Object> requiredFields)
            throws Exception {
        return null;
    }

    /**
     * Base version returns null, and only JSON and XLSX override it, so CSV and XLS get null from
     * this legacy path.
     */
    @Deprecated
    public DataFileReader createReader(FileIterator iterator) throws Exception {
        return null;
    }

    public abstract FileValidator createFileValidator(Object dataSourceId);

    public abstract boolean validateFile(Object dataSourceId, String cacheFileUrl) throws Exception;

    public abstract DataFileWriter createWriter(FileBinding fileBinding, FileTag tag, DataFileSchema schema)
            throws Exception;

    public abstract DataFileReader createReader(FileIterator iterator, DataFileSchema schema) throws Exception;

    @Deprecated
    public static DataFileWriter buildWriter(String type, Object dsId, FileBinding fileBinding,
                                             Map<String, Object> requiredFields) throws Exception {
        // The type is uppercased before valueOf, so "xlsx" selects XLSX, and an unknown name
        // throws IllegalArgumentException.
        DataFileType TYPE = DataFileType.valueOf(type.toUpperCase());
        FileTag tag = new FileTag(dsId);
        return TYPE.createWriter(fileBinding, tag, requiredFields);
    }

    @Deprecated
    public static DataFileReader buildReader(String type, FileIterator iterator) throws Exception {
        DataFileType TYPE = DataFileType.valueOf(type.toUpperCase());
        return TYPE.createReader(iterator);
    }

    /**
     * Builds the export writer. The file type, name and maximum size come from the file schema and
     * the compress flag from the trigger, and the ExportJobFileBinding is keyed by the job's
     * primary key.
     */
    public static DataFileWriter buildWriter(DataFileSchema schema, DynamicObject job) throws Exception {
        DynamicObject trigger = schema.getTrigger();
        DynamicObject fileSchema = schema.getFileschema();
        String fileType = fileSchema.getString("filetype");
        String name = fileSchema.getString("name");
        long maxFileSize = fileSchema.getLong("filesize");
        boolean isCompress = trigger.getBoolean("compress");
        FileBinding fileBinding = new ExportJobFileBinding(job.getPkValue(), fileType, name, maxFileSize, isCompress);
        DataFileType TYPE = DataFileType.valueOf(fileType.toUpperCase());
        // The tag is built from the file schema's group_id rather than from a data source id.
        FileTag tag = new FileTag(schema.getFileschema().get("group_id"));
        return TYPE.createWriter(fileBinding, tag, schema);
    }

    public static DataFileReader buildReader(DataFileSchema schema, DynamicObject job) throws Exception {
        DynamicObject trigger = schema.getTrigger();
        // Import takes the file type from the trigger's file_schema reference, while buildWriter
        // reads schema.getFileschema(). Files are iterated through an ImportJobFileIterator keyed
        // by the job's primary key.
        String fileType = trigger.getDynamicObject("file_schema").getString("filetype");
        FileIterator iter = new ImportJobFileIterator(job.getPkValue());
        DataFileType TYPE = DataFileType.valueOf(fileType.toUpperCase());
        return TYPE.createReader(iter, schema);
    }

    /**
     * Groups the schema's judge-key fields by the prefix before the last dot. For example, fields
     * "entry.qty", "entry.price" and "number" give {"entry": ["qty", "price"], "": ["number"]}.
     */
    private static Map<String, List<String>> buildJudgeFields(DataFileSchema schema) {
        DynamicObject schemaObj = schema.getFileschema();
        Map<String, List<String>> judgeFields = new HashMap<>();
        for (DynamicObject field : schemaObj.getDynamicObjectCollection("fields")) {
            if (field.getBoolean("is_judge_key")) {
                String name = field.getString("alias");
                // An empty alias falls back to the field code.
                if ("".equals(name)) {
                    name = field.getString("field");
                }
                String key = "";
                String val = name;
                // Splitting at lastIndexOf means "a.b.c" gives key "a.b" and value "c"; names
                // without a dot go under the empty key.
                if (name.contains(".")) {
                    int index = name.lastIndexOf('.');
                    key = name.substring(0, index);
                    val = name.substring(index + 1);
                }
                // Each list keeps the order of the fields collection, and duplicate names are
                // added again rather than merged.
                List<String> list = judgeFields.get(key);
                if (list == null) {
                    list = new ArrayList<>();
                    judgeFields.put(key, list);
                }
                list.add(val);
            }
        }
        return judgeFields;
    }
}
