/*
 * Base for resources a service flow refers to. It records category, id, alias and title, while
 * subclasses supply eval. The alias from name() is the identifier under which scripts see the
 * resource. getDynamicObject loads the configuration from the cache by id and the category's
 * entity code.
 */
package kd.isc.iscb.platform.core.sf;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.cache.DynamicObjectCacheProxy;
import kd.isc.iscb.platform.core.sf.parser.ResourceCategory;
import kd.isc.iscb.util.script.core.Evaluator;
import kd.isc.iscb.util.script.core.Identifier;

/**
 * 服务流程引用的资源（集成对象、集成方案、启动方案、API、数据源等），以别名放入脚本的编译上下文，
 * 在脚本中求值（eval）得到资源提供的函数或对象
 */
public abstract class Resource implements Evaluator, Identifier {

	private final ResourceCategory category;
	private final long id;
	private final String name;
	private final String title;

	protected Resource(ResourceCategory category, long id, String name, String title) {
		this.category = category;
		this.id = id;
		this.name = name;
		this.title = title;
	}

	public ResourceCategory getCategory() {
		return category;
	}

	public long getId() {
		return id;
	}

	/** 资源的别名 */
	@Override
	public String name() {
		return name;
	}

	public String getTitle() {
		return title;
	}

	/** 资源对应的配置（按资源类别的实体加载） */
	public DynamicObject getDynamicObject() {
		return DynamicObjectCacheProxy.getById(id, category.getEntityType());
	}

	@Override
	public String toString() {
		// Shows as title(alias), e.g. "Order(ord)".
		return title + "(" + name + ")";
	}
}
