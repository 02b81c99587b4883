package kd.bos.olap.dataSources;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的 kd.bos.olap.dataSources.OlapConnectionStringBuilder，拼 OLAP 连接串 "Provider=..;Data Source=..;Initial Catalog=.."。 */
public class OlapConnectionStringBuilder {

    private String provider;
    private String dataSource;
    private String initialCatalog;

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public void setDataSource(String dataSource) {
        this.dataSource = dataSource;
    }

    public void setInitialCatalog(String initialCatalog) {
        this.initialCatalog = initialCatalog;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (provider != null) {
            sb.append("Provider=").append(provider).append(';');
        }
        if (dataSource != null) {
            sb.append("Data Source=").append(dataSource).append(';');
        }
        if (initialCatalog != null) {
            sb.append("Initial Catalog=").append(initialCatalog).append(';');
        }
        return sb.toString();
    }
}
