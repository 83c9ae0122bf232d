/*
 * Plain stand-in of the engine: a login credential, an entry of the scenario's landscape settings
 * (see LandscapeDirectoryImpl); only its type is used as a token.
 */
package emds.epi.decl.modell.security;

public class Credential
{
}
