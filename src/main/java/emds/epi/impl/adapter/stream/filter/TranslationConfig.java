package emds.epi.impl.adapter.stream.filter;

import emds.epi.decl.modell.StreamStepConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Configuration of the {@link ByteTranslationFilter}
 */
public class TranslationConfig extends StreamStepConfig {
  
  /** Map of replacements of the characters */
  private List<ByteReplacement> mappings;

  /**
   * Create the configuration with the default umlaut replacements
   */
  public TranslationConfig() {
    // Default mappings for the German umlauts and sharp s.
    mappings = new ArrayList<ByteReplacement>();
    put('\u00e4', "ae");
    put('\u00f6', "oe");
    put('\u00fc', "ue");
    put('\u00df', "ss");
    put('\u00c4', "Ae");
    put('\u00d6', "Oe");
    put('\u00dc', "Ue");
  }

  /* (non-Javadoc)
   * @see java.lang.Object#clone()
   */
  @Override
  public TranslationConfig clone() {
    TranslationConfig copy = (TranslationConfig)super.clone();
    // A new list of new entries, so editing the copy's replacements leaves the original untouched.
    copy.mappings = new ArrayList<ByteReplacement>();
    for(ByteReplacement repl : mappings) {
      ByteReplacement newRepl = new ByteReplacement((byte)repl.getByteValue(), repl.repl);
      copy.mappings.add(newRepl);
    }
    return copy;
  }
  
  /**
   * Set a mapping
   * 
   * @param c The character to be replaced
   * @param replacement The replacement text
   */
  public void put(char c, String replacement) {
    byte b = (byte)c;
    mappings.add(new ByteReplacement(b, replacement));
  }
  
  /**
   * Getter for property mappings.
   * 
   * @return Value of property mappings.
   */
  public List<ByteReplacement> getMappings() {
    return mappings;
  }

  /**
   * Setter for property mappings.
   * 
   * @param mappings New value of property mappings.
   */
  public void setMappings(List<ByteReplacement> mappings) {
    this.mappings = mappings;
  }
}
