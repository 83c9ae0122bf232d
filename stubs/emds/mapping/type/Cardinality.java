/*
 * Plain stand-in of the engine: the occurrence of an element definition, from XML schema's
 * minOccurs and maxOccurs ("unbounded" or a number).
 */
package emds.mapping.type;

public class Cardinality
{
  private final int minOccurs;
  private final String maxOccurs;

  public Cardinality(int minOccurs, String maxOccurs)
  {
    this.minOccurs = minOccurs;
    this.maxOccurs = maxOccurs;
  }

  public int getMinOccurs()
  {
    return minOccurs;
  }

  public String getMaxOccurs()
  {
    return maxOccurs;
  }

  public boolean isOptional()
  {
    return minOccurs == 0;
  }

  public boolean isMultiple()
  {
    return "unbounded".equals(maxOccurs) || Integer.parseInt(maxOccurs.trim()) > 1;
  }
}
