package kd.bos.olap.dataSources;

import java.util.List;

import kd.bos.olap.common.PropertyBag;
import kd.bos.olap.metadata.StringMetadataBuilder;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的 kd.bos.olap.dataSources.OlapCommand，在连接上执行函数、元数据、写数或取数命令。 */
public class OlapCommand {

    private final OlapConnection connection;
    private final CommandInfo info;

    public OlapCommand(OlapConnection connection, CommandInfo info) {
        this.connection = connection;
        this.info = info;
    }

    public PropertyBag executeFunction() {
        FunctionCommandInfo f = as(FunctionCommandInfo.class);
        return connection.server().function(connection.getInitialCatalog(), f.getName(), f.getParameters());
    }

    public void executeNonQuery() {
        connection.server().metadata(connection.getInitialCatalog(), as(MetadataCommandInfo.class));
    }

    public OlapDataWriter CreateWriter() {
        SaveCommandInfo s = as(SaveCommandInfo.class);
        return new OlapDataWriter(connection.server(), catalog(), s);
    }

    public OlapDataReader executeReader(StringMetadataBuilder builder) {
        SelectCommandInfo s = as(SelectCommandInfo.class);
        List<Object[]> rows = connection.server().select(catalog(), s, builder);
        return new OlapDataReader(rows, s.getMeasures().size() + s.getDims().size());
    }

    public CellSet executeCellSet(StringMetadataBuilder builder) {
        return new CellSet(connection.server().select(catalog(), as(SelectCommandInfo.class), builder).size());
    }

    private String catalog() {
        String c = connection.getInitialCatalog();
        if (c == null) {
            throw new IllegalStateException("The OLAP connection has no Initial Catalog (cube).");
        }
        return c;
    }

    private <T extends CommandInfo> T as(Class<T> type) {
        if (!type.isInstance(info)) {
            throw new IllegalStateException("This OLAP command is a " + info.getClass().getSimpleName() + ", not a "
                    + type.getSimpleName() + ".");
        }
        return type.cast(info);
    }
}
