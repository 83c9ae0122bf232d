/*
 * Package-private holder for a message's header bytes together with its eigner, msgtypnr,
 * messagetyp and msglength, all filled by the constructor.
 */
package emds.epi.impl.adapter.hcm;

public class MessageInfo {

   byte[] bytes;
   String eigner;
   int msgtypnr;
   String messagetyp;
   int msglength;

   MessageInfo ( byte[] head, String eigner, int msgtypnr, String messagetyp, int msglength ) {
      super();
      this.bytes = head;
      this.eigner = eigner;
      this.msgtypnr = msgtypnr;
      this.messagetyp = messagetyp;
      this.msglength = msglength;
   }
}
