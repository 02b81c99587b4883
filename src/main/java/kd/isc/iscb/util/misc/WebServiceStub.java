/*
 * Turns a DOM node list into plain Java data by recursing through the child nodes. Element
 * children become an ordered map, text and CDATA are joined, and other node kinds such as comments
 * are ignored. An element with no content becomes null.
 */
package kd.isc.iscb.util.misc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * WebService（XML 报文）与 Map/List 结构之间的转换
 */
public final class WebServiceStub {

	private WebServiceStub() {
	}

	/**
	 * 把 XML 节点列表转为数据：有子元素时转为 Map（元素名为键，同名元素合并为 List），
	 * 只有文本时返回文本，为空时返回 null。
	 */
	@SuppressWarnings("unchecked")
	public static Object wrap(NodeList nodes) {
		Map<String, Object> map = null;
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			short type = node.getNodeType();
			if (type == Node.ELEMENT_NODE) {
				if (map == null) {
					map = new LinkedHashMap<String, Object>();
				}
				// The local name is null for nodes built without namespace awareness, so the full
				// node name is used then.
				String name = node.getLocalName() == null ? node.getNodeName() : node.getLocalName();
				Object value = wrap(node.getChildNodes());
				// A repeated name turns the entry into a List holding all values in document
				// order. For example, <a>1</a><a>2</a> gives {a=[1, 2]}.
				if (map.containsKey(name)) {
					Object old = map.get(name);
					List<Object> list;
					if (old instanceof List) {
						list = (List<Object>) old;
					} else {
						list = new ArrayList<Object>();
						list.add(old);
						map.put(name, list);
					}
					list.add(value);
				} else {
					map.put(name, value);
				}
			} else if (type == Node.TEXT_NODE || type == Node.CDATA_SECTION_NODE) {
				text.append(node.getNodeValue());
			}
		}
		// Elements take priority over text: for mixed content only the map is returned and the
		// text is dropped.
		if (map != null) {
			return map;
		}
		String s = text.toString().trim();
		// Content that is empty or only whitespace becomes null.
		return s.isEmpty() ? null : s;
	}
}
