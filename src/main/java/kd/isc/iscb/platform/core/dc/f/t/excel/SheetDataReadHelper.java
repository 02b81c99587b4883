/*
 * Turns a sheet whose first row holds dotted field paths into nested maps, one map per call to
 * read. The constructor parses the header into a FieldInfo tree. A path segment becomes an entry
 * (a list of row maps) when its accumulated prefix is a key of the judge map; otherwise it becomes
 * a nested reference map, and the last segment becomes a leaf bound to its column. Judge columns,
 * listed per prefix, decide whether a row carries data for a level. read walks the tree against
 * the next row and lets entries pull in following continuation rows, advancing curRowIndex past
 * them.
 */
package kd.isc.iscb.platform.core.dc.f.t.excel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.misc.StringUtil;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

/**
 * 单sheet读取数据读取类
 */
public class SheetDataReadHelper {

    private Sheet sheet;
    /**
     * Index of the last row consumed. It starts at the header row 0, so the first read returns row
     * 1.
     */
    private int curRowIndex = 0;
    /**
     * Root of the header tree. Its preFix is the empty string and its children are the top-level
     * fields.
     */
    private FieldInfo fieldInfo;
    /**
     * Per prefix, the (field path, column) pairs whose cells decide whether a row has data at that
     * level. It is filled while the header is parsed.
     */
    private Map<String, List<Pair<String, Integer>>> judgeFields;
    private ExcelType excelType;


    /**
     * The judgeFields parameter lists, per prefix, the field paths to test. It is looked up
     * without a null check for every prefix reached while parsing, including the root prefix "".
     * The header is parsed here, so the sheet's row 0 is expected to exist.
     */
    public SheetDataReadHelper(Sheet sheet, Map<String, List<String>> judgeFields, ExcelType excelType) {
        this.sheet = sheet;
        this.judgeFields = new HashMap<>();
        this.fieldInfo = new FieldInfo(-1, "", null, new HashMap<>(), false);
        this.excelType = excelType;
        initFieldInfos(judgeFields);
    }

    /**
     * Only non-blank header cells become fields. The column index comes from the cell itself, so
     * blank header cells leave gaps without shifting later columns.
     */
    private void initFieldInfos(Map<String, List<String>> judgeFields) {
        Row header = sheet.getRow(curRowIndex);
        int index = 0;
        Iterator<Cell> it = header.cellIterator();
        while (it.hasNext()) {
            Cell cell = it.next();
            String value = cell.getStringCellValue();
            if (!StringUtil.isEmpty(value)) {
                parseFieldsMap("", value, cell.getColumnIndex(), fieldInfo, judgeFields);
            }
        }
    }

    /**
     * 按字段层级解析字段列表，产生字段对应头信息
     *
     * @param pre         前缀
     * @param field       字段
     * @param index       列首标识
     * @param fieldInfo   当前字段信息
     * @param judgeFields 各层级需要判断是否为空的字段，命中时记录其列标识
     */
    public void parseFieldsMap(String pre, String field, int index, FieldInfo fieldInfo, Map<String, List<String>> judgeFields) {
        // Splits only at the first dot and parses the remainder recursively, one segment at a
        // time. For example, "e1.qty" with e1 a judge prefix becomes entry e1 holding leaf qty.
        int pos = field.indexOf('.');
        if (pos < 0) {
            parseSingleField(pre, field, index, fieldInfo, judgeFields);
        } else {
            parseEntryAndF7(pre, field, index, fieldInfo, judgeFields, pos);
        }
    }

    private void parseEntryAndF7(String pre, String field, int index, FieldInfo fieldInfo, Map<String, List<String>> judgeFields, int pos) {
        // 分录、级联字段
        String entry = field.substring(0, pos);
        // tmpPre is the full dotted path of this segment; for example, pre "e1" and field "e2.qty"
        // give "e1.e2". An entry is recognized only when that full path is a judge-map key.
        String tmpPre = StringUtil.isEmpty(pre) ? entry : pre + "." + entry;
        FieldInfo childField = fieldInfo.entryFields.get(entry);
        if (judgeFields.containsKey(tmpPre)) {
            parseEntryField(field, index, fieldInfo, judgeFields, pos, entry, tmpPre, childField);
        } else {
            parseF7Field(pre, field, index, fieldInfo, judgeFields, pos, entry, tmpPre, childField);
        }
    }

    private void parseEntryField(String field, int index, FieldInfo fieldInfo, Map<String, List<String>> judgeFields, int pos, String entry, String tmpPre, FieldInfo childField) {
        if (childField == null) {
            // Entry nodes keep their full path as preFix, which hasNotNullValue and dealEmptyEntry
            // use as the lookup key and output name.
            childField = new FieldInfo(-1, tmpPre, fieldInfo, new HashMap<>(), true);
            fieldInfo.entryFields.put(entry, childField);
        }
        parseFieldsMap(tmpPre, field.substring(pos + 1), index, childField, judgeFields);
    }

    /**
     * Handles a reference path such as creator.number as a nested map node that stays at the
     * enclosing level. Its subfields are parsed with the unchanged prefix, and its judge pair is
     * recorded under that prefix with the full dotted path.
     */
    private void parseF7Field(String pre, String field, int index, FieldInfo fieldInfo, Map<String, List<String>> judgeFields, int pos, String entry, String tmpPre, FieldInfo childField) {
        if (childField == null) {
            childField = new FieldInfo(-1, tmpPre, fieldInfo, new HashMap<>(), false);
            fieldInfo.entryFields.put(entry, childField);
        }
        //  单层级只需考虑 key是否出现过即可
        List<String> billJudges = judgeFields.get(pre);

        boolean isJudge = billJudges.contains(field);
        String fieldName = field.substring(pos + 1);
        // A null entryFields means the same name was already registered as a leaf column (for
        // example creator before creator.number), and a leaf cannot also hold subfields.
        if (childField.entryFields == null) {
            throw new IscBizException(String.format(ResManager.loadKDString("请检查导入方案中的字段(%s)，基础资料只支持选择下一级如（creator.number），（creator.name.zh_CN多语言除外）"
                    + "若选择了具体字段，"
                    + "如creator.number，不可再选择creator，需改成creator.id或根据情况移除creator",
                "SheetDataReadHelper_10", "isc-iscb-platform-core"), field));
        } else {
            parseFieldsMap(pre, fieldName, index, fieldInfo.entryFields.get(entry), judgeFields);
        }
        if (isJudge) {
            setJudgeField(index, pre, field);
        }
    }

    private void parseSingleField(String pre, String field, int index, FieldInfo fieldInfo, Map<String, List<String>> judgeFields) {
        //  单层级只需考虑 key是否出现过即可
        List<String> billJudges = judgeFields.get(pre);
        boolean isJudges = billJudges.contains(field);
        // Leaves use the three-argument constructor, which leaves entryFields null and isEntry
        // false; helpRead tells leaves from reference nodes by that null.
        fieldInfo.entryFields.put(field, new FieldInfo(index, pre, fieldInfo));
        if (isJudges) {
            setJudgeField(index, pre, field);
        }
    }

    /**
     * Pairs are kept per prefix in header order, so a repeated header adds a second pair.
     */
    public void setJudgeField(int index, String pre, String field) {
        List<Pair<String, Integer>> list = this.judgeFields.get(pre);
        if (list == null) {
            list = new ArrayList<>();
            this.judgeFields.put(pre, list);
        }
        list.add(new Pair<>(field, index));
    }

    /**
     * 读取数据行,将其转为Map结构
     *
     * @return 行数据，没有数据行时返回null
     */
    public Map<String, Object> read() {
        Map<String, Object> data = new HashMap<>();
        // The pre-increment skips the header on the first call. readEntryField may already have
        // pushed curRowIndex past continuation rows, and a missing row ends reading.
        Row row = sheet.getRow(++curRowIndex);
        if (row == null) {
            return null;
        }
        helpRead(row, fieldInfo, data);
        return data;
    }

    /**
     * Returns the highest row index consumed. It starts from this row's number and is raised by
     * entries that pulled in continuation rows.
     */
    private int helpRead(Row row, FieldInfo fieldInfo, Map<String, Object> data) {
        int index = row.getRowNum();
        for (Map.Entry<String, FieldInfo> fieldEntry : fieldInfo.entryFields.entrySet()) {
            FieldInfo childFieldInfo = fieldEntry.getValue();
            if (childFieldInfo.isEntry) {
                // 判断是否存在有效数据
                if (hasNotNullValue(row, childFieldInfo)) {
                    int tmpIndex = readEntryField(row, fieldEntry.getKey(), childFieldInfo, data);
                    index = Math.max(tmpIndex, index);
                } else {
                    // 整个分录都为空，则设为空，不影响其它行
                    dealEmptyEntry(data, childFieldInfo);
                }
            } else if (childFieldInfo.entryFields != null) {
                readF7Field(row, fieldEntry.getKey(), childFieldInfo, data);
            } else {
                readSingleValue(row, fieldEntry.getKey(), childFieldInfo, data);
            }
        }
        return index;
    }

    private void dealEmptyEntry(Map<String, Object> data, FieldInfo childFieldInfo) {
        // The output key is the last segment of the entry path; for example, "e1.e2" yields "e2",
        // the same key helpRead uses for that child.
        String tmp = childFieldInfo.preFix;
        if (tmp.contains(".")) {
            //  取最后一个“.”后的分录名
            data.put(tmp.substring(tmp.lastIndexOf('.') + 1), new ArrayList<>());
        } else {
            //  分录默认用 空List 填补data
            data.put(tmp, new ArrayList<>());
        }

    }

    private void readF7Field(Row row, String key, FieldInfo fieldInfo,
                             Map<String, Object> data) {
        // If the key already holds a non-map value, the reference is not read for this row.
        Object obj = data.get(key);
        if (obj == null) {
            obj = new HashMap<>();
            data.put(key, obj);
        } else if (!(obj instanceof Map)) {
            return;
        }
        readF7Data(key, fieldInfo.entryFields, row, data);
    }

    /**
     * Places an empty map under every child key before filling it; leaves then overwrite their
     * placeholder with the cell value. For example, creator.number yields {creator: {number:
     * value}}.
     */
    private void readF7Data(String key, Map<String, FieldInfo> fields, Row row, Map<String, Object> data) {
        Map<String, Object> tmpData = (Map<String, Object>) data.get(key);
        for (Map.Entry<String, FieldInfo> entry : fields.entrySet()) {
            key = entry.getKey();
            tmpData.putIfAbsent(key, new HashMap<>());
            if (entry.getValue().entryFields != null) {
                readF7Data(key, entry.getValue().entryFields, row, tmpData);
            } else {
                readSingleValue(row, key, entry.getValue(), tmpData);
            }
        }
    }

    /**
     * Appends one map per entry row. Worked case: row 1 holds main A with entry value x, row 2 has
     * blank main judge cells and entry value y, and row 3 holds main B. The entry reads rows 1 and
     * 2, curRowIndex becomes 2, and the next read starts at row 3.
     */
    private int readEntryField(Row row, String key, FieldInfo fieldInfo,
                               Map<String, Object> data) {

        Object obj = data.get(key);
        if (obj == null) {
            obj = new ArrayList<Map<String, Object>>();
            data.put(key, obj);
        } else if (!(obj instanceof List)) {
            // 键名与数据冲突
            throw new IscBizException(String.format(ResManager.loadKDString("存在相同名称的字段名和分录名: %s ，请检查。",
                "SheetDataReadHelper_8", "isc-iscb-platform-core"), key));
        }
        List<Map<String, Object>> list = (List<Map<String, Object>>) obj;

        Map<String, Object> map = new HashMap<>();
        list.add(map);
        int index = helpRead(row, fieldInfo, map);

        // 判断是否有下一条当前分录,有则重新读取一条
        boolean hasNextEntry = hasNextEntry(index + 1, fieldInfo);
        if (hasNextEntry) {
            Row nextRow = sheet.getRow(index + 1);
            // Advancing curRowIndex keeps read from returning the continuation row as a new
            // record.
            curRowIndex = Math.max(curRowIndex, index + 1);
            return readEntryField(nextRow, key, fieldInfo, data);
        } else {
            return index;
        }
    }

    /**
     * The next row continues this entry only if its own judge cells have a value while those of
     * the parent level are all blank. A non-blank parent judge means a new parent record starts.
     */
    private boolean hasNextEntry(int index, FieldInfo entryInfo) {
        Row row = sheet.getRow(index);
        if (row == null) {
            return false;
        }

        // 判断当前行分录为空,则表示为普通主字段行
        boolean hasNotNullValue = hasNotNullValue(row, entryInfo);

        if (hasNotNullValue) {
            // 判断父分录存在,且不为空,则表示为普通主字段行
            FieldInfo parentField = entryInfo.pre;

            // For a top-level entry the parent is the root with prefix "", so root judge columns
            // must exist.
            boolean parentHasNextValue = hasNotNullValue(row, parentField);
            return !parentHasNextValue;
        }

        return false;
    }

    /**
     * A row has data at a level when any judge column formats to non-empty text; DataFormatter
     * renders values as displayed, so a zero counts as data. A level whose listed judge fields
     * never appeared in the header raises an error.
     */
    private boolean hasNotNullValue(Row row, FieldInfo entryInfo) {
        String entryName = entryInfo.preFix;
        List<Pair<String, Integer>> judges = judgeFields.get(entryName);
        if (judges == null) {
            throw new IscBizException(String.format(ResManager.loadKDString("分录 %s 没有候选键。",
                "SheetDataReadHelper_9", "isc-iscb-platform-core"), entryName));
        }
        boolean hasNotNullValue = false;
        for (Pair<String, Integer> pair : judges) {
            Cell cell = row.getCell(pair.getB());
            if (cell != null && !StringUtil.isEmpty(new DataFormatter().formatCellValue(cell))) {
                hasNotNullValue = true;
                break;
            }
        }
        return hasNotNullValue;
    }

    private void readSingleValue(Row row, String key, FieldInfo fieldInfo,
                                 Map<String, Object> data) {
        // The leaf's column may have no cell in this row; the possibly null cell is passed to
        // excelType unchanged.
        Cell cell = row.getCell(fieldInfo.index);
        data.put(key, excelType.getValue(cell));
    }

    /**
     * Header tree node. index is a leaf's column and -1 otherwise. preFix is the full path for
     * entry and reference nodes and the enclosing prefix for leaves. pre is the parent, and
     * entryFields holds children by segment name and is null only for leaves.
     */
    static class FieldInfo {

        private int index;
        private String preFix;
        private boolean isEntry;
        private FieldInfo pre;
        private Map<String, FieldInfo> entryFields;

        private FieldInfo(int index, String preFix,
                          FieldInfo pre,
                          Map<String, FieldInfo> entryFields, boolean isEntry) {
            this.index = index;
            this.preFix = preFix;
            this.pre = pre;
            this.isEntry = isEntry;
            this.entryFields = entryFields;
        }

        private FieldInfo(int index, String preFix,
                          FieldInfo pre) {
            this.index = index;
            this.preFix = preFix;
            this.pre = pre;
        }

    }
}
