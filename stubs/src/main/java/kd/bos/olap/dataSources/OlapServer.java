package kd.bos.olap.dataSources;

import java.math.BigDecimal;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.boot.HostLauncher;
import kd.bos.olap.common.CommandTypes;
import kd.bos.olap.common.PropertyBag;
import kd.bos.olap.metadata.MetadataTypes;
import kd.bos.olap.metadata.StringMetadataBuilder;

/**
 * 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的 OLAP 服务端，在内存中，按数据源地址区分。
 * 只有已知主机（ISC_OLAP_HOSTS，逗号分隔，默认本机）上的服务端连得上；登录须用它设定的用户和密码
 * （ISC_OLAP_USER、ISC_OLAP_PASSWORD，默认 isc/isc）。
 * 多维数据集 = 有序的维度（各有成员集合）+ 度量；数据为 度量 -> (各维度成员 -> 值)。
 */
public class OlapServer {

    private static final Map<String, OlapServer> SERVERS = new ConcurrentHashMap<String, OlapServer>();
    private static final List<String> HOSTS = Arrays.asList(HostLauncher.setting("ISC_OLAP_HOSTS", "127.0.0.1,localhost").split("\\s*,\\s*"));
    private static final String USER = HostLauncher.setting("ISC_OLAP_USER", "isc");
    private static final String PASSWORD = HostLauncher.setting("ISC_OLAP_PASSWORD", "isc");

    private final Map<String, Cube> cubes = new LinkedHashMap<String, Cube>();

    static class Cube {
        final String name;
        final Map<String, Set<String>> dimensions = new LinkedHashMap<String, Set<String>>();
        final Map<String, Map<List<String>, Object>> data = new LinkedHashMap<String, Map<List<String>, Object>>();

        Cube(String name) {
            this.name = name;
        }
    }

    public static OlapServer get(String dataSource) {
        String host = URI.create(dataSource).getHost();
        if (!HOSTS.contains(host == null ? dataSource : host)) {
            throw new IllegalStateException("Cannot connect to OLAP server " + dataSource + ": unknown host.");
        }
        OlapServer s = SERVERS.get(dataSource);
        if (s == null) {
            SERVERS.putIfAbsent(dataSource, new OlapServer());
            s = SERVERS.get(dataSource);
        }
        return s;
    }

    void login(String user, String password) {
        if (!USER.equals(user) || !PASSWORD.equals(password)) {
            throw new IllegalStateException("OLAP login failed for user " + user + ": wrong user name or password.");
        }
    }

    synchronized Cube cube(String name) {
        Cube c = cubes.get(name);
        if (c == null) {
            throw new IllegalArgumentException("OLAP cube not found: " + name);
        }
        return c;
    }

    private Set<String> dimension(Cube c, String dimension) {
        Set<String> members = c.dimensions.get(dimension);
        if (members == null) {
            throw new IllegalArgumentException("Dimension " + dimension + " not found in OLAP cube " + c.name);
        }
        return members;
    }

    /** getMetadataNames(path, children)：path 为空列数据集，为数据集名列其维度和度量，为维度（当前数据集下，或“数据集.维度”）列其成员；getProperties(cubeName)。 */
    synchronized PropertyBag function(String catalog, String name, PropertyBag params) {
        PropertyBag result = new PropertyBag();
        if ("getMetadataNames".equals(name)) {
            String path = params.get("path") == null ? "" : params.get("path");
            List<String> names = metadataNames(catalog, path);
            result.set("path", path);
            if ("true".equalsIgnoreCase(params.get("children"))) {
                result.set("children", join(names));
            }
            return result;
        }
        if ("getProperties".equals(name)) {
            Cube c = cube(params.get("cubeName"));
            result.set("name", c.name);
            result.set("caption", c.name);
            return result;
        }
        throw new IllegalArgumentException("Unknown OLAP function: " + name);
    }

    private List<String> metadataNames(String catalog, String path) {
        if (path.isEmpty()) {
            return new ArrayList<String>(cubes.keySet());
        }
        if (catalog != null && cubes.containsKey(catalog) && cubes.get(catalog).dimensions.containsKey(path)) {
            return new ArrayList<String>(cubes.get(catalog).dimensions.get(path));
        }
        if (cubes.containsKey(path)) {
            Cube c = cubes.get(path);
            List<String> names = new ArrayList<String>(c.dimensions.keySet());
            names.addAll(c.data.keySet());
            return names;
        }
        int dot = path.lastIndexOf('.');
        if (dot > 0) {
            return new ArrayList<String>(dimension(cube(path.substring(0, dot)), path.substring(dot + 1)));
        }
        throw new IllegalArgumentException("OLAP metadata not found: " + path);
    }

    private static String join(List<String> names) {
        StringBuilder sb = new StringBuilder();
        for (String n : names) {
            if (sb.length() > 0) {
                sb.append('\n');
            }
            sb.append(n);
        }
        return sb.toString();
    }

    /** 创建数据集（名称）、维度或度量（所有者：数据集）、成员（所有者：“数据集.维度”，或当前数据集下的维度）。 */
    synchronized void metadata(String catalog, MetadataCommandInfo info) {
        List<String> names = new ArrayList<String>();
        if (info.getName() != null) {
            names.add(info.getName());
        }
        for (MetadataItem item : info.getItems()) {
            names.add(item.getName());
        }
        if (info.getAction() != CommandTypes.create) {
            throw new IllegalArgumentException("Unsupported OLAP metadata action: " + info.getAction());
        }
        MetadataTypes type = info.getMetadataType();
        String owner = info.getOwnerUniqueName();
        for (String n : names) {
            if (n == null || n.isEmpty()) {
                throw new IllegalArgumentException("OLAP metadata name is empty.");
            }
            if (type == MetadataTypes.Cube) {
                if (!cubes.containsKey(n)) {
                    cubes.put(n, new Cube(n));
                }
            } else if (type == MetadataTypes.Dimension) {
                Cube c = cube(owner);
                if (!c.dimensions.containsKey(n)) {
                    if (hasData(c)) {
                        throw new IllegalStateException("OLAP cube " + c.name + " has data, cannot add dimension " + n);
                    }
                    c.dimensions.put(n, new LinkedHashSet<String>());
                }
            } else if (type == MetadataTypes.Measure) {
                Cube c = cube(owner);
                if (!c.data.containsKey(n)) {
                    c.data.put(n, new HashMap<List<String>, Object>());
                }
            } else if (type == MetadataTypes.Member) {
                memberOwner(catalog, owner).add(n);
            } else {
                throw new IllegalArgumentException("Unsupported OLAP metadata type: " + type);
            }
        }
    }

    private static boolean hasData(Cube c) {
        for (Map<List<String>, Object> cells : c.data.values()) {
            if (!cells.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    private Set<String> memberOwner(String catalog, String owner) {
        if (owner == null) {
            throw new IllegalArgumentException("OLAP member has no owner dimension.");
        }
        int dot = owner.lastIndexOf('.');
        if (dot > 0 && cubes.containsKey(owner.substring(0, dot))) {
            return dimension(cube(owner.substring(0, dot)), owner.substring(dot + 1));
        }
        return dimension(cube(catalog), owner);
    }

    /** 每行：各度量值（null 为清除该单元格），再是 dimensions 顺序的各维度成员；须给出数据集的全部维度，成员须已存在。 */
    synchronized void save(String cubeName, List<String> dimensions, String[] measures, List<Object[]> rows) {
        Cube c = cube(cubeName);
        if (dimensions.size() != c.dimensions.size() || !c.dimensions.keySet().containsAll(dimensions)) {
            throw new IllegalArgumentException("OLAP save must give every dimension of cube " + c.name + " "
                    + c.dimensions.keySet() + ", got " + dimensions);
        }
        for (String m : measures) {
            if (!c.data.containsKey(m)) {
                throw new IllegalArgumentException("Measure " + m + " not found in OLAP cube " + c.name);
            }
        }
        List<List<String>> keys = new ArrayList<List<String>>(rows.size());
        for (Object[] row : rows) {
            if (row.length != measures.length + dimensions.size()) {
                throw new IllegalArgumentException("OLAP row has " + row.length + " values, expected "
                        + (measures.length + dimensions.size()));
            }
            Map<String, String> byDim = new HashMap<String, String>();
            for (int i = 0; i < dimensions.size(); i++) {
                Object member = row[measures.length + i];
                String dim = dimensions.get(i);
                if (member == null || !dimension(c, dim).contains(member.toString())) {
                    throw new IllegalArgumentException("Member " + member + " not found in dimension " + dim
                            + " of OLAP cube " + c.name);
                }
                byDim.put(dim, member.toString());
            }
            List<String> key = new ArrayList<String>(c.dimensions.size());
            for (String dim : c.dimensions.keySet()) {
                key.add(byDim.get(dim));
            }
            keys.add(key);
        }
        for (int r = 0; r < rows.size(); r++) {
            for (int i = 0; i < measures.length; i++) {
                Map<List<String>, Object> cells = c.data.get(measures[i]);
                if (rows.get(r)[i] == null) {
                    cells.remove(keys.get(r));
                } else {
                    cells.put(keys.get(r), rows.get(r)[i]);
                }
            }
        }
    }

    /** 按所选维度汇总（求和）所选度量，只取符合各维度成员限定的单元格；每行：各度量值，再是所选维度的成员。 */
    synchronized List<Object[]> select(String cubeName, SelectCommandInfo info, StringMetadataBuilder builder) {
        Cube c = cube(cubeName);
        List<String> allDims = new ArrayList<String>(c.dimensions.keySet());
        int[] dimIndex = new int[info.getDims().size()];
        for (int i = 0; i < dimIndex.length; i++) {
            dimension(c, info.getDims().get(i));
            dimIndex[i] = allDims.indexOf(info.getDims().get(i));
        }
        Map<Integer, Set<String>> filters = new HashMap<Integer, Set<String>>();
        for (Map.Entry<String, Set<String>> f : info.getFilters().entrySet()) {
            dimension(c, f.getKey());
            filters.put(allDims.indexOf(f.getKey()), f.getValue());
        }
        List<String> measures = info.getMeasures();
        Map<List<String>, Object[]> groups = new LinkedHashMap<List<String>, Object[]>();
        for (int m = 0; m < measures.size(); m++) {
            Map<List<String>, Object> cells = c.data.get(measures.get(m));
            if (cells == null) {
                throw new IllegalArgumentException("Measure " + measures.get(m) + " not found in OLAP cube " + c.name);
            }
            for (Map.Entry<List<String>, Object> cell : cells.entrySet()) {
                if (!matches(cell.getKey(), filters)) {
                    continue;
                }
                List<String> group = new ArrayList<String>(dimIndex.length);
                for (int idx : dimIndex) {
                    group.add(cell.getKey().get(idx));
                }
                Object[] sums = groups.get(group);
                if (sums == null) {
                    sums = new Object[measures.size()];
                    groups.put(group, sums);
                }
                sums[m] = add(sums[m], cell.getValue());
            }
        }
        List<Object[]> rows = new ArrayList<Object[]>(groups.size());
        for (Map.Entry<List<String>, Object[]> g : groups.entrySet()) {
            Object[] row = new Object[measures.size() + dimIndex.length];
            System.arraycopy(g.getValue(), 0, row, 0, measures.size());
            for (int i = 0; i < dimIndex.length; i++) {
                row[measures.size() + i] = builder.buildMember(g.getKey().get(i));
            }
            rows.add(row);
        }
        return rows;
    }

    private static boolean matches(List<String> key, Map<Integer, Set<String>> filters) {
        for (Map.Entry<Integer, Set<String>> f : filters.entrySet()) {
            if (!f.getValue().contains(key.get(f.getKey()))) {
                return false;
            }
        }
        return true;
    }

    private static Object add(Object sum, Object value) {
        if (sum == null) {
            return value;
        }
        return new BigDecimal(sum.toString()).add(new BigDecimal(value.toString()));
    }
}
