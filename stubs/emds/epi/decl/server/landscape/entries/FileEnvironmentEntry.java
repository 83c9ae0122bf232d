/*
 * Plain stand-in of the engine: a landscape entry that is a folder (see LandscapeDirectoryImpl);
 * only its type is used as a token.
 */
package emds.epi.decl.server.landscape.entries;

public class FileEnvironmentEntry
{
}
