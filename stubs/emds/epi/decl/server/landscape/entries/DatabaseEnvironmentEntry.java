/*
 * Plain stand-in of the engine: a landscape entry that is a database (see LandscapeDirectoryImpl);
 * only its type is used as a token.
 */
package emds.epi.decl.server.landscape.entries;

public class DatabaseEnvironmentEntry
{
}
