/*
 * Enumerates resource categories and acts as a factory, with each constant building its own
 * Resource subclass from id, alias and title. The entity code is the constant name in lower case,
 * e.g. ISC_DATA_COPY → isc_data_copy, which Resource uses to load configuration. Four categories
 * (external API, script API, microservice, custom function) share the private ApiResource. It
 * exposes the resource to scripts as a callable function that dispatches through ApiResourceType
 * by category.
 */
package kd.isc.iscb.platform.core.sf.parser;

import java.util.Map;

import javax.script.ScriptContext;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.dc.f.script.ExportFileTriggerResource;
import kd.isc.iscb.platform.core.dc.f.script.ImportFileTriggerResource;
import kd.isc.iscb.platform.core.sf.Resource;
import kd.isc.iscb.platform.core.sf.api.ApiResourceType;
import kd.isc.iscb.platform.core.sf.res.DataCompResource;
import kd.isc.iscb.platform.core.sf.res.DataCopyTriggerResource;
import kd.isc.iscb.platform.core.sf.res.DataSourceResource;
import kd.isc.iscb.platform.core.sf.res.IscApicWebApiResource;
import kd.isc.iscb.platform.core.sf.res.MetaSchemaResource;
import kd.isc.iscb.platform.core.sf.res.MqPubTopicResource;
import kd.isc.iscb.platform.core.sf.res.ServiceFlowResource;
import kd.isc.iscb.platform.core.sf.res.SubscriberResource;
import kd.isc.iscb.platform.core.sf.res.ValueConversionRuleResource;
import kd.isc.iscb.platform.core.sf.res.dc.DataCopySchemaResource;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * 服务流程（及脚本API）可引用的资源类别，名称是资源实体编码的大写
 */
public enum ResourceCategory {
	/**
	 * Each create passes this as the category, so the resource's entity code matches the constant
	 * that built it.
	 */
	ISC_METADATA_SCHEMA {
		@Override
		public Resource create(long id, String name, String title) {
			return new MetaSchemaResource(this, id, name, title);
		}
	},
	ISC_DATA_COPY {
		@Override
		public Resource create(long id, String name, String title) {
			return new DataCopySchemaResource(this, id, name, title);
		}
	},
	ISC_DATA_COPY_TRIGGER {
		@Override
		public Resource create(long id, String name, String title) {
			return new DataCopyTriggerResource(this, id, name, title);
		}
	},
	ISC_SERVICE_FLOW {
		@Override
		public Resource create(long id, String name, String title) {
			return new ServiceFlowResource(this, id, name, title);
		}
	},
	ISC_MQ_SUBSCRIBER {
		@Override
		public Resource create(long id, String name, String title) {
			return new SubscriberResource(this, id, name, title);
		}
	},
	ISC_MQ_PUBLISHER {
		@Override
		public Resource create(long id, String name, String title) {
			return new MqPubTopicResource(this, id, name, title);
		}
	},
	ISC_DATA_SOURCE {
		@Override
		public Resource create(long id, String name, String title) {
			return new DataSourceResource(this, id, name, title);
		}
	},
	ISC_DATA_COMP {
		@Override
		public Resource create(long id, String name, String title) {
			return new DataCompResource(this, id, name, title);
		}
	},
	ISC_VALUE_CONVER_RULE {
		@Override
		public Resource create(long id, String name, String title) {
			return new ValueConversionRuleResource(this, id, name, title);
		}
	},
	ISC_APIC_WEBAPI {
		@Override
		public Resource create(long id, String name, String title) {
			return new IscApicWebApiResource(this, id, name, title);
		}
	},
	ISC_IMPORT_FILE_TRIGGER {
		@Override
		public Resource create(long id, String name, String title) {
			return new ImportFileTriggerResource(this, id, name, title);
		}
	},
	ISC_EXPORT_FILE_TRIGGER {
		@Override
		public Resource create(long id, String name, String title) {
			return new ExportFileTriggerResource(this, id, name, title);
		}
	},
	/**
	 * This and the next three constants all build ApiResource. Only the category differs, and that
	 * category later selects the ApiResourceType used for the call.
	 */
	ISC_APIC_FOR_EXTERNAL_API {
		@Override
		public Resource create(long id, String name, String title) {
			return new ApiResource(this, id, name, title);
		}
	},
	ISC_APIC_SCRIPT {
		@Override
		public Resource create(long id, String name, String title) {
			return new ApiResource(this, id, name, title);
		}
	},
	ISC_APIC_MSERVICE {
		@Override
		public Resource create(long id, String name, String title) {
			return new ApiResource(this, id, name, title);
		}
	},
	ISC_CUSTOM_FUNCTION {
		@Override
		public Resource create(long id, String name, String title) {
			return new ApiResource(this, id, name, title);
		}
	};

	public abstract Resource create(long id, String name, String title);

	/** 资源的实体编码 */
	public String getEntityType() {
		// Relies on constant names matching entity codes exactly; renaming a constant changes the
		// entity it loads and the API type it resolves to.
		return name().toLowerCase();
	}

	/**
	 * API、自定义函数类资源：在脚本中以 别名(参数Map) 调用
	 */
	private static class ApiResource extends Resource {

		/**
		 * Built only by the four API constants' create methods.
		 */
		ApiResource(ResourceCategory category, long id, String name, String title) {
			super(category, id, name, title);
		}

		@Override
		public Object eval(ScriptContext ctx) {
			return new NativeFunction() {
				@SuppressWarnings("unchecked")
				@Override
				public Object call(ScriptContext ctx, Object[] args) {
					// Exactly one Map argument is accepted. No arguments, two arguments, or a
					// non-Map argument raise an IscBizException that names the resource title.
					if (args.length != 1 || !(args[0] instanceof Map)) {
						throw new IscBizException(String.format(ResManager.loadKDString("调用“%s”只允许一个参数：输入参数（Map）。",
								"ResourceCategory_0", "isc-iscb-platform-core"), ApiResource.this.getTitle()));
					}
					// Looks up the type by the lower-case entity code, e.g. ISC_APIC_SCRIPT →
					// "isc_apic_script". valueOf throws IllegalArgumentException if
					// ApiResourceType has no constant of that name.
					ApiResourceType type = ApiResourceType.valueOf(getCategory().getEntityType());
					// The third invoke argument is passed as null.
					return type.invoke(getId(), (Map<String, Object>) args[0], null);
				}

				@Override
				public String name() {
					return ApiResource.this.name();
				}
			};
		}
	}
}
