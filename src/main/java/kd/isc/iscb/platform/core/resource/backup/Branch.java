/*
 * Immutable value for one repository branch as parsed by GitlabNetUtil.queryProjectBranches: its
 * name, whether it is the default, and its web URL.
 */
package kd.isc.iscb.platform.core.resource.backup;

public class Branch {
	private String name;
	private boolean isDefault;
	private String webUrl;

	public Branch(String name, boolean isDefault, String webUrl) {
		this.name = name;
		this.isDefault = isDefault;
		this.webUrl = webUrl;
	}

	public String getName() {
		return name;
	}

	public boolean isDefault() {
		return isDefault;
	}

	public String getWebUrl() {
		return webUrl;
	}
}
