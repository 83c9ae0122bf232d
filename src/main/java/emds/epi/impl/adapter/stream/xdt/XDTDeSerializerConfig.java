/*
 * Holds the settings for reading XDT streams: the message type whose content tree drives parsing,
 * the character set, and whether field order and file version are checked. The config always
 * reports that it needs a message type. Its default encoding follows the chosen charset. It hands
 * its message type reference to the scenario's reference collection.
 */
package emds.epi.impl.adapter.stream.xdt;

import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.impl.adapter.stream.MessageTypeSerializerConfig;

import java.util.List;

public class XDTDeSerializerConfig extends MessageSerializationConfig implements MessageTypeSerializerConfig
{
    private static final long serialVersionUID = 1L;
    public static final String DEFAULT_CONTENT_TYPE = "application/xdt";
    
    private Reference<MessageType> msgTypeRef;
    private XDTCharset charset;
    private boolean checkSequence;
    private boolean checkVersion;
    
    
    /**
     * A new config decodes ISO-8859-1 with both checks on, and has no message type reference until
     * setMsgTypeRef is called.
     */
    public XDTDeSerializerConfig()
    {
        charset = XDTCharset.LATIN1;
        checkSequence = true;
        checkVersion = true;
    }
    
    
    @Override
    public boolean needsMessageType()
    {
        return true;
    }

    
    @Override
    public String getDefaultEncoding()
    {
        // Follows the configured charset; for example, LATIN9 yields ISO-8859-15.
        return charset.getCSName();
    }

    
    @Override
    public void getReferenceElements(ProcessScenarioReader scenario, List<Reference<?>> referenceList)
    {
        // An unset message type adds nothing, so the list can be left unchanged.
        if (msgTypeRef != null)
        {
            referenceList.add(msgTypeRef);
        }
    }

    
    @Override
    public String getDefaultContentType()
    {
        return DEFAULT_CONTENT_TYPE;
    }

    
    @Override
    public Reference<MessageType> getMsgTypeRef()
    {
        return msgTypeRef;
    }

    
    @Override
    public void setMsgTypeRef(Reference<MessageType> msgTypeRef)
    {
        this.msgTypeRef = msgTypeRef;
    }


    
    public XDTCharset getCharset()
    {
        return charset;
    }


    
    public void setCharset(XDTCharset charset)
    {
        this.charset = charset;
    }


    
    public boolean isCheckSequence()
    {
        return checkSequence;
    }


    
    public void setCheckSequence(boolean checkSequence)
    {
        this.checkSequence = checkSequence;
    }


    
    public boolean isCheckVersion()
    {
        return checkVersion;
    }


    
    public void setCheckVersion(boolean checkVersion)
    {
        this.checkVersion = checkVersion;
    }
}
