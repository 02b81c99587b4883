/*
 * Turns an XML Schema element into a tree of parameter descriptions, each holding a name, a
 * description, a type name and array, nullable and complex flags. The element constructor reads
 * these flags and, for a complex type, walks its particle or its complexContent extension,
 * building one child for each nested element. Nested sequences are merged into one flat child
 * list. A thread-local set of the complex types now being expanded stops recursion on types that
 * refer to themselves. The no-argument constructor and the setters let a parameter be built by
 * hand instead.
 */
package kd.isc.iscb.platform.core.api.wsdl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.api.parsers.model.IscFieldType;

import org.apache.ws.commons.schema.XmlSchemaAll;
import org.apache.ws.commons.schema.XmlSchemaAllMember;
import org.apache.ws.commons.schema.XmlSchemaAnnotation;
import org.apache.ws.commons.schema.XmlSchemaAnnotationItem;
import org.apache.ws.commons.schema.XmlSchemaComplexContentExtension;
import org.apache.ws.commons.schema.XmlSchemaComplexType;
import org.apache.ws.commons.schema.XmlSchemaContent;
import org.apache.ws.commons.schema.XmlSchemaContentModel;
import org.apache.ws.commons.schema.XmlSchemaDocumentation;
import org.apache.ws.commons.schema.XmlSchemaElement;
import org.apache.ws.commons.schema.XmlSchemaParticle;
import org.apache.ws.commons.schema.XmlSchemaSequence;
import org.apache.ws.commons.schema.XmlSchemaSequenceMember;
import org.apache.ws.commons.schema.XmlSchemaType;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 从xmlSchema中解析的wsdl参数实体
 */
public class WsdlParameter {
    private String name;

    private String desc;

    /**
     * typeName
     */
    private String originType;

    /**
     * True when maxOccurs is above 1; an unbounded element also counts, since the library reports
     * it as a very large maxOccurs.
     */
    private boolean isArray;

    private boolean isNullable;

    private boolean isComplex;

    /**
     * Null for simple types, for a complex type hit again while it is still being expanded, and
     * for a complex type that has neither a particle nor an extension with one.
     */
    private List<WsdlParameter> childParams;

    /** 当前线程正在展开的complexType，引用自身（直接或间接）的类型不再展开，避免无限递归 */
    private static final ThreadLocal<Set<XmlSchemaComplexType>> expanding = ThreadLocal.withInitial(HashSet::new);

    public WsdlParameter() {
    }

    /**
     * The element's schema type must be non-null, because its name is read straight away; every
     * caller in this class skips elements with no type. The name is set first because
     * getDescFromAnnotation falls back to it.
     */
    public WsdlParameter(XmlSchemaElement schemaElement) {
        this.name = schemaElement.getName();

        XmlSchemaType schemaType = schemaElement.getSchemaType();
        originType = schemaType.getName();
        // For example, minOccurs=0 and maxOccurs=unbounded give nullable=true and array=true,
        // while minOccurs=1 with nillable=false gives nullable=false.
        isNullable = schemaElement.isNillable() || schemaElement.getMinOccurs() <= 0;
        isArray = schemaElement.getMaxOccurs() > 1;

        // A complex element takes its description from the type's annotation, and a simple element
        // from the element's own annotation.
        if (schemaType instanceof XmlSchemaComplexType) {
            isComplex = true;
            XmlSchemaComplexType complexType = (XmlSchemaComplexType) schemaType;
            desc = getDescFromAnnotation(complexType.getAnnotation());
            // add returns false when this type is already being expanded higher up the same
            // thread's call chain. A type Node with a child of type Node therefore gets children
            // only at the first level, and the repeated one keeps childParams null. The finally
            // removes the type again, so two sibling fields of the same type are both expanded
            // fully.
            if (expanding.get().add(complexType)) {
                try {
                    List<WsdlParameter> childParams = initChildParams(complexType);
                    this.childParams = childParams;
                } finally {
                    expanding.get().remove(complexType);
                }
            }
        } else {
            desc = getDescFromAnnotation(schemaElement.getAnnotation());
        }

    }

    /**
     * 解析complexType转换为paramList
     */
    private List<WsdlParameter> initChildParams(XmlSchemaComplexType complexType) {
        // A complex type with no direct particle is looked for under complexContent.
        XmlSchemaParticle particle = complexType.getParticle();
        if (particle == null) {
            XmlSchemaContentModel contentModel = complexType.getContentModel();
            return getParametersFromModel(contentModel);
        }
        return getParametersFromParticle(particle);
    }

    private List<WsdlParameter> getParametersFromModel(XmlSchemaContentModel contentModel) {
        if (contentModel != null) {
            XmlSchemaContent content = contentModel.getContent();
            // Only an extension is read, and only its own particle, so the base type's elements
            // are not added. Any other content, or no content model, gives null children.
            if (content instanceof XmlSchemaComplexContentExtension) {
                XmlSchemaComplexContentExtension extContent = (XmlSchemaComplexContentExtension) content;
                // 只扩展属性的extension没有particle
                return extContent.getParticle() == null ? null : getParametersFromParticle(extContent.getParticle());
            }
            return null;
        }
        return null;
    }

    private List<WsdlParameter> getParametersFromParticle(XmlSchemaParticle particle) {
        // An element used as the whole particle gives a list of zero or one children.
        if (particle instanceof XmlSchemaElement) {
            XmlSchemaElement element = (XmlSchemaElement) particle;
            List<WsdlParameter> childParams = new ArrayList<>(1);
            // 跳过schemaType为null的元素
            if (element.getSchemaType() != null) {
                childParams.add(new WsdlParameter(element));
            }
            return childParams;
        }
        if (particle instanceof XmlSchemaSequence) {
            List<WsdlParameter> childParams = initChildParamsBySeqPart((XmlSchemaSequence) particle);
            return childParams;
        }
        if (particle instanceof XmlSchemaAll) {
            return initChildParamsBySchemaAllType((XmlSchemaAll) particle);
        }
        // Any other particle kind, such as a choice, stops parsing with a localized error that
        // names its class.
        throw new IllegalArgumentException(String
                .format(ResManager.loadKDString("暂不支持的schema类型：%s", "WsdlParameter_2", "isc-iscb-platform-core",
                        new Object[0]), particle.getClass()));
    }

    private List<WsdlParameter> initChildParamsBySchemaAllType(XmlSchemaAll xmlSchemaAll) {
        List<XmlSchemaAllMember> items = xmlSchemaAll.getItems();
        List<WsdlParameter> childParams = new ArrayList<WsdlParameter>(items.size());

        // Each member of an all group must be an element; any other member throws.
        for (XmlSchemaAllMember item : items) {
            if (item instanceof XmlSchemaElement) {
                // 跳过schemaType为null的元素
                if (((XmlSchemaElement) item).getSchemaType() != null) {
                    childParams.add(new WsdlParameter((XmlSchemaElement) item));
                }
            } else {
                throw new IllegalArgumentException(String
                        .format(ResManager.loadKDString("暂不支持的XmlSchemaAll子成员类型：%s", "WsdlParameter_3",
                                "isc-iscb-platform-core", new Object[0]), item.getClass()));
            }
        }
        return childParams;
    }

    private List<WsdlParameter> initChildParamsBySeqPart(XmlSchemaSequence particle) {
        XmlSchemaSequence schemaSequence = particle;
        List<XmlSchemaSequenceMember> items = schemaSequence.getItems();
        List<WsdlParameter> childParams = new ArrayList<>(items.size());

        // Inner sequences are flattened into this same list in document order. Members that are
        // neither an element nor a sequence are passed over without error.
        for (XmlSchemaSequenceMember item : items) {
            if (item instanceof XmlSchemaElement) {
                XmlSchemaElement element = (XmlSchemaElement) item;
                // 跳过schemaType为null的元素
                if (element.getSchemaType() != null) {
                    childParams.add(new WsdlParameter(element));
                }
            } else if (item instanceof XmlSchemaSequence) {
                List<WsdlParameter> list = initChildParamsBySeqPart((XmlSchemaSequence) item);
                childParams.addAll(list);
            }
        }

        return childParams;
    }

    /**
     * 从xmlschema的注解中获取注解内容
     * 
     * @param annotation
     * @return 注解内容，没有时返回参数名
     */
    private String getDescFromAnnotation(XmlSchemaAnnotation annotation) {
        // Returns the text of the first markup node of the first documentation item. If there is
        // no annotation or no documentation item, the parameter name is returned.
        if (annotation != null) {
            List<XmlSchemaAnnotationItem> items = annotation.getItems();
            for (XmlSchemaAnnotationItem item : items) {
                if (item instanceof XmlSchemaDocumentation) {
                    XmlSchemaDocumentation doc = (XmlSchemaDocumentation) item;
                    NodeList markup = doc.getMarkup();
                    Node node = markup.item(0);
                    return node.getTextContent();
                }
            }
        }
        return name;
    }

    /**
     * A complex parameter is always STRUCT; a simple one is mapped by its schema type name.
     */
    public IscFieldType getIscFieldType() {
        if (isComplex) {
            return IscFieldType.STRUCT;
        }
        return IscFieldType.getIscTypeByTypeName(originType);
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setOriginType(String originType) {
        this.originType = originType;
    }

    public void setArray(boolean array) {
        isArray = array;
    }

    public void setNullable(boolean nullable) {
        isNullable = nullable;
    }

    public void setComplex(boolean complex) {
        isComplex = complex;
    }

    public void setChildParams(List<WsdlParameter> childParams) {
        this.childParams = childParams;
    }

    public String getName() {
        return name;
    }

    public String getDesc() {
        return desc;
    }

    public String getOriginType() {
        return originType;
    }

    public boolean isArray() {
        return isArray;
    }

    public boolean isNullable() {
        return isNullable;
    }

    public boolean isComplex() {
        return isComplex;
    }

    public List<WsdlParameter> getChildParams() {
        return childParams;
    }
}
