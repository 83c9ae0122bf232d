/*
 * Writes an XDT reader config to a byte stream and reads it back. The fields go in a fixed order:
 * a version byte, the message type reference, the charset, the sequence flag and the version flag.
 * Both methods cast the given config to XDTDeSerializerConfig.
 */
package emds.epi.impl.adapter.stream.xdt;

import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.modell.MessageType;
import emds.epi.decl.server.message.MessageParseConfigHandler;
import emds.util.StreamHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class XDTDeSerializerConfigSerialization implements MessageParseConfigHandler
{
    final static int VERSION = 0;
    
    
    @Override
    public void writeToExternal(MessageSerializationConfig original, OutputStream out) throws IOException
    {
        XDTDeSerializerConfig config = (XDTDeSerializerConfig)original;
        
        // readFromExternal reads the fields back in exactly this order, so any change here must be
        // mirrored there.
        out.write(VERSION);
        StreamHelper.writeReference(out, config.getMsgTypeRef());
        StreamHelper.writeEnum(out, config.getCharset());
        StreamHelper.writeBoolean(out, config.isCheckSequence());
        StreamHelper.writeBoolean(out, config.isCheckVersion());
    }

    
    @Override
    public void readFromExternal(MessageSerializationConfig original, InputStream in) throws IOException
    {
        XDTDeSerializerConfig config = (XDTDeSerializerConfig)original;
        
        // Consumes the leading version byte so that the following reads line up with the order
        // used by writeToExternal.
        in.read();
        config.setMsgTypeRef(StreamHelper.readReference(in, MessageType.class));
        config.setCharset((XDTCharset)StreamHelper.readEnum(in, XDTCharset.class));
        config.setCheckSequence(StreamHelper.readBoolean(in));
        config.setCheckVersion(StreamHelper.readBoolean(in));
    }

}
