package emds.epi.impl.adapter.stream.filter;

import emds.epi.decl.modell.StreamStepConfig;

/**
 * Configuration of the {@link JavaFilter}
 */
public class JavaFilterConfig extends StreamStepConfig {

  /** The full name of the user's stream class in the scenario */
  private String className;
  /** The name of the step descriptor, which tells whether the step is inbound or outbound */
  private String stepDescriptorName;

  /**
   * Getter for property className.
   * @return Value of property className.
   */
  public String getClassName() {
    return className;
  }

  /**
   * Setter for property className.
   * @param className New value of property className.
   */
  public void setClassName(String className) {
    this.className = className;
  }

  /**
   * Getter for property stepDescriptorName.
   * @return Value of property stepDescriptorName.
   */
  public String getStepDescriptorName() {
    return stepDescriptorName;
  }

  /**
   * Setter for property stepDescriptorName.
   * @param stepDescriptorName New value of property stepDescriptorName.
   */
  public void setStepDescriptorName(String stepDescriptorName) {
    this.stepDescriptorName = stepDescriptorName;
  }
}
