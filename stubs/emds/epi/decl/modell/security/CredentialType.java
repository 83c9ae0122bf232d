/*
 * Plain stand-in of the engine: the kind of a credential.
 */
package emds.epi.decl.modell.security;

public enum CredentialType
{
  TECHNICAL_LOGIN
}
