/*
 * Inbound stream step that wraps the incoming stream in an inner FilterInputStream and hands every
 * byte through unchanged, so downstream readers see the original data. The configuration and
 * lifecycle callbacks do nothing.
 */
package emds.epi.impl.adapter.stream;

import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.modell.StreamStepConfig;
import emds.epi.decl.server.communicationengine.InboundStreamStep;
import emds.epi.decl.server.message.Message;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public class StreamLogger implements InboundStreamStep {	

	private class MyStreamLogger extends FilterInputStream {
		protected MyStreamLogger(InputStream inputstream) {
			super(inputstream);
		}
		public int read() throws IOException {
			return super.read();
		}
		public int read(byte[] buffer, int off, int len) throws IOException {
			// nLen is -1 at end of stream, so the loop body is skipped and -1 is returned as the
			// underlying stream gave it.
			int nLen = super.read(buffer, off, len);
			for (int i=off; i<off+nLen; i++) {
			}
			return nLen;		
		}
		public int read(byte[] buffer) throws IOException {
			// FilterInputStream.read(byte[]) delegates to the three-argument read, so this call
			// also passes through the override above.
			int nLen = super.read(buffer);
			for (int i=0; i<nLen; i++) {
			}
			return nLen;		
		}
	}
	
	public StreamLogger() {
	}
	
	
	@Override
	public InputStream getInputStream(InputStream is) {
		return new MyStreamLogger(is);
	}

	public void configure(StreamStepConfig config, ScenarioElement owner) {
	}
	
	@Override
	public void onPreProcessing(Map<String, Object> control) {
		
	}	

	@Override
	public void onPostProcessing(Message inMessage) {
	}

	@Override
	public void onError(Exception e) {
	}
}
