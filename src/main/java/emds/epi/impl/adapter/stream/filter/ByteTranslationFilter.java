/*
 * Stream step usable in both directions that maps single bytes to byte sequences. configure reads
 * the byte-to-text mappings, then unescapes each text and encodes it as Latin-1 into a 256-entry
 * table indexed by unsigned byte value. The same table is then handed to a translating input
 * stream or output stream. The lifecycle hooks are empty. main configures an instance by hand and
 * pushes one sample text through both directions.
 */
package emds.epi.impl.adapter.stream.filter;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.modell.StreamStepConfig;
import emds.epi.decl.server.communicationengine.InboundStreamStep;
import emds.epi.decl.server.communicationengine.OutboundStreamStep;
import emds.epi.decl.server.message.Message;
import emds.util.StreamHelper;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Map;

/**
 * Translate the bytes of byte streams
 * 
 *
 */
public class ByteTranslationFilter implements OutboundStreamStep, InboundStreamStep
{
    /**
     * Latin-1 maps each character from U+0000 to U+00FF to exactly one byte, so replacement text
     * becomes one byte per character.
     */
    private static Charset charset = Charset.forName("ISO-8859-1");
    /**
     * A null entry marks a byte with no replacement; a later mapping for the same byte overwrites
     * an earlier one.
     */
    private byte[][] replacements = new byte[256][];

    public ByteTranslationFilter()
    {
    }

    public void configure(StreamStepConfig configuration, ScenarioElement owner) throws EpiBaseException
    {
        // The configuration must be a TranslationConfig; any other type fails with
        // ClassCastException.
        TranslationConfig config = (TranslationConfig)configuration;
        for (ByteReplacement replacement : config.getMappings())
        {
            put(replacement.getByteValue(), replacement.repl);
        }
    }
    
    /**
     * Unescapes backslash sequences before encoding. \n, \r and \t become control characters, and
     * any other escaped character is kept without its backslash. For example, "a\nb" becomes 'a',
     * newline, 'b', "\\" becomes one backslash, and a trailing lone backslash is dropped.
     */
    private void put(int index, String replacement)
    {
        StringBuilder charBuffer = new StringBuilder();
        int slen = replacement.length();
        boolean isSlash = false;
        for (int idx=0; idx<slen; idx++)
        {
            char c = replacement.charAt(idx);
            // The isSlash test makes a backslash that follows another backslash a literal
            // character instead of a new escape.
            if ((c == '\\') && !isSlash)
            {
                isSlash = true;
                continue;
            }
            if (isSlash)
            {
                switch (c)
                {
                case 'n':
                    c = '\n';
                    break;
                case 'r':
                    c = '\r';
                    break;
                case 't':
                    c = '\t';
                    break;
                }
            }
            isSlash = false;
            charBuffer.append(c);
        }
        String chars = charBuffer.toString();
        
        // Characters outside Latin-1 are replaced by the charset's default replacement byte rather
        // than rejected.
        ByteBuffer byteBuffer = charset.encode(chars);
        
        // raw bytes of the replacement, a replacement by the same single byte is dropped
        byte[] bytes = byteBuffer.array();
        
        if (bytes.length == 1)
        {
            int b1 = bytes[0] & 0xff;
            // For example, mapping '!' (33) to "!" encodes to the single byte 33, so the entry is
            // cleared instead of stored.
            if (index == b1)
            {
                this.replacements[index] = null;
                return;
            }
        }
        this.replacements[index] = bytes;
    }

    public OutputStream getOutputStream(OutputStream out)
    {
        // Output and input wrappers both receive the same table, so one configuration translates
        // in both directions.
        return new TranslatingOutputStream(out, replacements);
    }

    public InputStream getInputStream(InputStream in)
    {
        return new TranslatingInputStream(in, replacements);
    }


    public String getDefaultFileEnding()
    {
        return "";
    }

    public void onPreProcessing(Message message, Map<String,Object> control)
    {
    }

    public void onPostProcessing() throws EpiBaseException
    {
    }

    public void onPreProcessing(Map<String,Object> control)
    {
    }

    public void onPostProcessing(Message message)
    {
    }

    public void onError(Exception e)
    {
    }

    /**
     * Demonstration: the sample text goes first through the translating input stream, then through
     * the translating output stream via a Latin-1 writer, and both results are printed to standard
     * output.
     */
    public static final void main(String[] args)
    {
        TranslationConfig config = new TranslationConfig();
        config.setName("tranlation.config");
        config.setDescription("translate certain bytes to byte sequences");
        config.put('!', ".");
        config.put('ø', "ö"); 
        config.put('ü', "ü"); 
        config.put('n', "");
        // This string holds real newline and carriage-return characters, not backslash escapes, so
        // put's unescaping leaves them as they are.
        config.put('\n', "\r\ndone");
        
        ByteTranslationFilter filter = new ByteTranslationFilter();
        try
        {
            filter.configure(config, null);
            
            Charset charset = Charset.forName("ISO-8859-1");
            String text = "Öhä, über Søren!\n";
            ByteBuffer buffer = charset.encode(text);
            byte[] bytes = buffer.array();
            ByteArrayInputStream in = new ByteArrayInputStream(bytes);
            InputStream in2 = filter.getInputStream(in);
            OutputStream out = System.out;
            
            StreamHelper.copyToStream(in2, out);
            
            // Flushing here makes the input-side result appear before the output-side result.
            out.flush();
            OutputStream out2 = filter.getOutputStream(out);
            OutputStreamWriter writer = new OutputStreamWriter(out2, charset);
            writer.write(text);
            // The writer is flushed but not closed, which leaves System.out open.
            writer.flush();
            
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

}
