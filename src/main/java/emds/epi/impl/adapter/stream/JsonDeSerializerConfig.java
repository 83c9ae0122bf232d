/*
 * Holds the settings JsonDeSerializer reads for every message: charset, target namespace,
 * strictness, array and null mapping, legacy mode, xsi typing and an optional schema reference.
 * JsonDeSerializerConfigSerialization writes and reads these fields in a fixed order.
 */
package emds.epi.impl.adapter.stream;

import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.XMLSchema;

import java.util.List;

/**
 * (De)serializer configuration for JSON messages
 */
public class JsonDeSerializerConfig extends MessageSerializationConfig
{
	private static final long serialVersionUID = 1L;

	public static final String GENERIC_JSON_NAMESPACE = "urn:emds:json";
	/**
	 * Together with a schema reference, this namespace selects the FHIR reading path in
	 * JsonDeSerializer.
	 */
	public static final String FHIR_NAMESPACE = "http://hl7.org/fhir";
	
	private String encoding = "UTF-8";
	private String namespace = GENERIC_JSON_NAMESPACE;
	private boolean strict = true;                // wether to read the input in strict mode (i.e. not-lenient)
	/**
	 * When true, each JSON array becomes its own element holding the items; when false, items are
	 * named after the array's key.
	 */
	private boolean arrayAsContainer = false;
	private boolean recursiveNames = true;        // wether to recursivey generate array name prefixes for elements
	private boolean createNullValues = true;      // wether to create an xsi:nil attribute for null values
	/**
	 * Any non-null value turns legacy mode off; only null turns it on, which wraps keyless objects
	 * in an "object" element.
	 */
	private String behaviour = "V4.6.0";
	private Reference<XMLSchema> schemaRef;        // if set the message will be de-serialized according to the schema 
	private boolean writeXsi;                     // wether to add xsi:type attribute on elements
	
	@Override
	public void getReferenceElements(ProcessScenarioReader scenario, List<Reference< ? >> referenceList)
	{
		super.getReferenceElements(scenario, referenceList);
		
		// The schema is added only when set, after the references collected by the superclass.
		if (this.schemaRef != null)
		{
			referenceList.add(this.schemaRef);
		}
	}
	
	/**
	 * Returns the current encoding field, the same value as getEncoding, not a fixed default.
	 */
	public String getDefaultEncoding()
	{
		return encoding;
	}
	
	public String getEncoding()
    {
    	return encoding;
    }

	public void setEncoding(String charset)
    {
    	this.encoding = charset;
    }

	/**
	 * Used by JsonDeSerializer when the caller's properties carry no Content-Type.
	 */
	public String getDefaultContentType()
	{
		return "application/json";
	}

	public boolean isStrict()
	{
		return strict;
	}

	public void setStrict(boolean isStrict)
	{
		this.strict = isStrict;
	}

	public String getNamespace()
	{
		return namespace;
	}

	public void setNamespace(String namespace)
	{
		this.namespace = namespace;
	}

	public boolean isArrayAsContainer()
	{
		return arrayAsContainer;
	}

	public void setArrayAsContainer(boolean qualifyArrayElements)
	{
		this.arrayAsContainer = qualifyArrayElements;
	}

	public boolean isRecursiveNames()
	{
		return recursiveNames;
	}

	public void setRecursiveNames(boolean createRecursiveNames)
	{
		this.recursiveNames = createRecursiveNames;
	}

	public boolean isCreateNullValues()
	{
		return createNullValues;
	}

	public void setCreateNullValues(boolean createNullValues)
	{
		this.createNullValues = createNullValues;
	}

	public Reference<XMLSchema> getSchemaRef()
	{
		return schemaRef;
	}

	public void setSchemaRef(Reference<XMLSchema> schemaRef)
	{
		this.schemaRef = schemaRef;
	}

	public boolean isLegacyBehaviour()
	{
		return (behaviour == null);
	}

	public String getBehaviour()
	{
		return behaviour;
	}

	public void setBehaviour(String behaviour)
	{
		this.behaviour = behaviour;
	}

	public boolean isWriteXsi()
	{
		return writeXsi;
	}

	public void setWriteXsi(boolean writeXsi)
	{
		this.writeXsi = writeXsi;
	}
}
