/*
 * Plain stand-in of the engine: the default format of a message type (the root's app-info
 * "defaultFormat" holds its name).
 */
package emds.epi.decl.modell;

public enum MessageFormat
{
  INTERNAL, XDT
}
