package kd.isc.iscb.platform.core.sf.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.HostTestBase;
import kd.isc.iscb.platform.core.connector.self.triggerhandler.EventDispatcher;
import kd.isc.iscb.platform.core.dc.DcFixture;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.platform.core.sf.ServiceFlowHelper;
import kd.isc.iscb.platform.core.sf.SfFixture;

/**
 * 作业6：节点类型的规则——循环块、节点块、条件连线、撤销节点、补偿连线、API节点、函数节点、值转换节点、数据获取、转换与写入节点、数据集成节点、内联子流程、事件启动、启动节点的校验。
 */
public class NodeCategoryTest extends HostTestBase {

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
        SfFixture f = new SfFixture();
        f.var("items", "string", true, true, null).var("a", "string", true, false, null).var("r", "string", false, true, null);
        f.node("start", "ManualStarter");
        f.node("loop", "LoopBlock", "loop_var", "items", "inner_split_var", "it",
                "subNode", diagram("inner", "Script", "script", "it = it + '1';"));
        f.node("block", "Block", "subNode", diagram("b1", "Script", "script", "r = 'yes';"));
        f.node("stop", "EndTermination");
        f.link("start", "loop", null).link("loop", "block", "a == 'x'").link("loop", "stop", "a != 'x'");
        f.arrays.add("items");
        f.save();
        ServiceFlowHelper.release(f.number);

        long yes = ServiceFlowHelper.start(f.number, Arrays.<Object> asList(Arrays.asList("p", "q"), "x"));
        assertEquals("Complete", SfFixture.waitState(yes));
        Map<?, ?> out = (Map<?, ?>) ServiceFlowHelper.getState(yes).get("output");
        assertEquals("yes", out.get("r"));
        assertEquals(Arrays.asList("p1", "q1"), out.get("items"));

        long no = ServiceFlowHelper.start(f.number, Arrays.<Object> asList(Arrays.asList("p"), "z"));
        assertEquals("Terminated", SfFixture.waitState(no));
    }

    @Test
    public void failedNodeFollowsCompensationLinkOrFailsTheFlow() throws Exception {
        SfFixture f = new SfFixture();
        f.var("r", "string", false, true, null);
        f.node("start", "ManualStarter");
        f.node("bad", "Script", "script", "no_such_function_t3();");
        f.node("fix", "Script", "script", "r = 'compensated';");
        f.link("start", "bad", null);
        f.compensation("bad", "fix");
        f.save();
        ServiceFlowHelper.release(f.number);
        long inst = ServiceFlowHelper.start(f.number);
        assertEquals("Complete", SfFixture.waitState(inst));
        assertEquals("compensated", ((Map<?, ?>) ServiceFlowHelper.getState(inst).get("output")).get("r"));

        SfFixture g = new SfFixture();
        g.node("start", "ManualStarter");
        g.node("bad", "Script", "script", "no_such_function_t3();");
        g.link("start", "bad", null);
        g.save();
        ServiceFlowHelper.release(g.number);
        assertEquals("Failed", SfFixture.waitState(ServiceFlowHelper.start(g.number)));
    }

    @Test
    public void apiInvokerCallsScriptApiWithVariables() throws Exception {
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
        f.res("myapi", "isc_apic_script", api.getLong("id"));
        f.node("start", "ManualStarter");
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
        DynamicObject fn = BusinessDataServiceHelper.newDynamicObject("isc_custom_function");
        fn.set("number", "t3fn" + System.nanoTime());
        fn.set("name", fn.getString("number"));
        fn.set("script_tag", "y = x * 2;");
        fn.getDynamicObjectCollection("function_entries").addNew().set("function_name", "x");
        fn.getDynamicObjectCollection("result_entries").addNew().set("result_name", "y");
        SaveServiceHelper.save(new DynamicObject[] { fn });

        SfFixture child = new SfFixture();
        child.initMode = "SUB_FLOW";
        child.var("x", "int", true, false, null).var("y", "int", false, true, null);
        child.res("double", "isc_custom_function", fn.getLong("id"));
        child.node("s", "SubFlowStarter");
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
        parent.node("sub", "SubFlow", "sub_flow", "child",
                "input", Collections.singletonMap("x", Collections.singletonMap("value", "a")),
                "output", Collections.singletonMap("y", Collections.singletonMap("value", "b")));
        parent.link("start", "sub", null);
        parent.save();
        ServiceFlowHelper.release(parent.number);
        Map<?, ?> out = (Map<?, ?>) ServiceFlowHelper.execute(parent.number, Arrays.<Object> asList(21)).get("output");
        assertEquals(42, ((Number) out.get("b")).intValue());
    }

    @Test
    public void valueConversionNodeAppliesRule() {
        DynamicObject rule = new DcFixture().rule("S", "script", "param + '-vc'");
        SfFixture f = new SfFixture();
        f.var("a", "string", true, false, null).var("b", "string", false, true, null);
        f.res("rule", "isc_value_conver_rule", rule.getLong("id"));
        f.node("start", "ManualStarter");
        Map<String, Object> entry = new LinkedHashMap<String, Object>();
        entry.put("src_var", "a");
        entry.put("tar_var", "b");
        entry.put("value_conver_rule", "rule");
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
        dc.srcRow(1, "N1", "name1", "c1");
        dc.srcRow(2, "N2", "name2", "c2");
        long metaId = dc.srcMeta.getLong("id");
        SfFixture f = new SfFixture();
        long tarId = dc.tarMeta.getLong("id");
        f.var("key", "string", true, false, null).var("r", "string", false, true, null).objVar("row", metaId).objVar("out", tarId);
        DynamicObject star = dc.rule("S", "script", "param + '*'");
        DynamicObject copy = dc.schema("ResumeOnError", DcFixture.key("fnumber", "fnumber"), DcFixture.map("fid", "fid"),
                DcFixture.conv("fname", "fname", star), DcFixture.map("fcode", "fcode"));
        f.res("src", "isc_metadata_schema", metaId).res("tar", "isc_metadata_schema", tarId).res("copy", "isc_data_copy", copy.getLong("id"));
        f.node("start", "ManualStarter");
        Map<String, Object> filter = new LinkedHashMap<String, Object>();
        filter.put("filter_column", "fnumber");
        filter.put("filter_compare", "=");
        filter.put("filter_value", "key");
        Map<String, Object> schema = new LinkedHashMap<String, Object>();
        schema.put("var", "src");
        schema.put("id", metaId);
        f.node("get", "DataRetriever", "data_schema", schema, "assignment_var", Collections.singletonMap("var", "row"),
                "retriever_entries", Arrays.asList(Collections.singletonMap("reader_field", "fnumber"),
                        Collections.singletonMap("reader_field", "fname")),
                "filter_entries", Collections.singletonList(filter), "sort_entries", Collections.emptyList(),
                "param_entries", Collections.emptyList());
        f.node("s", "Script", "script", "r = row.fname;");
        f.node("conv", "DataConversion", "data_copy", "copy", "src_var", "row", "tar_var", "out");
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
        DynamicObject trigger = dc.trigger(10, 1);
        SfFixture f = new SfFixture();
        f.var("key", "string", true, false, null).var("st", "string", false, true, null);
        f.res("dc", "isc_data_copy_trigger", trigger.getLong("id"));
        f.node("start", "ManualStarter");
        Map<String, Object> filter = new LinkedHashMap<String, Object>();
        filter.put("filter_left_bracket", "");
        filter.put("filter_column", "fnumber");
        filter.put("filter_compare", "=");
        filter.put("filter_value_var", "key");
        filter.put("filter_right_bracket", "");
        filter.put("filter_link", "");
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
    public void eventStarterStartsOneFlowPerEventRecord() throws Exception {
        long schemaId = SfFixture.selfSchema();
        SfFixture f = new SfFixture();
        f.initMode = "EVENT";
        f.objVar("bill", schemaId).var("r", "string", false, true, null);
        f.res("user", "isc_metadata_schema", schemaId);
        f.node("start", "EventStarter", "data_schema", "user", "bill_events", "save", "variables_value", "bill",
                "selector_entry", Collections.emptyList());
        f.node("s", "Script", "script", "r = bill.name;");
        f.link("start", "s", null);
        long id = f.save();
        ServiceFlowHelper.release(f.number);
        assertThrows(IscBizException.class, () -> ServiceFlowHelper.start(f.number));

        Map<String, Object> u1 = Collections.<String, Object> singletonMap("name", "u1");
        Map<String, Object> u2 = Collections.<String, Object> singletonMap("name", "u2");
        List<?> ids = (List<?>) EventDispatcher.dispatch("ServiceFlowTrigger", id, Arrays.asList(u1, u2));
        assertEquals(2, ids.size());
        assertEquals("Complete", SfFixture.waitState((Long) ids.get(1)));
        assertEquals("u2", ((Map<?, ?>) ServiceFlowHelper.getState((Long) ids.get(1)).get("output")).get("r"));
    }

    @Test
    public void releaseChecksStarterNodes() {
        SfFixture noStarter = new SfFixture();
        noStarter.node("s", "Script", "script", "1;");
        noStarter.save();
        assertThrows(IllegalArgumentException.class, () -> ServiceFlowHelper.release(noStarter.number));

        SfFixture wrongMode = new SfFixture();
        wrongMode.initMode = "TIMER";
        wrongMode.node("start", "ManualStarter");
        wrongMode.save();
        assertThrows(IllegalArgumentException.class, () -> ServiceFlowHelper.release(wrongMode.number));

        SfFixture unlinked = new SfFixture();
        unlinked.node("start", "ManualStarter");
        unlinked.node("orphan", "Script", "script", "1;");
        unlinked.save();
        assertThrows(IllegalArgumentException.class, () -> ServiceFlowHelper.release(unlinked.number));
    }
}
