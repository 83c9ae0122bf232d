/*
 * Plain stand-in of the engine: the factory of messages that is handed to a message builder; only
 * passed through.
 */
package emds.epi.decl.server.message;

public interface BaseMessageFactory
{
}
