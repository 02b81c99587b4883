package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的 kd.bos.servicehelper.botp.ConvertServiceHelper，单据下推并保存。
 * 本环境没有转换规则的设计器，转换规则为“同名字段对同名字段”：每张源单生成一张目标单，
 * 复制两边同名的简单字段、引用同一实体的基础资料字段和同名分录中的同名字段（主键和单据状态除外）；
 * 所选行指定了分录时只带该分录的所选行。
 */
public class ConvertServiceHelper {

    /**
     * No conversion rule is read from the push arguments here. The host applies a conversion rule
     * configured for the source and target entities to map fields, so pushes here match the host
     * only where the two entities share field names.
     */
    public static ConvertOperationResult pushAndSave(PushArgs args) {
        ConvertOperationResult result = new ConvertOperationResult();
        Map<Object, List<ListSelectedRow>> bills = new LinkedHashMap<Object, List<ListSelectedRow>>();
        for (ListSelectedRow row : args.getSelectedRows()) {
            List<ListSelectedRow> rows = bills.get(row.getPrimaryKeyValue());
            if (rows == null) {
                rows = new ArrayList<ListSelectedRow>();
                bills.put(row.getPrimaryKeyValue(), rows);
            }
            rows.add(row);
        }
        if (bills.isEmpty()) {
            result.setMessage("No source bill selected.");
            return result;
        }
        for (Map.Entry<Object, List<ListSelectedRow>> bill : bills.entrySet()) {
            Object billId = bill.getKey();
            DynamicObject source = BusinessDataServiceHelper.loadSingle(args.getSourceEntityNumber(),
                    new QFilter[] { new QFilter("id", "=", billId) });
            if (source == null) {
                result.getBillReports().add(new SourceBillReport(billId, null, false,
                        "Source bill not found in " + args.getSourceEntityNumber()));
                continue;
            }
            String billNo = source.containsProperty("billno") ? source.getString("billno") : null;
            try {
                DynamicObject target = BusinessDataServiceHelper.newDynamicObject(args.getTargetEntityNumber());
                copy(source, target, bill.getValue());
                SaveServiceHelper.save(new DynamicObject[]{target});
                result.getTargetBillIds().add(target.getPkValue());
                result.getBillReports().add(new SourceBillReport(billId, billNo, true, null));
            } catch (RuntimeException e) {
                result.getBillReports().add(new SourceBillReport(billId, billNo, false,
                        e.getMessage() != null ? e.getMessage() : e.toString()));
            }
        }
        return result;
    }

    private static void copy(DynamicObject source, DynamicObject target, List<ListSelectedRow> rows) {
        DynamicObjectType sourceType = source.getDataEntityType();
        for (IDataEntityProperty p : target.getDataEntityType().getProperties()) {
            String name = p.getName();
            IDataEntityProperty sp = sourceType.getProperties().get(name);
            if (sp == null || "billstatus".equals(name)) {
                continue;
            }
            if (p instanceof DynamicLocaleProperty) {
                if (sp instanceof DynamicLocaleProperty) {
                    target.set(name, source.get(name));
                }
            } else if (p instanceof DynamicSimpleProperty) {
                if (sp instanceof DynamicSimpleProperty && !((DynamicSimpleProperty) p).isPrimaryKey()) {
                    target.set(name, source.get(name));
                }
            } else if (p instanceof DynamicComplexProperty) {
                if (sp instanceof DynamicComplexProperty && sameType(((DynamicComplexProperty) p).getComplexType(),
                        ((DynamicComplexProperty) sp).getComplexType())) {
                    target.set(name, source.get(name));
                }
            } else if (p instanceof DynamicCollectionProperty && sp instanceof DynamicCollectionProperty) {
                copyEntries(source.getDynamicObjectCollection(name), target.getDynamicObjectCollection(name),
                        selectedEntryIds(name, rows));
            }
        }
    }

    /** 所选行中该分录的所选行主键；为 null 表示全部带出。 */
    private static List<Object> selectedEntryIds(String entry, List<ListSelectedRow> rows) {
        List<Object> ids = null;
        for (ListSelectedRow row : rows) {
            if (entry.equals(row.getEntryEntityKey())) {
                if (ids == null) {
                    ids = new ArrayList<Object>();
                }
                ids.add(String.valueOf(row.getEntryPrimaryKeyValue()));
            }
        }
        return ids;
    }

    private static void copyEntries(DynamicObjectCollection source, DynamicObjectCollection target, List<Object> ids) {
        for (DynamicObject row : source) {
            if (ids != null && !ids.contains(String.valueOf(row.getPkValue()))) {
                continue;
            }
            copy(row, target.addNew(), new ArrayList<ListSelectedRow>());
        }
    }

    private static boolean sameType(DynamicObjectType a, DynamicObjectType b) {
        return a != null && b != null && a.getName() != null && a.getName().equals(b.getName());
    }
}
