/*
 * Parses XML text into DOM documents with DOCTYPE and external entities disabled, creates empty
 * documents, and writes Map/List data as XML text. toXml walks the value recursively through
 * append, creating elements named after map keys, then serializes the document with toString.
 */
package kd.isc.iscb.util.script.misc;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Collection;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * XML 工具：安全解析（禁用外部实体）、新建文档、Map/List 转 XML 文本。
 */
public final class Xml {
	private Xml() {
	}

	/**
	 * A new factory and builder are made on each call, so no parser is shared between callers.
	 */
	private static DocumentBuilder builder() {
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			// Rejecting any DOCTYPE blocks entity declarations entirely; the next settings also
			// refuse external entities and XInclude.
			f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			f.setFeature("http://xml.org/sax/features/external-general-entities", false);
			f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			f.setXIncludeAware(false);
			f.setExpandEntityReferences(false);
			return f.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException(e);
		}
	}

	public static Document parse(String xml) {
		try {
			return builder().parse(new InputSource(new StringReader(xml)));
		} catch (SAXException | java.io.IOException e) {
			// Parse and read failures become IllegalArgumentException.
			throw new IllegalArgumentException("XML 解析失败：" + e.getMessage(), e);
		}
	}

	public static Document newDocument() {
		return builder().newDocument();
	}

	/**
	 * Map 转 XML：只有一个键时以其为根元素，否则以 root 为根；List 的每个元素重复同名元素
	 */
	public static String toXml(Object value) {
		Document doc = newDocument();
		// For {order: {...}}, the single key becomes the root element. Anything else, including a
		// map with several keys, goes under "root".
		if (value instanceof Map && ((Map<?, ?>) value).size() == 1) {
			Map.Entry<?, ?> e = ((Map<?, ?>) value).entrySet().iterator().next();
			append(doc, doc, String.valueOf(e.getKey()), e.getValue());
		} else {
			append(doc, doc, "root", value);
		}
		return toString(doc);
	}

	private static void append(Document doc, org.w3c.dom.Node parent, String name, Object value) {
		if (value instanceof Collection) {
			// A document can have only one root element, so a top-level collection with more than
			// one item gets a "root" wrapper; {items: [1, 2]} yields root containing two items
			// elements. A one-item collection needs no wrapper.
			if (parent == doc && ((Collection<?>) value).size() > 1) {
				Element root = doc.createElement("root");
				doc.appendChild(root);
				parent = root;
			}
			// Each item repeats the same element name, and nested collections are flattened into
			// the same parent.
			for (Object o : (Collection<?>) value) {
				append(doc, parent, name, o);
			}
			return;
		}
		Element el = doc.createElement(name);
		parent.appendChild(el);
		if (value instanceof Map) {
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
				append(doc, el, String.valueOf(e.getKey()), e.getValue());
			}
		} else if (value != null) {
			// Scalars become text content; null leaves an empty element.
			el.setTextContent(value.toString());
		}
	}

	public static String toString(Document doc) {
		try {
			TransformerFactory tf = TransformerFactory.newInstance();
			// Empty values forbid loading external DTDs and stylesheets during transformation.
			tf.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
			tf.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
			Transformer t = tf.newTransformer();
			// The output begins with an XML declaration naming UTF-8, even though the result is a
			// Java string.
			t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			StringWriter w = new StringWriter();
			t.transform(new DOMSource(doc), new StreamResult(w));
			return w.toString();
		} catch (TransformerException e) {
			throw new IllegalStateException(e);
		}
	}
}
