/*
 * Inbound step that hashes the data as it is read. `getInputStream` wraps the input so every byte
 * passing through updates a fresh digest. `onPostProcessing` then stores the encoded hash as a
 * message property keyed by the algorithm name. `getInputStream` must run before
 * `onPostProcessing`, because the digest is created there.
 */
package emds.epi.impl.adapter.stream.filter;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.modell.StreamStepConfig;
import emds.epi.decl.server.communicationengine.InboundStreamStep;
import emds.epi.decl.server.message.Message;
import emds.util.MessageCheckSum;

import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

/**
 * Stream filter computing a digest of the read data.
 * <p>
 * After processing, the encoded digest is stored as message property named after the algorithm.
 */
public class MessageDigestStreamFilter implements InboundStreamStep {
  
  private MessageDigestConfig config;
  /**
   * Set in `getInputStream` and read in `onPostProcessing`, linking the two calls.
   */
  private MessageDigest digest;

  /* (non-Javadoc)
   * @see emds.epi.decl.server.communicationengine.InboundStreamStep#configure(emds.epi.decl.modell.StreamStepConfig, emds.epi.decl.modell.ScenarioElement)
   */
  public void configure(StreamStepConfig config, ScenarioElement owner) {
    this.config = (MessageDigestConfig)config;
  }

  @Override
  public InputStream getInputStream(InputStream in) throws EpiBaseException {
    try {
      // A new instance per stream, so each message is hashed from scratch. An unknown name becomes
      // a `ConfigurationException`.
      digest = MessageDigest.getInstance(config.getAlgorithm());
    } catch (NoSuchAlgorithmException e) {
      throw new ConfigurationException("Unknown algorithm", e);
    }
    return new DigestInputStream(in, digest);
  }
  
  /* (non-Javadoc)
   * @see emds.epi.decl.server.communicationengine.InboundStreamStep#onPreProcessing(java.util.Map)
   */
  @Override
  public void onPreProcessing(Map<String, Object> control) {
  }

  /* (non-Javadoc)
   * @see emds.epi.decl.server.communicationengine.InboundStreamStep#onPostProcessing(emds.epi.decl.server.message.Message)
   */
  @Override
  public void onPostProcessing(Message message) throws EpiBaseException {
    // `digest()` finishes and resets the hash, which covers only the bytes actually read through
    // the wrapper. The key is the algorithm name, such as "MD5", and `asHex` chooses the encoding.
    message.getProperties().put(config.getAlgorithm(), MessageCheckSum.encode(digest.digest(), config.isAsHex()));
  }
  
  /* (non-Javadoc)
   * @see emds.epi.decl.server.communicationengine.InboundStreamStep#onError(java.lang.Exception)
   */
  @Override
  public void onError(Exception ex) {
  }
}
