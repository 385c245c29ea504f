/*
 * Stand-in for the maker's SCTP library: what the user of an association is told.
 */
package pe.pi.sctp4j.sctp;

public interface AssociationListener {

    public void onAssociated(Association a);

    public void onDisAssociated(Association a);

    public void onDCEPStream(SCTPStream s, String label, int type) throws Exception;

    public void onRawStream(SCTPStream s);
}
