/*
 * Catalogues each kind of integration log by the database tables and columns that hold it, so
 * generic log code can reach any kind from a single constant. Each constant holds a master table,
 * an optional detail table, the time column, an optional multilingual table, a localized display
 * name and a state column. An empty string means that part is absent. Type lists and range
 * conversion come from ParamTypeUtil by default, and only CONEVTQUE overrides both with
 * event-specific versions.
 */
package kd.isc.iscb.platform.core.log;

import java.util.List;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

public enum LogEnum {
    COPYEXECUTION("T_ISC_DATA_COPY_EXECUTION","T_ISC_DC_EXECUTION_PARAMS","FCREATETIME","T_ISC_DATA_COPY_EXECUTION_L",new MultiLangEnumBridge("执行结果","LogEnum_0","isc-iscb-platform-core"),"FSTATE"),
    COPYEXECLOG("T_ISC_DATA_COPY_EXEC_LOG","","FCREATED_TIME","",new MultiLangEnumBridge("执行日志","LogEnum_1","isc-iscb-platform-core"),"FSTATE"),
    COPYTASKSTAGE("T_ISC_DATA_COPY_TASKSTAGE","T_ISC_DC_EXECUTION_PARAMS","FMODIFYTIME","T_ISC_DATA_COPY_TASKSTAGE_L",new MultiLangEnumBridge("分批结果","LogEnum_2","isc-iscb-platform-core"),"FSTATE"),
    /**
     * Event-queue logs override both hooks, so their type lists and filter ranges use the event
     * rules in ParamTypeUtil instead of the defaults at the end of the enum.
     */
    CONEVTQUE("T_ISCB_CON_EVT_QUE","","FCREATED_TIME","",new MultiLangEnumBridge("事件触发日志","LogEnum_3","isc-iscb-platform-core"),"FSTATE"){
        @Override
        public List<Integer> getTypes(boolean isSingle){
            return ParamTypeUtil.evtTypes(isSingle);
        }

        @Override
        public List<Object> changeRange(List<Object> range){
            return ParamTypeUtil.changeEveQue(range);
        }
    },
    BILLLOGRELATION("T_ISCB_BILL_LOG_RELATION","","FTIME","",new MultiLangEnumBridge("单据集成日志","LogEnum_4","isc-iscb-platform-core"),"FSTATUS"),
    ATTACHLOG("T_ISC_ATTACH_LOG","","FUPDATED_TIME","",new MultiLangEnumBridge("附件集成日志","LogEnum_5","isc-iscb-platform-core"),"FSTATE"),
    ATTACHMENT("T_ISC_ATTACHMENT","","FCREATED_TIME","",new MultiLangEnumBridge("集成附件信息","LogEnum_6","isc-iscb-platform-core"),"FSTATE"),
    APICLOG("T_ISCB_APIC_LOG","","FEND_TIME","",new MultiLangEnumBridge("集成API日志","LogEnum_7","isc-iscb-platform-core"),"FSTATE"),
    /**
     * The state column is empty here, so getField0 returns an empty string for timestamp logs.
     */
    DATATSLOG("T_ISCB_DATA_TS_LOG","","FTIME","",new MultiLangEnumBridge("单据时间戳日志","LogEnum_8","isc-iscb-platform-core"),""),
    MQRECEIVED("T_ISCB_MQ_DATA_RECEIVED","","FRECEIVED_TIME","",new MultiLangEnumBridge("消息队列接收","LogEnum_9","isc-iscb-platform-core"),"FSTATE"),
    MQPUBLISHED("T_ISCB_MQ_DATA_PUBLISHED","","FPUBLISHED_TIME","",new MultiLangEnumBridge("消息队列发送","LogEnum_10","isc-iscb-platform-core"),"FSTATE"),
    BIZEXECUTION("T_ISCB_BIZ_EXECUTION","","FCREATED_TIME","",new MultiLangEnumBridge("单据消息任务","LogEnum_11","isc-iscb-platform-core"),"FSTATE"),
    JOBINST("T_ISC_JOB_INST","","FCREATED_TIME","",new MultiLangEnumBridge("集成云任务监控","LogEnum_12","isc-iscb-platform-core"),"FSTATE"),
    BIZTRACE("T_ISCB_BIZ_TRACE_TREE","","FSTART_TIME","",new MultiLangEnumBridge("集成云业务调用追溯","LogEnum_13","isc-iscb-platform-core"),"FSTATE"),
    SFPROCINST("T_ISC_SF_PROC_INST","","FCREATED_TIME","",new MultiLangEnumBridge("服务流程实例","LogEnum_14","isc-iscb-platform-core"),"FSTATE"),
    SFPROCLOG("T_ISC_SF_PROC_LOG","","FCREATED_TIME","",new MultiLangEnumBridge("服务流程日志","LogEnum_15","isc-iscb-platform-core"),"FTYPE"),
    TABLECOPYLOG("T_DBC_TABLE_COPY_LOG","T_DBC_TC_LOG_ITEMS","FCREATETIME","",new MultiLangEnumBridge("数据表复制执行日志","LogEnum_16","isc-iscb-platform-core"),"FSTATE");

    private String masterTable;
    private String slaveTable;
    private String timeField;
    private String stateField;
    private String mlTable;
    private MultiLangEnumBridge logType;

    /**
     * Arguments come in a different order from the field declarations: the multilingual table is
     * fourth and the state column is last. For example, COPYEXECUTION passes
     * T_ISC_DATA_COPY_EXECUTION_L fourth and FSTATE sixth.
     */
    LogEnum(String masterTable,String slaveTable,String timeField,String mlTable,MultiLangEnumBridge logType,String filterField){
        this.masterTable = masterTable;
        this.slaveTable = slaveTable;
        this.timeField = timeField;
        this.mlTable = mlTable;
        this.logType = logType;
        this.stateField = filterField;
    }

    public String getMlTable() {
        return mlTable;
    }

    public String getMasterTable() {
        return masterTable;
    }
    public String getSlaveTable() {
        return slaveTable;
    }

    /**
     * Returns the time column, such as FCREATETIME for COPYEXECUTION or FEND_TIME for APICLOG.
     */
    public String getField() {
        return timeField;
    }
    /**
     * Returns the state column passed as the last constructor argument, such as FSTATUS for
     * BILLLOGRELATION and FTYPE for SFPROCLOG.
     */
    public String getField0(){
        return stateField;
    }
    /**
     * Resolves the display name through the bridge on every call, so the text follows the current
     * language rather than being fixed when the constant is built.
     */
    public String getLogType(){
        return logType.loadKDString();
    }
    /**
     * Default type list used by every constant except CONEVTQUE; isSingle is passed to
     * ParamTypeUtil unchanged.
     */
    protected List<Integer> getTypes(boolean isSingle){
        return ParamTypeUtil.normalTypes(isSingle);
    }
    /**
     * Default range conversion returns the same list it was given.
     */
    protected List<Object> changeRange(List<Object> range){
        return range;
    }

}
