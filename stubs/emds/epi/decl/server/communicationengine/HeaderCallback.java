/*
 * Plain stand-in of the engine: a callback for headers during serialization; only passed through.
 */
package emds.epi.decl.server.communicationengine;

public interface HeaderCallback
{
}
