/*
 * Makes sure dimension member values found in data rows exist in the OLAP database, creating only
 * the missing ones. Existing members are read by calling the remote getMetadataNames function for
 * the dimension, and both sides are compared in lower case. saveMember checks one row and sends
 * one create command for a missing member; batchSaveMembers collects the distinct non-null values
 * of a batch and sends a single create command carrying one item per missing member, or none if
 * all exist. Every call fetches the current member list again.
 */
package kd.isc.iscb.platform.core.connector.olap;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.olap.common.CommandTypes;
import kd.bos.olap.common.PropertyBag;
import kd.bos.olap.dataSources.FunctionCommandInfo;
import kd.bos.olap.dataSources.MemberMetadataItem;
import kd.bos.olap.dataSources.MetadataCommandInfo;
import kd.bos.olap.dataSources.MetadataItem;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.metadata.MetadataTypes;
import kd.isc.iscb.util.dt.D;

public class OlapMember implements OlapConstant {

    /**
     * 同步维度成员
     *
     * @param cn        多维数据库连接信息
     * @param cubeName  多维数据集名称
     * @param data      数据
     * @param dimension 维度名称
     */
    public static void saveMember(OlapConnection cn, String cubeName, Map<String, Object> data, String dimension) {
        // A row with no value for the dimension has nothing to sync.
        String member = D.s(data.get(dimension));
        if (member == null) {
            return;
        }
        Set<String> existMembers = getExistMembersFromOlap(cn, dimension);

        // The comparison ignores case: "Dept01" counts as existing when the database lists
        // "DEPT01". Locale.ENGLISH keeps lower-casing independent of the server's default locale.
        if (!existMembers.contains(member.toLowerCase(Locale.ENGLISH))) {
            addMember(cn, cubeName, member);
        }
    }

    private static void addMember(OlapConnection cn, String cubeName, String member) {
        MetadataCommandInfo commandInfo = new MetadataCommandInfo();
        commandInfo.setMetadataType(MetadataTypes.Member);
        commandInfo.setAction(CommandTypes.create);
        commandInfo.setName(member);

        // The owner is the cube name; the member name alone is sent with the create action.
        commandInfo.setOwnerUniqueName(cubeName);
        OlapCommand command = new OlapCommand(cn, commandInfo);
        command.executeNonQuery();
    }

    public static void batchSaveMembers(OlapConnection cn, String cubeName, List<Map<String, Object>> batch, String dimensionName) {
        Set<String> members = parseMembers(batch, dimensionName);
        saveMembers(cn, cubeName, dimensionName, members);
    }

    /**
     * 遍历数据，获取待同步到多维数据库的维度成员集合
     *
     * @param batch         数据
     * @param dimensionName 维度名称
     */
    private static Set<String> parseMembers(List<Map<String, Object>> batch, String dimensionName) {
        // Duplicates are removed by exact text only, so "a" and "A" both stay in the set.
        Set<String> members = new HashSet<>(batch.size());
        for (Map<String, Object> data : batch) {
            String value = D.s(data.get(dimensionName));
            if (value == null) {
                continue;
            }
            members.add(value);
        }
        return members;
    }

    /**
     * 批量同步维度成员
     *
     * @param cn            多维数据库连接信息
     * @param cubeName      多维数据集名称
     * @param dimensionName 维度名称
     * @param members       成员集合
     */
    private static void saveMembers(OlapConnection cn, String cubeName, String dimensionName, Set<String> members) {
        MetadataCommandInfo commandInfo = new MetadataCommandInfo();
        commandInfo.setMetadataType(MetadataTypes.Member);
        commandInfo.setAction(CommandTypes.create);
        commandInfo.setOwnerUniqueName(cubeName);

        // Member items are added to the list taken from commandInfo before the command is built
        // from it.
        List<MetadataItem> memberItems = commandInfo.getItems();
        addItem(cn, dimensionName, members, memberItems);

        // An empty list means every value already existed or the batch had none, and then no
        // remote call is made.
        if (!memberItems.isEmpty()) {
            OlapCommand cmd = new OlapCommand(cn, commandInfo);
            cmd.executeNonQuery();
        }
    }

    private static void addItem(OlapConnection cn, String dimensionName, Set<String> members, List<MetadataItem> memberItems) {
        Set<String> notExistMembers = getNotExistMembers(cn, members, dimensionName);
        for (String member : notExistMembers) {
            MemberMetadataItem item = new MemberMetadataItem();
            item.setName(member);
            memberItems.add(item);
        }
    }

    /**
     * 获取多维数据库中不存在的维度成员
     *
     * @param cn            多维数据库连接信息
     * @param members       数据
     * @param dimensionName 维度名称
     * @return 不存在的维度成员集合
     */
    private static Set<String> getNotExistMembers(OlapConnection cn, Set<String> members, String dimensionName) {
        Set<String> membersFromOlap = getExistMembersFromOlap(cn, dimensionName);
        Set<String> notExistMembers = new HashSet<>(members.size());

        for (String member : members) {
            // D.s cannot give null here because parseMembers dropped null values; the original
            // casing is kept for creation.
            if (membersFromOlap.contains(D.s(member).toLowerCase(Locale.ENGLISH))) {
                continue;
            }
            notExistMembers.add(member);
        }

        return notExistMembers;
    }

    /**
     * 从多维数据库获取维度成员
     *
     * @param cn            多维数据库连接信息
     * @param dimensionName 维度名称
     * @return 维度成员集合
     */
    private static Set<String> getExistMembersFromOlap(OlapConnection cn, String dimensionName) {
        PropertyBag memberLists = getMembersFromOlap(cn, dimensionName);
        // The reply's "children" entry is a newline-separated list of names. Example:
        // "North\nsouth" gives the set {"north", "south"}.
        String[] children = memberLists.get("children").split("\n");
        Set<String> set = new HashSet<>(children.length);
        for (String child : children) {
            set.add(child.toLowerCase(Locale.ENGLISH));
        }
        return set;
    }

    /**
     * 从多维数据库获取当前维度的成员
     *
     * @param con  连接对象
     * @param path 维度名称
     * @return 当前维度所有的成员
     */
    private static PropertyBag getMembersFromOlap(OlapConnection con, String path) {
        PropertyBag propertyBag = new PropertyBag();
        propertyBag.set("path", path);
        // The request names the dimension as the path and sets the children flag, and the reply is
        // read in getExistMembersFromOlap.
        propertyBag.set("children", "true");

        FunctionCommandInfo functionCommandInfo = new FunctionCommandInfo("getMetadataNames", propertyBag);
        OlapCommand cmd = new OlapCommand(con, functionCommandInfo);
        return cmd.executeFunction();
    }
}
