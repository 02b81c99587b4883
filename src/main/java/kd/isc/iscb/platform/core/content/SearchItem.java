/*
 * Collects, for one resource and keyword, the places where the keyword was found, and turns them
 * into a row for t_isc_content_search. Each location is a map holding fieldNumber and fieldName,
 * and adding any location marks the item matched. values builds the insert columns from the
 * searcher's makeLocationDesc and a JSON tag of all locations, and may throw when that JSON grows
 * too long.
 */
package kd.isc.iscb.platform.core.content;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 待搜索数据项，记录资源中命中关键词的位置
 */
public class SearchItem {

	private long id;
	private ResourceType resourceType;
	private long resourceId;

	/**
	 * 资源定义中命中关键字的地方
	 */
	private List<Map<String, Object>> locations;
	private boolean matched;
	private String keyword;

	public SearchItem(ResourceType resourceType, long resourceId, String keyword) {
		// The id generated here becomes the fid of the stored row.
		this.id = ID.genLongId();
		this.resourceType = resourceType;
		this.resourceId = resourceId;
		this.locations = new ArrayList<>();
		this.matched = false;
		this.keyword = keyword;
	}

	public void addLocation(Map<String, Object> location) {
		this.locations.add(location);
		this.matched = true;
	}

	public boolean addLocation(DataRow dataRow, String fieldNumber) {
		String s = D.s(dataRow.get(fieldNumber));
		// The match is a case-sensitive substring test on the field's string form. A null field
		// never matches, and keyword must not be null or contains throws.
		if (s != null && s.contains(keyword)) {
			Map<String, Object> location = new HashMap<>();
			location.put("fieldNumber", fieldNumber);
			location.put("fieldName", resourceType.searcher().getFieldMap().get(fieldNumber));
			addLocation(location);
			return true;
		}
		return false;
	}

	public String getLocationDesc() {
		String desc = resourceType.searcher().makeLocationDesc(locations);
		return StringUtil.trim(desc, 80);
	}

	public List<Object> values() {
		return Arrays.asList(new Object[]{
			id, resourceType.name(), resourceId, 'D', getLocationDesc(), makeLocationTag(),
			keyword, RequestContext.get().getCurrUserId()
		});
	}

	private String makeLocationTag() {
		String tag = Json.toString(locations);
		// If the JSON exceeds 1000 characters, the search stops with an IscBizException. Its
		// message names the keyword, the type title, and the resource's name and number, read by
		// id from the entity named after the type.
		if (tag.length() > 1000) {

			String multi = ResManager.loadKDString("根据关键词【%1$s】检索%2$s【%3$s(%4$s)】命中的位置过多，已终止检索，请重新调整关键词以使命中位置信息更精确。",
					"SearchItem_1", "isc-iscb-platform-core");
			QFilter qFilter = new QFilter("id", "=", resourceId);
			DynamicObject obj = QueryServiceHelper.queryOne(resourceType.name(), "number,name", new QFilter[]{qFilter});
			String tips = String.format(multi, keyword, resourceType.getTitle(), obj.get("name"), obj.get("number"));
			throw new IscBizException(tips);
		}
		return tag;
	}

	public boolean isMatched() {
		return matched;
	}

	public long getResourceId() {
		return resourceId;
	}

	public String getKeyword() {
		return keyword;
	}
}
