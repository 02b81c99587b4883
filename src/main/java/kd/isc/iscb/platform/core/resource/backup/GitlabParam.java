/*
 * Holds the backup repository's connection settings: server address, project id, private token and
 * branch. get() reads them from the single isc_res_backup_git_cfg record on every call, and throws
 * a localized IscBizException when none is saved.
 */
package kd.isc.iscb.platform.core.resource.backup;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.except.IscBizException;

public class GitlabParam {
	private String domain;
	private String projectId;
	private String privateToken;
	private String branch;

	/**
	 * Leaves branch null, which suits queryProjectBranches and querySingleProject because neither
	 * reads the branch.
	 */
	public GitlabParam(String domain, String projectId, String privateToken) {
		this(domain, projectId, privateToken, null);
	}
	public GitlabParam(String domain, String projectId, String privateToken, String branch) {
		this.domain = domain;
		this.projectId = projectId;
		this.privateToken = privateToken;
		this.branch = branch;
	}

	public String getDomain() {
		return domain;
	}

	public String getProjectId() {
		return projectId;
	}

	public String getPrivateToken() {
		return privateToken;
	}

	public String getBranch() {
		return branch;
	}

	public static GitlabParam get() {
		// The empty filter array sets no condition, so whichever single record loadSingle returns
		// is used.
		DynamicObject config = BusinessDataServiceHelper.loadSingle("isc_res_backup_git_cfg", new QFilter[0]);
		if(config == null) {
			String tips = ResManager.loadKDString(
					"您还没有配置仓库访问信息，请打开资源备份GIT配置。",
					"GitlabParam_0", "isc-iscb-platform-core");
			throw new IscBizException(tips);
		}
		return new GitlabParam(config.getString("domain")
				, config.getString("project_id"), config.getString("private_token")
				, config.getString("branch"));
	}
}
