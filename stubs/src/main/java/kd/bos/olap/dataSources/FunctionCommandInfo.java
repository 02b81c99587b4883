package kd.bos.olap.dataSources;

import kd.bos.olap.common.PropertyBag;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的 kd.bos.olap.dataSources.FunctionCommandInfo，调用 OLAP 服务端函数（getMetadataNames、getProperties）。 */
public class FunctionCommandInfo extends CommandInfo {

    private final String name;
    private final PropertyBag parameters;

    public FunctionCommandInfo(String name, PropertyBag parameters) {
        this.name = name;
        this.parameters = parameters;
    }

    public String getName() {
        return name;
    }

    public PropertyBag getParameters() {
        return parameters;
    }
}
