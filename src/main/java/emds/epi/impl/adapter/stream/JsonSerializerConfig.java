/*
 * Holds the settings that JsonSerializer reads: the output encoding, indentation, how generic
 * output is shaped, the optional schema and type references that select a typed writer, and the
 * flags for xsi:type and xsi:nil handling. Only the encoding, strict, ident and writeAll fields
 * start non-false or non-null: UTF-8, true, true and true.
 */
package emds.epi.impl.adapter.stream;

import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.XMLSchema;

import java.util.List;

public class JsonSerializerConfig extends MessageSerializationConfig
{

    private static final long serialVersionUID = 1L;

    private String encoding = "UTF-8";
    private boolean strict = true;
    private boolean ident = true;

    /**
     * Used only when writeArray is false; the serializer checks writeArray first.
     */
    private boolean writeAll = true;
    private boolean writeArray = false;
    /**
     * When both references are set, the serializer uses typeRef and ignores this one.
     */
    private Reference<XMLSchema> schemaRef;
    private Reference<MessageType> typeRef;

    private boolean overwriteMsgType;

    private boolean considerXsi;
    private boolean considerXsiNil;

    /**
     * Adds the schema and type references to the superclass's list and skips either one when it is
     * null.
     */
    @Override
    public void getReferenceElements(ProcessScenarioReader scenario, List<Reference<?>> referenceList) 
    {
        super.getReferenceElements(scenario, referenceList);
        if (schemaRef!=null)
            referenceList.add(schemaRef);
        if (typeRef!=null)
            referenceList.add(typeRef);
    }

    /**
     * Returns the currently configured encoding, the same value as getEncoding, not a fixed
     * default.
     */
    public String getDefaultEncoding() {
        return this.encoding;
    }

    public String getEncoding() {
        return this.encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }
    
    public String getDefaultContentType() {
        return "application/json";
    }

    public boolean isStrict() {
        return strict;
    }
    
    public void setStrict(boolean strict) {
        this.strict = strict;
    }

    public boolean isIdent() {
        return ident;
    }

    public void setIdent(boolean ident) {
        this.ident = ident;
    }

    public boolean isWriteAll() {
        return writeAll;
    }

    /**
     * The parameter name differs from the field, but it sets writeAll directly.
     */
    public void setWriteAll(boolean asObject) {
        this.writeAll = asObject;
    }

    public boolean isWriteArray() {
        return writeArray;
    }

    public void setWriteArray(boolean asArray) {
        this.writeArray = asArray;
    }

    public Reference<XMLSchema> getSchemaReference() {
        return schemaRef;
    }

    public void setSchemaReference(Reference<XMLSchema> schemaRef) {
        this.schemaRef = schemaRef;
    }

    public Reference<MessageType> getTypeRef() {
        return typeRef;
    }

    public void setTypeRef(Reference<MessageType> typeRef) {
        this.typeRef = typeRef;
    }

    public boolean isOverwriteMsgType() {
        return overwriteMsgType;
    }

    public void setOverwriteMsgType(boolean overwriteMsgType) {
        this.overwriteMsgType = overwriteMsgType;
    }

    public boolean isConsiderXsi() {
        return considerXsi;
    }

    public void setConsiderXsi(boolean considerXsi) {
        this.considerXsi = considerXsi;
    }

    public boolean isConsiderXsiNil() {
        return considerXsiNil;
    }

    public void setConsiderXsiNil(boolean considerNil) {
        this.considerXsiNil = considerNil;
    }
}
