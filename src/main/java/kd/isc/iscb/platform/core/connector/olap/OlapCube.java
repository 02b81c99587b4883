/*
 * Writes fact rows into an OLAP cube through an OlapDataWriter, either one row with saveRow or
 * many rows with batchSaveRows. The save command always declares FMONEY as its only measure plus a
 * list of dimension names, so every value array must hold the FMONEY value first and then one
 * value per listed dimension in the same order. Both paths take that order from iterating
 * metaData, which keeps names and values aligned. The batch path also leaves out keys starting
 * with "$", in both the dimension list and each row's values. Each writer is flushed and then
 * closed by try-with-resources.
 */
package kd.isc.iscb.platform.core.connector.olap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.OlapDataWriter;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.dt.DataType;

public class OlapCube implements OlapConstant {

    /**
     * 往多维数据库中插入一行数据
     *
     * @param cn      多维数据库连接信息
     * @param data    多维数据库数据
     * @param metaData 多维库表结构信息
     */
    public static void saveRow(OlapConnection cn, Map<String, Object> data, Map<String, DataType> metaData) {
        // FMONEY is not a dimension, so the dimension list needs one slot fewer than metaData has
        // entries.
        int size = metaData.size();
        List<String> dimensions = new ArrayList<>(size - 1);
        List<Object> values = new ArrayList<>(size);

        // FMONEY goes in first so that index 0 of the value array is the measure, matching the
        // command built below.
        addFmoney(data, values, metaData);

        // The same metaData iteration fills both lists, so dimension i always pairs with value
        // i+1.
        addDimensionAndValue(data, metaData, dimensions, values);
        OlapCommand cmd = getOlapCommand(cn, dimensions);
        try (OlapDataWriter writer = cmd.CreateWriter()) {
            writer.setValues(values.toArray());
            writer.flush();
        }
    }

    private static void addFmoney(Map<String, Object> data, List<Object> members, Map<String, DataType> metaData) {
        String value = D.s(data.get("FMONEY"));
        // A text form of "0" or any casing of "null" is written as a null measure; text such as
        // "0.00" does not match here and is converted like any other amount.
        if (value == null || value.equals("0") || value.equalsIgnoreCase("null")) {
            members.add(null);
        } else {
            // metaData must hold an FMONEY entry whenever a non-empty amount is present, since its
            // DataType does the conversion.
            members.add(parseValueByType(metaData.get("FMONEY"), value));
        }
    }

    private static void addDimensionAndValue(Map<String, Object> data, Map<String, DataType> metaData, List<String> dimensions, List<Object> values) {
        for (Map.Entry<String, DataType> prop : metaData.entrySet()) {
            String dimension = prop.getKey();
            if ("FMONEY".equals(dimension)) {
                continue;
            }
            dimensions.add(dimension);
            // A key missing from data is passed to the converter as null.
            values.add(parseValueByType(prop.getValue(), data.get(dimension)));
        }
    }

    // 根据字段类型转化成多维数据库可以接收的类型的数据
    private static Object parseValueByType(DataType type, Object value) {
    	// Conversion is left to the field's DataType, so every metaData entry that reaches here
    	// needs a non-null type.
    	return type.narrow(value);
    }

    // 构造往多维数据库插入数据的命令
    private static OlapCommand getOlapCommand(OlapConnection cn, List<String> dimensions) {
        SaveCommandInfo saveCommandInfo = new SaveCommandInfo();
        saveCommandInfo.setDimensions(dimensions);

        // With one measure, each row written through this command is one FMONEY value followed by
        // the dimension values in list order.
        saveCommandInfo.setMeasures(new String[] { "FMONEY" });
        return new OlapCommand(cn, saveCommandInfo);
    }

    /**
     * 批量将数据保存到多维数据库中
     *
     * @param cn        多维数据库连接信息
     * @param batch     多维数据库数据
     * @param metaData  多维库表结构信息
     */
    public static void batchSaveRows(OlapConnection cn, List<Map<String, Object>> batch, Map<String, DataType> metaData) {
        // The dimension list is built once for the whole batch; getValues applies the same filter
        // to each row so its values line up with this list.
        List<String> dimensions = getDimensions(metaData);
        OlapCommand cmd = getOlapCommand(cn, dimensions);
        try (OlapDataWriter writer = cmd.CreateWriter()) {
            addWriter(writer, batch, metaData);
            writer.flush();
        }
    }

    // 获取多维数据库的所有维度字段（除FMONEY）
    private static List<String> getDimensions(Map<String, DataType> metaData) {
        List<String> dimensions = new ArrayList<>(metaData.size());
        for (Map.Entry<String, DataType> prop : metaData.entrySet()) {
            String dimension = prop.getKey();
            // Keys beginning with "$" are treated as non-cube fields and skipped.
            if ("FMONEY".equals(dimension) || dimension.startsWith("$")) {
                continue;
            }
            dimensions.add(dimension);
        }
        return dimensions;
    }

    // 遍历需要入库的多维数据库数据，利用Writer批量入库
    private static void addWriter(OlapDataWriter writer, List<Map<String, Object>> batch, Map<String, DataType> metaData) {
        for (Map<String, Object> data : batch) {
            addRow(writer, metaData, data);
        }
    }

    // 往多维数据库写一行数据
    private static void addRow(OlapDataWriter writer, Map<String, DataType> metaData, Map<String, Object> data) {
        List<Object> values = getValues(metaData, data);
        // Called once per row; the caller flushes once after all rows are set.
        writer.setValues(values.toArray());
    }

    // 从源数据中按照字段类型获取需要写入多维数据库的数据
    private static List<Object> getValues(Map<String, DataType> metaData, Map<String, Object> data) {
        // Example: metaData iterating FMONEY, ORG, $tmp, PERIOD with data {FMONEY "12", ORG "A",
        // PERIOD absent} yields [converted 12, converted "A", null].
        List<Object> values = new ArrayList<>();

        addFmoney(data, values, metaData);

        for (Map.Entry<String, DataType> prop : metaData.entrySet()) {
            String dimension = prop.getKey();
            // This filter must match getDimensions exactly, otherwise values shift against
            // dimension names.
            if (dimension.equals("FMONEY") || dimension.startsWith("$")) {
                continue;
            }
            addValue(data, values, prop, dimension);
        }
        return values;
    }

    private static void addValue(Map<String, Object> data, List<Object> values, Map.Entry<String, DataType> prop, String dimension) {
        Object value = data.get(dimension);
        // A null placeholder is still added so later values keep their positions.
        if (value == null) {
            values.add(null);
        } else {
        	values.add(parseValueByType(prop.getValue(), value));
        }
    }
}
