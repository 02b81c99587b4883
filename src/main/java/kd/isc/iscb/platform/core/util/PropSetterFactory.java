/*
 * Chooses the Setter implementation for an entity property by checking its runtime type against a
 * fixed chain of property classes. Each property type gets its matching setter, and anything
 * unmatched falls back to GeneralValuePropSetter, so the method never returns null.
 */
package kd.isc.iscb.platform.core.util;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.RefBillProp;
import kd.isc.iscb.platform.core.util.setter.AttachmentPropSetter;
import kd.isc.iscb.platform.core.util.setter.BasedataPropSetter;
import kd.isc.iscb.platform.core.util.setter.BooleanPropSetter;
import kd.isc.iscb.platform.core.util.setter.ComboPropSetter;
import kd.isc.iscb.platform.core.util.setter.DateTimePropSetter;
import kd.isc.iscb.platform.core.util.setter.DecimalPropSetter;
import kd.isc.iscb.platform.core.util.setter.DynamicLocalePropertySetter;
import kd.isc.iscb.platform.core.util.setter.EntryPropSetter;
import kd.isc.iscb.platform.core.util.setter.FieldPropSetter;
import kd.isc.iscb.platform.core.util.setter.FlexPropSetter;
import kd.isc.iscb.platform.core.util.setter.GeneralValuePropSetter;
import kd.isc.iscb.platform.core.util.setter.IntegerPropSetter;
import kd.isc.iscb.platform.core.util.setter.ItemClassPropSetter;
import kd.isc.iscb.platform.core.util.setter.LongPropSetter;
import kd.isc.iscb.platform.core.util.setter.MulBasedataPropSetter;
import kd.isc.iscb.platform.core.util.setter.MuliLangTextPropSetter;
import kd.isc.iscb.platform.core.util.setter.RefBillPropSetter;
import kd.isc.iscb.platform.core.util.setter.Setter;

public class PropSetterFactory {

    /**
     * The checks run top to bottom and the first match wins. A class placed higher catches its
     * subclasses before any later branch can, so reordering the branches can change which setter a
     * property subclass receives. A null property matches no instanceof test and gets a
     * GeneralValuePropSetter built with null.
     */
    public static Setter createSetter(IDataEntityProperty property){
        if(property instanceof ItemClassProp){
            return new ItemClassPropSetter((ItemClassProp)property);
        }else if(property instanceof FlexProp){
            return new FlexPropSetter((FlexProp)property);
        }else if(property instanceof BasedataProp){
            return new BasedataPropSetter((BasedataProp)property);
        }else if(property instanceof EntryProp){
            return new EntryPropSetter((EntryProp)property);
        }else if(property instanceof AttachmentProp){
            return new AttachmentPropSetter((AttachmentProp)property);
        }else if(property instanceof MulBasedataProp){
            return new MulBasedataPropSetter((MulBasedataProp)property);
        }else if(property instanceof MuliLangTextProp){
            return new MuliLangTextPropSetter((MuliLangTextProp)property);
        }else if(property instanceof DateTimeProp){
            return new DateTimePropSetter((DateTimeProp)property);
        }else if(property instanceof DynamicLocaleProperty){
            // DynamicLocaleProperty is passed on without a cast, as a plain IDataEntityProperty.
            return new DynamicLocalePropertySetter(property);
        }else if(property instanceof BooleanProp){
            // BooleanPropSetter is the only setter built without the property.
            return new BooleanPropSetter();
        }else if(property instanceof ComboProp){
            return new ComboPropSetter((ComboProp)property);
        }else if(property instanceof BigIntProp || property instanceof LongProp){
            // BigIntProp and LongProp share one setter, which is given the property typed as
            // FieldProp.
            return new LongPropSetter((FieldProp)property);
        }else if(property instanceof IntegerProp){
            return new IntegerPropSetter((IntegerProp) property);
        }else if(property instanceof DecimalProp){
            // DecimalProp is also handed over as FieldProp rather than as its own type.
            return new DecimalPropSetter((FieldProp)property);
        }else if(property instanceof FieldProp){
            // This branch takes any FieldProp that none of the specific field types above matched.
            return new FieldPropSetter((FieldProp)property);
        }else if(property instanceof RefBillProp){
            return new RefBillPropSetter((RefBillProp)property);
        }else{
            // The fallback covers every property not matched above.
            return new GeneralValuePropSetter(property);
        }
    }
}
