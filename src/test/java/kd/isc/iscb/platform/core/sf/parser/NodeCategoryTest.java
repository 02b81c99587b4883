/*
 * Integration tests that build service flows with SfFixture, save and release them, and then run
 * them through ServiceFlowHelper to check each node category end to end. Most tests follow the
 * same order: declare variables and resource aliases, add nodes and links, save, release, then
 * start or execute and read the state map's "output" entry. Started instances run asynchronously
 * and are polled with SfFixture.waitState, while execute returns the finished state directly.
 * Several tests also create their own platform records with nanoTime-suffixed numbers, so repeated
 * runs do not collide on number.
 */
package kd.isc.iscb.platform.core.sf.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.HostTestBase;
import kd.isc.iscb.platform.core.connector.RemoteDb;
import kd.isc.iscb.platform.core.connector.self.triggerhandler.EventDispatcher;
import kd.isc.iscb.platform.core.dc.DcFixture;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.platform.core.sf.ServiceFlowHelper;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.SfFixture;

/**
 * 节点类型的规则——循环块（至多100项）、节点块、条件连线、撤销节点、补偿连线、API节点、函数节点、值转换节点、数据获取、转换与写入节点、数据集成节点、分单节点、字段映射节点、通知节点、收费连接的许可检查、内联子流程、事件启动、事件发布（经ISC Hub启动订阅的流程）、启动节点的校验。
 */
public class NodeCategoryTest extends HostTestBase {

    /**
     * Builds a one-node diagram map for a container node's "subNode" property: the node gets id
     * and title equal to nodeId plus the given type, and the link map is empty. kv is read as
     * key/value pairs, so it must have an even length and a String at every even index. A repeated
     * key, including id, title or type, overwrites the earlier value because put replaces it in
     * the LinkedHashMap.
     */
    private static Map<String, Object> diagram(String nodeId, String type, Object... kv) {
        Map<String, Object> n = new LinkedHashMap<String, Object>();
        n.put("id", nodeId);
        n.put("title", nodeId);
        n.put("type", type);
        for (int i = 0; i < kv.length; i += 2) {
            n.put((String) kv[i], kv[i + 1]);
        }
        Map<String, Object> d = new LinkedHashMap<String, Object>();
        d.put("nodes", Collections.singletonMap(nodeId, n));
        d.put("links", Collections.emptyMap());
        return d;
    }

    @Test
    public void loopBlockBlockConditionsAndTermination() throws Exception {
        // items, a and r are the variables this test uses: items and a go in as start arguments,
        // and r and items are read back from the output.
        SfFixture f = new SfFixture();
        f.var("items", "string", true, true, null).var("a", "string", true, false, null).var("r", "string", false, true, null);
        f.node("start", "ManualStarter");
        // The loop walks the items variable and exposes each element as "it" to the inner Script,
        // which appends '1'. The output check ["p1","q1"] shows that the changed elements are
        // written back into items.
        f.node("loop", "LoopBlock", "loop_var", "items", "inner_split_var", "it",
                "subNode", diagram("inner", "Script", "script", "it = it + '1';"));
        f.node("block", "Block", "subNode", diagram("b1", "Script", "script", "r = 'yes';"));
        f.node("stop", "EndTermination");
        // The two links leaving the loop carry opposite conditions on a, so exactly one branch is
        // taken: "x" reaches the Block, anything else reaches the EndTermination node.
        f.link("start", "loop", null).link("loop", "block", "a == 'x'").link("loop", "stop", "a != 'x'");
        // Marks items as an array variable, which the loop block needs as its list source.
        f.arrays.add("items");
        f.save();
        ServiceFlowHelper.release(f.number);

        // Start arguments follow variable order, here items = ["p","q"] and a = "x", so the Block
        // branch runs and sets r to "yes".
        long yes = ServiceFlowHelper.start(f.number, Arrays.<Object> asList(Arrays.asList("p", "q"), "x"));
        assertEquals("Complete", SfFixture.waitState(yes));
        Map<?, ?> out = (Map<?, ?>) ServiceFlowHelper.getState(yes).get("output");
        assertEquals("yes", out.get("r"));
        assertEquals(Arrays.asList("p1", "q1"), out.get("items"));

        // 空列表：不产生循环实例，循环块照常完成
        long empty = ServiceFlowHelper.start(f.number, Arrays.<Object> asList(Collections.emptyList(), "x"));
        assertEquals("Complete", SfFixture.waitState(empty));
        Map<?, ?> emptyOut = (Map<?, ?>) ServiceFlowHelper.getState(empty).get("output");
        assertEquals("yes", emptyOut.get("r"));
        assertEquals(Collections.emptyList(), emptyOut.get("items"));

        // a = "z" takes the a != 'x' link into EndTermination, so the instance ends as Terminated
        // rather than Complete.
        long no = ServiceFlowHelper.start(f.number, Arrays.<Object> asList(Arrays.asList("p"), "z"));
        assertEquals("Terminated", SfFixture.waitState(no));

        // The loop runs i = 0 through 100 inclusive, giving 101 items, one more than the loop
        // block accepts, so this instance is expected to end as Failed.
        List<Object> tooMany = new java.util.ArrayList<Object>();
        for (int i = 0; i <= 100; i++) {
            tooMany.add("i" + i);
        }
        long big = ServiceFlowHelper.start(f.number, Arrays.<Object> asList(tooMany, "x"));
        assertEquals("Failed", SfFixture.waitState(big));
    }

    @Test
    public void failedNodeFollowsCompensationLink() throws Exception {
        SfFixture f = new SfFixture();
        f.var("r", "string", false, true, null);
        f.node("start", "ManualStarter");
        // Calls a function that does not exist, so this Script node fails at run time and the
        // compensation link takes over.
        f.node("bad", "Script", "script", "no_such_function_t3();");
        f.node("fix", "Script", "script", "r = 'compensated';");
        f.link("start", "bad", null);
        // Adds a compensation link rather than a normal link: "fix" runs only because "bad"
        // failed. The instance then completes with r set to "compensated" instead of failing.
        f.compensation("bad", "fix");
        f.save();
        ServiceFlowHelper.release(f.number);
        long inst = ServiceFlowHelper.start(f.number);
        assertEquals("Complete", SfFixture.waitState(inst));
        assertEquals("compensated", ((Map<?, ?>) ServiceFlowHelper.getState(inst).get("output")).get("r"));
    }

    @Test
    public void apiInvokerCallsScriptApiWithVariables() throws Exception {
        // Creates and enables a script API whose one input field is a and whose one output field
        // is r, so the flow can call it with r = a + '#'.
        DynamicObject api = BusinessDataServiceHelper.newDynamicObject("isc_apic_script");
        api.set("number", "t3api" + System.nanoTime());
        api.set("name", api.getString("number"));
        api.set("enable", "1");
        api.set("script_tag", "r = a + '#';");
        api.getDynamicObjectCollection("inputs").addNew().set("input_field", "a");
        api.getDynamicObjectCollection("outputs").addNew().set("output_field", "r");
        SaveServiceHelper.save(new DynamicObject[] { api });

        SfFixture f = new SfFixture();
        f.var("a", "string", true, false, null).var("b", "string", false, true, null);
        // Registers the saved API record under the alias "myapi", which the ApiInvoker's "func"
        // property refers to.
        f.res("myapi", "isc_apic_script", api.getLong("id"));
        f.node("start", "ManualStarter");
        // The input map feeds the API field a from flow variable a, and the output map writes the
        // API field r into flow variable b. With the input "v" this gives b = "v#".
        f.node("call", "ApiInvoker", "func", "myapi", "func_type", "isc_apic_script",
                "input", Collections.singletonMap("a", Collections.singletonMap("var_value", "a")),
                "output", Collections.singletonMap("r", Collections.singletonMap("var_value", "b")));
        f.link("start", "call", null);
        f.save();
        ServiceFlowHelper.release(f.number);
        Map<?, ?> out = (Map<?, ?>) ServiceFlowHelper.execute(f.number, Arrays.<Object> asList("v")).get("output");
        assertEquals("v#", out.get("b"));
    }

    @Test
    public void functionNodeAndInlineSubFlowPassValues() throws Exception {
        // Creates a custom function with parameter x and result y that doubles its input.
        DynamicObject fn = BusinessDataServiceHelper.newDynamicObject("isc_custom_function");
        fn.set("number", "t3fn" + System.nanoTime());
        fn.set("name", fn.getString("number"));
        fn.set("script_tag", "y = x * 2;");
        fn.getDynamicObjectCollection("function_entries").addNew().set("function_name", "x");
        fn.getDynamicObjectCollection("result_entries").addNew().set("result_name", "y");
        SaveServiceHelper.save(new DynamicObject[] { fn });

        SfFixture child = new SfFixture();
        // The child flow uses SUB_FLOW mode and a SubFlowStarter, so it is started through the
        // parent's SubFlow node rather than by hand.
        child.initMode = "SUB_FLOW";
        child.var("x", "int", true, false, null).var("y", "int", false, true, null);
        child.res("double", "isc_custom_function", fn.getLong("id"));
        child.node("s", "SubFlowStarter");
        // The Function node binds parameter x to variable x and result y to variable y, using the
        // "var_value" key.
        child.node("f", "Function", "func", "double",
                "input", Collections.singletonMap("x", Collections.singletonMap("var_value", "x")),
                "output", Collections.singletonMap("y", Collections.singletonMap("var_value", "y")));
        child.link("s", "f", null);
        long childId = child.save();
        ServiceFlowHelper.release(child.number);

        SfFixture parent = new SfFixture();
        parent.var("a", "int", true, false, null).var("b", "int", false, true, null);
        parent.res("child", "isc_service_flow", childId);
        parent.node("start", "ManualStarter");
        // The SubFlow node maps the child's x from the parent's a and copies the child's y back to
        // the parent's b, using the "value" key. With a = 21 the child returns 42.
        parent.node("sub", "SubFlow", "sub_flow", "child",
                "input", Collections.singletonMap("x", Collections.singletonMap("value", "a")),
                "output", Collections.singletonMap("y", Collections.singletonMap("value", "b")));
        parent.link("start", "sub", null);
        parent.save();
        ServiceFlowHelper.release(parent.number);
        Map<?, ?> out = (Map<?, ?>) ServiceFlowHelper.execute(parent.number, Arrays.<Object> asList(21)).get("output");
        // Compared through Number because the int variable's value is not guaranteed to come back
        // as an Integer.
        assertEquals(42, ((Number) out.get("b")).intValue());
    }

    @Test
    public void valueConversionNodeAppliesRule() {
        // A value conversion rule whose script appends '-vc' to its parameter. The flow reaches it
        // through the alias "rule".
        DynamicObject rule = new DcFixture().rule("S", "script", "param + '-vc'");
        SfFixture f = new SfFixture();
        f.var("a", "string", true, false, null).var("b", "string", false, true, null);
        f.res("rule", "isc_value_conver_rule", rule.getLong("id"));
        f.node("start", "ManualStarter");
        Map<String, Object> entry = new LinkedHashMap<String, Object>();
        entry.put("src_var", "a");
        entry.put("tar_var", "b");
        entry.put("value_conver_rule", "rule");
        // Each entryentity row converts src_var into tar_var through the named rule, so "v"
        // becomes "v-vc".
        f.node("vc", "ValueConversion", "entryentity", Collections.singletonList(entry));
        f.link("start", "vc", null);
        f.save();
        ServiceFlowHelper.release(f.number);
        Map<?, ?> out = (Map<?, ?>) ServiceFlowHelper.execute(f.number, Arrays.<Object> asList("v")).get("output");
        assertEquals("v-vc", out.get("b"));
    }

    @Test
    public void dataRetrieverConversionAndLoaderCopyARow() {
        DcFixture dc = new DcFixture();
        // Two source rows are inserted so that the key filter has to pick one: N2 should be
        // retrieved and copied, and N1 should not.
        dc.srcRow(1, "N1", "name1", "c1");
        dc.srcRow(2, "N2", "name2", "c2");
        long metaId = dc.srcMeta.getLong("id");
        SfFixture f = new SfFixture();
        long tarId = dc.tarMeta.getLong("id");
        f.var("key", "string", true, false, null).var("r", "string", false, true, null).objVar("row", metaId).objVar("out", tarId);
        DynamicObject star = dc.rule("S", "script", "param + '*'");
        // The copy schema matches on fnumber, maps fid and fcode directly and converts fname
        // through the star rule, which turns "name2" into "name2*" in the target.
        DynamicObject copy = dc.schema("ResumeOnError", DcFixture.key("fnumber", "fnumber"), DcFixture.map("fid", "fid"),
                DcFixture.conv("fname", "fname", star), DcFixture.map("fcode", "fcode"));
        f.res("src", "isc_metadata_schema", metaId).res("tar", "isc_metadata_schema", tarId).res("copy", "isc_data_copy", copy.getLong("id"));
        f.node("start", "ManualStarter");
        // Filter on fnumber = the value of the flow variable named by filter_value, here key,
        // which holds "N2" at run time.
        Map<String, Object> filter = new LinkedHashMap<String, Object>();
        filter.put("filter_column", "fnumber");
        filter.put("filter_compare", "=");
        filter.put("filter_value", "key");
        Map<String, Object> schema = new LinkedHashMap<String, Object>();
        schema.put("var", "src");
        schema.put("id", metaId);
        // The retriever reads fnumber and fname of the matching row into the object variable row.
        f.node("get", "DataRetriever", "data_schema", schema, "assignment_var", Collections.singletonMap("var", "row"),
                "retriever_entries", Arrays.asList(Collections.singletonMap("reader_field", "fnumber"),
                        Collections.singletonMap("reader_field", "fname")),
                "filter_entries", Collections.singletonList(filter), "sort_entries", Collections.emptyList(),
                "param_entries", Collections.emptyList());
        // Reads the retrieved row before conversion, which proves r gets the unconverted "name2".
        f.node("s", "Script", "script", "r = row.fname;");
        f.node("conv", "DataConversion", "data_copy", "copy", "src_var", "row", "tar_var", "out");
        // The loader writes out to the target schema using fnumber as the candidate key. The
        // single target row afterwards confirms that only the filtered row went through conversion
        // and loading.
        f.node("put", "DataLoader", "data_schema", "tar", "tar_var", "out", "actions", Collections.emptyList(),
                "candidateKeys", Collections.singletonList(Collections.singletonMap("candidate_key", "fnumber")));
        f.link("start", "get", null).link("get", "s", null).link("s", "conv", null).link("conv", "put", null);
        f.save();
        ServiceFlowHelper.release(f.number);
        Map<?, ?> out = (Map<?, ?>) ServiceFlowHelper.execute(f.number, Arrays.<Object> asList("N2")).get("output");
        assertEquals("name2", out.get("r"));
        List<Map<String, Object>> rows = dc.targetRows();
        assertEquals(1, rows.size());
        assertEquals("name2*", rows.get(0).get("fname"));
    }

    @Test
    public void dataCopyNodeRunsTriggerWithFilter() {
        DcFixture dc = new DcFixture();
        dc.srcRow(1, "N1", "name1", "c1");
        dc.srcRow(2, "N2", "name2", "c2");
        dc.schema("ResumeOnError", DcFixture.key("fnumber", "fnumber"), DcFixture.map("fid", "fid"),
                DcFixture.map("fname", "fname"), DcFixture.map("fcode", "fcode"));
        // A data copy trigger over the schema defined above, which the DataCopy node reaches
        // through the alias "dc".
        DynamicObject trigger = dc.trigger(10, 1);
        SfFixture f = new SfFixture();
        f.var("key", "string", true, false, null).var("st", "string", false, true, null);
        f.res("dc", "isc_data_copy_trigger", trigger.getLong("id"));
        f.node("start", "ManualStarter");
        // The DataCopy filter rows take the full bracket/link form. Its value comes from
        // filter_value_var, not from filter_value as in the DataRetriever filter.
        Map<String, Object> filter = new LinkedHashMap<String, Object>();
        filter.put("filter_left_bracket", "");
        filter.put("filter_column", "fnumber");
        filter.put("filter_compare", "=");
        filter.put("filter_value_var", "key");
        filter.put("filter_right_bracket", "");
        filter.put("filter_link", "");
        // state_var names the variable that receives the copy run's state. This run is expected to
        // set it to "S" and copy only the N2 row.
        f.node("copy", "DataCopy", "dc_trigger", Collections.singletonMap("var", "dc"), "filter_type", "filters",
                "filter_entries", Collections.singletonList(filter), "state_var", "st");
        f.link("start", "copy", null);
        f.save();
        ServiceFlowHelper.release(f.number);
        Map<?, ?> out = (Map<?, ?>) ServiceFlowHelper.execute(f.number, Arrays.<Object> asList("N2")).get("output");
        assertEquals("S", out.get("st"));
        List<Map<String, Object>> rows = dc.targetRows();
        assertEquals(1, rows.size());
        assertEquals("name2", rows.get(0).get("fname"));
    }

    @Test
    public void billSplittingGroupsEntriesBySplitFields() {
        long schemaId = SfFixture.selfSchema();
        SfFixture f = new SfFixture();
        f.objVar("bill", schemaId).objVar("bills", schemaId, true);
        f.arrays.add("bills");
        f.node("start", "ManualStarter");
        // Builds a bill with three item rows whose wh values are A, B and A.
        f.node("make", "Script", "script", "bill = {no: 'B1', items: [{wh: 'A', q: 1}, {wh: 'B', q: 2}, {wh: 'A', q: 3}]};");
        // Splitting on items.wh groups the entries by warehouse: A gets the rows with q 1 and 3,
        // and B gets the row with q 2. The result is two bills written into the array variable
        // bills.
        f.node("split", "BillSplitting", "source", "bill", "target", "bills", "entryKey", "items",
                "entryentity", Collections.singletonList(Collections.singletonMap("field", "items.wh")));
        f.link("start", "make", null).link("make", "split", null);
        f.save();
        ServiceFlowHelper.release(f.number);
        List<?> bills = (List<?>) ((Map<?, ?>) ServiceFlowHelper.execute(f.number, Collections.emptyList()).get("output")).get("bills");
        // Two bills in total, each keeping the header no B1, with three entries between them, so
        // no entry row is lost or duplicated by the split.
        assertEquals(2, bills.size());
        int entries = 0;
        for (Object b : bills) {
            assertEquals("B1", ((Map<?, ?>) b).get("no"));
            entries += ((List<?>) ((Map<?, ?>) b).get("items")).size();
        }
        assertEquals(3, entries);
    }

    @Test
    public void dataNodeOnChargedConnectionIsRefusedWithoutLicence() throws Exception {
        // A table schema whose group is a data source over RemoteDb.pgLink(). The test expects a
        // DataRetriever on this connection to be refused for lack of a licence.
        DynamicObject meta = BusinessDataServiceHelper.newDynamicObject("isc_metadata_schema");
        meta.set("number", "t3pg" + System.nanoTime());
        meta.set("name", "t5r_customer");
        meta.set("full_name", "t5r_customer");
        meta.set("type", "TABLE");
        meta.set("table_name", "t5r_customer");
        meta.set("group", RemoteDb.dataSource(RemoteDb.pgLink()));
        meta.getDynamicObjectCollection("prop_entryentity").addNew().set("prop_name", "fnumber");
        SaveServiceHelper.save(new DynamicObject[] { meta });
        long metaId = meta.getLong("id");
        SfFixture f = new SfFixture();
        f.objVar("row", metaId);
        f.res("src", "isc_metadata_schema", metaId);
        f.node("start", "ManualStarter");
        Map<String, Object> schema = new LinkedHashMap<String, Object>();
        schema.put("var", "src");
        schema.put("id", metaId);
        f.node("get", "DataRetriever", "data_schema", schema, "assignment_var", Collections.singletonMap("var", "row"),
                "retriever_entries", Collections.singletonList(Collections.singletonMap("reader_field", "fnumber")),
                "filter_entries", Collections.emptyList(), "sort_entries", Collections.emptyList(), "param_entries", Collections.emptyList());
        f.link("start", "get", null);
        f.save();
        ServiceFlowHelper.release(f.number);
        long inst = ServiceFlowHelper.start(f.number);
        // The refusal shows as a Failed instance rather than as an exception from start.
        assertEquals("Failed", SfFixture.waitState(inst));
        // Reads the instance's process log entries. The assertion message prints them, so a
        // failing run shows what was logged instead of the licence message.
        List<?> logs = QueryServiceHelper.query("isc_sf_proc_log", "content_tag", new QFilter[] { new QFilter("proc_inst", "=", inst) });
        assertTrue(String.valueOf(logs).contains("没有许可"), String.valueOf(logs));
    }

    @Test
    public void fieldMappingMapsFieldsWithRules() {
        DcFixture dc = new DcFixture();
        DynamicObject star = dc.rule("S", "script", "param + '*'");
        SfFixture f = new SfFixture();
        f.objVar("row", dc.srcMeta.getLong("id")).objVar("out", dc.tarMeta.getLong("id"), true);
        // 来源是数组变量（一行），目标不是数组：映射为单个对象
        f.objVar("rows", dc.srcMeta.getLong("id")).objVar("one", dc.tarMeta.getLong("id"), true);
        f.arrays.add("rows");
        f.res("star", "isc_value_conver_rule", star.getLong("id"));
        f.node("start", "ManualStarter");
        f.node("make", "Script", "script", "row = {fid: 5, fnumber: 'X5', fname: 'n5', fcode: 'c5'};"
                + " rows = [{fid: 6, fnumber: 'X6', fname: 'n6', fcode: 'c6'}];");
        // The fname mapping applies the star rule and the fnumber mapping copies as is. fid and
        // fcode have no mapping entry, and the test does not check them.
        Map<String, Object> name = new LinkedHashMap<String, Object>();
        name.put("mapping_tar_column", "fname");
        name.put("mapping_src_column", "fname");
        name.put("value_conver_rule", "star");
        Map<String, Object> number = new LinkedHashMap<String, Object>();
        number.put("mapping_tar_column", "fnumber");
        number.put("mapping_src_column", "fnumber");
        f.node("map", "FieldMapping", "source_schema", Collections.singletonMap("var", "row"),
                "target_schema", Collections.singletonMap("var", "out"), "mapping_entries", Arrays.asList(name, number));
        // Maps the one-element array rows into the non-array one, so a single object with X6 / n6*
        // is expected rather than a list.
        f.node("map2", "FieldMapping", "source_schema", Collections.singletonMap("var", "rows"),
                "target_schema", Collections.singletonMap("var", "one"), "mapping_entries", Arrays.asList(name, number));
        f.link("start", "make", null).link("make", "map", null).link("map", "map2", null);
        f.save();
        ServiceFlowHelper.release(f.number);
        Map<?, ?> output = (Map<?, ?>) ServiceFlowHelper.execute(f.number, Collections.emptyList()).get("output");
        Map<?, ?> out = (Map<?, ?>) output.get("out");
        assertEquals("n5*", out.get("fname"));
        assertEquals("X5", out.get("fnumber"));
        Map<?, ?> one = (Map<?, ?>) output.get("one");
        assertEquals("n6*", one.get("fname"));
        assertEquals("X6", one.get("fnumber"));
    }

    @Test
    public void noticeSenderSendsSystemMessageToFixedAndVariableRecipients() {
        SfFixture f = new SfFixture();
        // u is a long input and carries the user id 7 from the start arguments.
        f.var("u", "long", true, false, null);
        // 人员变量（数组）：值为人员记录的列表，按其id发送
        f.objVar("us", SfFixture.selfSchema());
        f.arrays.add("us");
        f.node("start", "ManualStarter");
        f.node("make", "Script", "script", "us = [{id: 8}];");
        // The title embeds the flow number, so the loop below can pick out this test's message
        // among all sent messages.
        String title = "t3 notice " + f.number;
        // Recipients come from the fixed entry "administrator(1)" and from the variables listed in
        // recipientvar_erp, separated by ';'. u gives 7 and us gives the id 8 of its one record,
        // so the expected set is {1, 7, 8}.
        f.node("notice", "NoticeSender", "target_system", "COSMIC", "notice_method", "system_message",
                "recipient", "administrator(1)", "recipientvar_erp", "u;us", "msg_title", title, "msg_content", "hello");
        f.link("start", "make", null).link("make", "notice", null);
        f.save();
        ServiceFlowHelper.release(f.number);
        ServiceFlowHelper.execute(f.number, Arrays.<Object> asList(7L));
        MessageInfo sent = null;
        // Scans every sent message, and the last one whose title matches wins.
        for (MessageInfo m : MessageCenterServiceHelper.getSentMessages()) {
            if (title.equals(m.getTitle())) {
                sent = m;
            }
        }
        // Compared as sets, so neither order nor repeated ids affect the result.
        assertEquals(new HashSet<Long>(Arrays.asList(1L, 7L, 8L)), new HashSet<Long>(sent.getUserIds()));
        // Only a prefix is checked, so the sent content may extend past "hello".
        assertTrue(sent.getContent().startsWith("hello"));
    }

    @Test
    public void eventStarterStartsOneFlowPerEventRecord() throws Exception {
        long schemaId = SfFixture.selfSchema();
        SfFixture f = new SfFixture();
        f.initMode = "EVENT";
        f.objVar("bill", schemaId).var("r", "string", false, true, null);
        f.res("user", "isc_metadata_schema", schemaId);
        // An EventStarter on the "save" event of the schema aliased "user" places each event
        // record into the object variable bill.
        f.node("start", "EventStarter", "data_schema", "user", "bill_events", "save", "variables_value", "bill",
                "selector_entry", Collections.emptyList());
        f.node("s", "Script", "script", "r = bill.name;");
        f.link("start", "s", null);
        long id = f.save();
        ServiceFlowHelper.release(f.number);
        // A flow in EVENT mode cannot be started by hand: start must throw IscBizException.
        assertThrows(IscBizException.class, () -> ServiceFlowHelper.start(f.number));

        Map<String, Object> u1 = Collections.<String, Object> singletonMap("name", "u1");
        Map<String, Object> u2 = Collections.<String, Object> singletonMap("name", "u2");
        // Dispatching two records for the saved flow id starts one instance per record and returns
        // their ids in a list. The second instance got u2, so its r is "u2".
        List<?> ids = (List<?>) EventDispatcher.dispatch("ServiceFlowTrigger", id, Arrays.asList(u1, u2));
        assertEquals(2, ids.size());
        assertEquals("Complete", SfFixture.waitState((Long) ids.get(1)));
        assertEquals("u2", ((Map<?, ?>) ServiceFlowHelper.getState((Long) ids.get(1)).get("output")).get("r"));
    }

    @Test
    public void eventRaiserStartsFlowsSubscribedThroughIscHub() throws Exception {
        // Creates and enables a user-defined event, then a schema in the "isc_hub" link group
        // whose full_name points at that event. Both flows use this schema to raise and receive
        // it.
        DynamicObject evt = BusinessDataServiceHelper.newDynamicObject("isc_user_defined_event");
        evt.set("number", "t3evt" + System.nanoTime());
        evt.set("name", evt.getString("number"));
        evt.set("enable", "1");
        SaveServiceHelper.save(new DynamicObject[] { evt });
        DynamicObject meta = BusinessDataServiceHelper.newDynamicObject("isc_metadata_schema");
        meta.set("number", "t3ue" + System.nanoTime());
        meta.set("name", evt.getString("number"));
        meta.set("full_name", "isc_user_defined_event/" + evt.getString("number"));
        meta.set("group", RemoteDb.dataSource(RemoteDb.link("isc_hub", null, 0, null, null, null)));
        SaveServiceHelper.save(new DynamicObject[] { meta });
        long metaId = meta.getLong("id");

        SfFixture listener = new SfFixture();
        listener.initMode = "EVENT";
        listener.objVar("e", metaId).var("r", "string", false, true, null);
        listener.res("evt", "isc_metadata_schema", metaId);
        // The listener is started by the event "fire" on that schema. The payload goes to e, and
        // no is the selector field.
        listener.node("start", "EventStarter", "data_schema", "evt", "bill_events", "fire", "variables_value", "e",
                "selector_entry", Collections.singletonList(Collections.singletonMap("field", "no")));
        listener.node("s", "Script", "script", "r = e.no;");
        listener.link("start", "s", null);
        long listenerId = listener.save();
        ServiceFlowHelper.release(listener.number);

        SfFixture raiser = new SfFixture();
        raiser.objVar("d", metaId);
        raiser.res("evt", "isc_metadata_schema", metaId);
        raiser.node("start", "ManualStarter");
        raiser.node("make", "Script", "script", "d = {no: 'R1'};");
        // The raiser publishes d = {no: 'R1'} as a "fire" event. The listener is started
        // asynchronously via the hub, so execute returning says nothing about the listener yet.
        raiser.node("raise", "EventRaiser", "data_schema", "evt", "bill_events", "fire", "variables_value", "d");
        raiser.link("start", "make", null).link("make", "raise", null);
        raiser.save();
        ServiceFlowHelper.release(raiser.number);
        ServiceFlowHelper.execute(raiser.number, Collections.emptyList());

        // Instances belong to the released flow, which is looked up from the saved id because the
        // counts and the query below filter on it.
        long released = ServiceFlowParser.findReleasedFlowId(listenerId);
        // Polls at most 300 times with 100 ms sleeps, about 30 seconds in total, and stops as soon
        // as one Complete listener instance exists.
        for (int i = 0; i < 300 && SfFixture.count(released, "Complete") == 0; i++) { // 事件日志约15秒后处理
            Thread.sleep(100);
        }
        // Exactly one Complete instance, so the single event did not start the listener twice.
        assertEquals(1, SfFixture.count(released, "Complete"));
        Object inst = QueryServiceHelper.query("isc_sf_proc_inst", "id", new QFilter[] { new QFilter("flow", "=", released) }).get(0).get("id");
        assertEquals("R1", ((Map<?, ?>) ServiceFlowHelper.getState(((Number) inst).longValue()).get("output")).get("r"));
    }

    @Test
    public void releaseChecksStarterNodes() {
        SfFixture noStarter = new SfFixture();
        // Without any starter node, release must reject the flow.
        noStarter.node("s", "Script", "script", "1;");
        noStarter.save();
        assertThrows(IllegalArgumentException.class, () -> ServiceFlowHelper.release(noStarter.number));

        SfFixture wrongMode = new SfFixture();
        // TIMER mode paired with a ManualStarter is rejected, since the starter has to match the
        // init mode.
        wrongMode.initMode = "TIMER";
        wrongMode.node("start", "ManualStarter");
        wrongMode.save();
        assertThrows(IllegalArgumentException.class, () -> ServiceFlowHelper.release(wrongMode.number));

        SfFixture unlinked = new SfFixture();
        unlinked.node("start", "ManualStarter");
        // A node that no link reaches also makes release fail.
        unlinked.node("orphan", "Script", "script", "1;");
        unlinked.save();
        assertThrows(IllegalArgumentException.class, () -> ServiceFlowHelper.release(unlinked.number));
    }
}
