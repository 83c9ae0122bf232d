/*
 * Adapts SplittedInputStream to the StreamSplitter interface. configure stores the config, start
 * converts the three marks to bytes and wraps the input, and each next call opens the following
 * record. Calls must come in that order, because next reads the stream that start creates.
 */
package emds.epi.impl.adapter.stream;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.StreamSplitterConfig;
import emds.epi.decl.server.communicationengine.StreamSplitter;
import emds.util.SourcePos;

import java.io.IOException;
import java.io.InputStream;

/**
 * TextSplitter is a StreamSplitter for text data (using byte or multibyte string delimiters)
 */
public class TextSplitter implements StreamSplitter
{
  private TextSplitterConfig config;
  private SplittedInputStream input;
  
  public void configure(String processScenarioID, StreamSplitterConfig splitterConfig) 
      throws EpiBaseException {
    
    config = (TextSplitterConfig) splitterConfig;
  }
  
  private byte[] convert(String str) throws EpiBaseException {
    
    // Wrapping the value in quotes lets SourcePos parse it as a string literal, so the bytes come
    // from the parsed result rather than the raw text; getBytes uses the platform default charset.
    String text = '"' + str + '"';
    SourcePos pos = new SourcePos(text, 1);
    String result = pos.readString('"', "invalid string literal");
    return result.getBytes();
  }

  public void start(InputStream input) throws EpiBaseException {
    
    byte[] msgStart = convert(config.getMsgStart());
    byte[] msgEnd = convert(config.getMsgEnd());
    byte[] separator = convert(config.getMsgSeparator());
    int bufLen = config.getBufferLength();
    
    this.input = new SplittedInputStream(input, bufLen, msgEnd, separator, msgStart);
  }

  public InputStream next() throws IOException {
    
    // Returns the same stream object for every record, and null once no further record opens.
    if (input.openNextRecord())
      return input;
    else 
      return null;
  }
}
