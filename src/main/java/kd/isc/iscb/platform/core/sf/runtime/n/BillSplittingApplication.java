/*
 * Splits bills into several bills according to their entry rows. The source variable may hold one
 * bill as a map or a list of bill maps. Each bill's entry list is grouped by the values of the
 * split fields, and every group becomes a copy of the bill header that carries only that group's
 * entries. The flat list of all resulting bills is written to the target variable.
 */
package kd.isc.iscb.platform.core.sf.runtime.n;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.sf.ExprSetter;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.VariableScope;
import kd.isc.iscb.util.flow.core.plugin.Application;
import kd.isc.iscb.util.misc.Json;

/**
 * 分单节点执行动作
 */
public class BillSplittingApplication implements Application {

    /**
     * 源变量（待分单变量）
     */
    private final String source;

    /**
     * 目标变量（结果变量）
     */
    private final ExprSetter target;

    /**
     * 分录字段
     */
    private final String entryKey;

    /**
     * 表体根据哪些字段分单
     */
    private final List<String> splits;

    public BillSplittingApplication(String source, ExprSetter target, String entryKey, List<String> splits) {
        this.source = D.s(source);
        this.target = target;
        this.entryKey = entryKey;
        this.splits = splits;
    }

    @Override
    public void compile(VariableScope scope) {
    }

    @Override
    public void invoke(Execution e) {
        Object src_value = e.get(this.source);
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        if (src_value instanceof Map) {
            result = splitBillsByEntries((Map<String, Object>) src_value, entryKey, splits);
        } else if (src_value instanceof List) {
            // Bills from a list are split one at a time, and their results are appended in list
            // order.
            for (Map<String, Object> map : (List<Map<String, Object>>) src_value) {
                result.addAll(splitBillsByEntries(map, entryKey, splits));
            }
        } else {
            // Any other value is rejected, null included, since null matches neither instanceof
            // check.
            throw new IscBizException(String.format(ResManager.loadKDString("【%s】数据不是List或者Map类型，不是分单支持的场景。",
                    "BillSplittingApplication_1", "isc-iscb-platform-core", new Object[0]), src_value));
        }
        this.target.set(e, result);
    }

    public static List<Map<String, Object>> splitBillsByEntries(Map<String, Object> srcData, String entryKey, List<String> splitKeys) {
        if ( !(srcData.get(entryKey) instanceof Collection) )
            throw new IscBizException(String.format(ResManager.loadKDString("数据【%1$s】中【%2$s】的值不是分录列表，不是分单支持的场景。", "BillSplittingApplication_0",
                    "isc-iscb-platform-core", new Object[0]), Json.toString(srcData, true), entryKey));
        List<Map<String, Object>> entries = (List<Map<String, Object>>) srcData.get(entryKey);
        // A bill with no entries is not split; it comes back as a single shallow copy of itself.
        if (entries.isEmpty()) {
            List<Map<String, Object>> splitBills = new ArrayList<Map<String, Object>>();
            Map<String, Object> newBill = new HashMap<String, Object>(srcData);
            splitBills.add(newBill);
            return splitBills;
        }
        Map<String, List<Map<String, Object>>> groupedEntries = new HashMap<String, List<Map<String, Object>>>();
        for (Map<String, Object> entry : entries) {
            StringBuilder keyBuilder = new StringBuilder();
            // The group key joins each split field's value with a trailing bar. Split fields org
            // and currency with values 1 and CNY give the key "1|CNY|", and a missing field
            // contributes "null". A map or collection value is refused with an exception instead
            // of becoming part of a key.
            for (String key : splitKeys) {
                Object value = entry.get(key);
                if (value instanceof Map || value instanceof Collection)
                    throw new IscBizException(String.format(ResManager.loadKDString("在分录数据【%1$s】中，根据分单字段【%2$s】获取的数据是【%3$s】是复杂类型，不支持分单。",
                            "BillSplittingApplication_2", "isc-iscb-platform-core", new Object[0]), Json.toString(entry, true), key, Json.toString(value, true)));
                keyBuilder.append(value).append("|");
            }
            String key = keyBuilder.toString();
            List<Map<String, Object>> groupedEntryList = groupedEntries.get(key);
            if(groupedEntryList == null){
                groupedEntryList = new ArrayList<Map<String, Object>>();
                groupedEntries.put(key,groupedEntryList);
            }
            groupedEntryList.add(entry);
        }
        // Groups come from a hash map, so the order of the resulting bills does not follow entry
        // order. Each new bill is a shallow copy of the source header, so nested header values are
        // shared between the split bills; only the entry list is replaced.
        List<Map<String, Object>> splitBills = new ArrayList<Map<String, Object>>();
        for (Map.Entry<String, List<Map<String, Object>>> stringListEntry : groupedEntries.entrySet()) {
            List<Map<String, Object>> group = stringListEntry.getValue();
            Map<String, Object> newBill = new HashMap<String, Object>(srcData);
            newBill.remove(entryKey);
            newBill.put(entryKey, group);
            splitBills.add(newBill);
        }
        return splitBills;
    }

}
