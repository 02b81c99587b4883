package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的 kd.bos.olap.dataSources.SelectCommandInfo，取数：按哪些维度汇总、取哪些度量、各维度限定哪些成员。 */
public class SelectCommandInfo extends CommandInfo {

    private final List<String> dims = new ArrayList<String>();
    private final List<String> measures = new ArrayList<String>();
    private final Map<String, Set<String>> filters = new LinkedHashMap<String, Set<String>>();

    public SelectCommandInfo addDims(String[] names) {
        dims.addAll(Arrays.asList(names));
        return this;
    }

    public SelectCommandInfo addMeasures(String[] names) {
        measures.addAll(Arrays.asList(names));
        return this;
    }

    public SelectCommandInfo addFilter(String dimension, String[] members) {
        Set<String> set = filters.get(dimension);
        if (set == null) {
            set = new LinkedHashSet<String>();
            filters.put(dimension, set);
        }
        set.addAll(Arrays.asList(members));
        return this;
    }

    public List<String> getDims() {
        return dims;
    }

    public List<String> getMeasures() {
        return measures;
    }

    public Map<String, Set<String>> getFilters() {
        return filters;
    }
}
