/*
 * Entity numbers and field keys used by the solution package and resource code, kept as string
 * constants so every caller names the same metadata. Values such as ISC_SOLUTION_CENTER are passed
 * straight to service helper calls, as in the load and delete of ClearAllSolutionJob. Changing a
 * value changes which entity or field those calls address.
 */
package kd.isc.iscb.platform.core.solution;

public class Consts {
    //方案包单据
    public static final String ISC_SOLUTION_CENTER = "isc_solution_center";

    /**
     * A second entity number with the solution package prefix, separate from ISC_SOLUTION_CENTER.
     */
    public static final String ISC_SOLUTION_CENTER_M = "isc_solution_center_m";

    //方案包单据部署操作子单据
    public static final String ISC_DTS_SOLUTION_DEPLOY = "isc_dts_solution_deploy";

    //资源引用基础资料
    public static final String ISC_RESOURCE_F7 = "isc_resource_f7";

    //方案包关键字基础资料
    public static final String ISC_SOLUTION_KEYWORDS = "isc_solution_keywords";

    //方案包来源基础资料
    public static final String ISC_SOLUTION_SOURCE = "isc_solution_source";

    //资源对比基础资料
    public static final String BOS_OBJECT_TYPE = "bos_objecttype";
    /**
     * Resource comparison entity. The keys after it describe two entries: MAIN_ fields for the
     * main resources and REF_ fields for the referenced resources. Each side holds type, primary
     * key, number, name, resource time, local time, content tag, size, import operation and state;
     * MAIN_ also has a remark.
     */
    public static final String ISC_RESOURCE_COMPARE = "isc_resource_compare";
    public static final String MAIN_RESOURCES = "main_resources";
    public static final String MAIN_RES_TYPE = "main_res_type";
    public static final String MAIN_RES_PK = "main_res_pk";
    public static final String MAIN_RES_NUMBER = "main_res_number";
    public static final String MAIN_RES_NAME = "main_res_name";
    public static final String MAIN_RES_TIME = "main_res_time";
    public static final String MAIN_RES_CONTENT_TAG = "main_res_content_tag";
    public static final String MAIN_RES_SIZE = "main_res_size";
    public static final String MAIN_RES_REMARK = "main_res_remark";
    public static final String MAIN_LOCAL_TIME = "main_local_time";
    public static final String MAIN_IMPORTING_OPERATION = "main_importing_operation";
    public static final String MAIN_STATE = "main_state";
    /**
     * Field key holding a resource count within the comparison entity.
     */
    public static final String RES_COUNT = "res_count";
    public static final String REF_RESOURCES = "ref_resources";
    public static final String REF_RES_TYPE = "ref_res_type";
    public static final String REF_RES_PK = "ref_res_pk";
    public static final String REF_RES_NUMBER = "ref_res_number";
    public static final String REF_RES_NAME = "ref_res_name";
    public static final String REF_RES_TIME = "ref_res_time";
    public static final String REF_LOCAL_TIME = "ref_local_time";
    public static final String REF_RES_CONTENT_TAG = "ref_res_content_tag";
    public static final String REF_RES_SIZE = "ref_res_size";
    public static final String REF_IMPORTING_OPERATION = "ref_importing_operation";
    public static final String REF_STATE = "ref_state";
    /**
     * Detail fields of the comparison entity: a tag and the detail content.
     */
    public static final String DETAIL_TAG = "detail_tag";
    public static final String DETAIL = "detail";

    /**
     * Entity numbers for solution categories and connection types.
     */
    public static final String ISC_SOLUTION_CATEGORY = "isc_solution_category";
    public static final String ISC_CONNECTION_TYPE = "isc_connection_type";

    //资源中心
    public static final String ISC_RESOURCE_CENTER = "isc_resouce_center";

    //领域
    public static final String ISC_SOLUTION_DOMAIN = "isc_solution_domain";
}
