/*
 * Passes only message types whose "defaultFormat" property equals the name of MessageFormat.XDT.
 * XDTSerializerEditor uses this filter to restrict the choices in its message type box.
 */
package emds.epi.impl.adapter.stream.xdt;

import emds.epi.decl.modell.MessageFormat;
import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.ScenarioElementInfo;
import emds.epi.decl.modell.ScenarioFilter;

public class XdtFilter implements ScenarioFilter<MessageType> {

  public static final String xdtNamespacePrefix = "http://xdt.vendor.example/";

    /**
     * Checks if the given ScenarioElementInfo represents a message type whose
     * default format is XDT.
     */
    public static boolean isXdtType(ScenarioElementInfo<MessageType> typeInfo) {
        String defaultFormat =  typeInfo.getProperty("defaultFormat");
        String xdtFormatName = MessageFormat.XDT.name();
        // Calling equals on the constant name means a null property simply yields false.
        return xdtFormatName.equals(defaultFormat);
    }


    @Override
    public boolean accept(ProcessScenarioReader scenario, ScenarioElementInfo<MessageType> messageTypeInfo) {
        return isXdtType(messageTypeInfo);
    }

}
