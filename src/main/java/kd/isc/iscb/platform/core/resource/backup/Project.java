/*
 * Immutable value holding a project name, set once in the constructor.
 */
package kd.isc.iscb.platform.core.resource.backup;

/**
 * Gitlab 项目
 */
public class Project {
	private String name;

	public Project(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
