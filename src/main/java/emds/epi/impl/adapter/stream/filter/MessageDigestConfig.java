package emds.epi.impl.adapter.stream.filter;

import emds.epi.decl.modell.StreamStepConfig;

/**
 * Configuration of the {@link MessageDigestStreamFilter}
 */
public class MessageDigestConfig extends StreamStepConfig {
  
  /** The name of the algorithm to be used */
  private String algorithm = "MD5";
  /** True to hash returned as hex string, otherwise as BASE64 encoded bytes */
  private boolean asHex = true;

  /**
   * Defaults are MD5 with hex output, which MessageDigestEditor also preselects.
   */
  public MessageDigestConfig() {
  }

  /* (non-Javadoc)
   * @see java.lang.Object#clone()
   */
  @Override
  public MessageDigestConfig clone() {
    // Fields are set again after the shallow copy; both are immutable values, so nothing mutable
    // is shared.
    MessageDigestConfig copy = (MessageDigestConfig)super.clone();
    copy.setAlgorithm(algorithm);
    copy.setAsHex(asHex);
    return copy;
  }

  /**
   * Getter for property algorithm.
   * @return Value of property algorithm.
   */
  public String getAlgorithm() {
    return algorithm;
  }

  /**
   * Setter for property algorithm.
   * @param algorithm New value of property algorithm.
   */
  public void setAlgorithm(String algorithm) {
    this.algorithm = algorithm;
  }

  /**
   * Getter for property asHex.
   * @return Value of property asHex.
   */
  public boolean isAsHex() {
    return asHex;
  }

  /**
   * Setter for property asHex.
   * @param asHex New value of property asHex.
   */
  public void setAsHex(boolean asHex) {
    this.asHex = asHex;
  }
}
