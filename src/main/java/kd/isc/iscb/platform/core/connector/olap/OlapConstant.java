/*
 * Names of the OLAP measure, metadata function and its parameters.
 */
package kd.isc.iscb.platform.core.connector.olap;

public interface OlapConstant {
    String FMONEY = "FMONEY";
    String CHILDREN = "children";
    String PATH = "path";
    String GET_METADATA_NAMES = "getMetadataNames";
}
