package pe.pi.client.small;

import pe.pi.sctp4j.sctp.Association;
import pe.pi.sctp4j.sctp.AssociationListener;

/**
 * An association listener that is also handed the connection the association runs on.
 */
public interface ICEAssociationListener extends AssociationListener {

    public void onAssociated(Association a, SliceConnectJSON ice);
}
