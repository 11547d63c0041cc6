/*
 * JNDI object factory that turns a Reference into an unconnected Session. It scans every address
 * entry, keeps the host, port, authenticate and password values and ignores entries of any other
 * type. PLAIN credentials are attached only when both authenticate and password were found;
 * otherwise the session has none, and one can later be set once through setMechanism.
 */
package edu.garvodor.osg.managesieve;

import java.net.InetSocketAddress;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

/**
 * Creates new sessions from a JNDI reference.
 */
public class SessionFactory implements ObjectFactory {

    /**
     * {@inheritDoc}
     * @throws Exception if an error occurs while creating the object
     */
    public Object getObjectInstance(final Object obj,
                                    final Name name,
                                    final Context nameCtx,
                                    final Hashtable environment)
        throws Exception {

        String host = null;
        // Used when the reference has no port entry.
        int port = 2000;
        PlainSaslMechanism mechanism = null;

        String authenticate = null;
        String password = null;

        final Reference ref = (Reference)obj;
        Enumeration addrs = ref.getAll();
        while (addrs.hasMoreElements()) {
            final RefAddr addr = (RefAddr)addrs.nextElement();
            final String type = addr.getType();
            final Object value = addr.getContent();

            if ("host".equals(type)) {
                host = (String)value;
            } else if ("port".equals(type)) {
                // The content must be a decimal string, or NumberFormatException is thrown; a
                // later entry of the same type overwrites an earlier one.
                port = Integer.parseInt((String)value);
            } else if ("authenticate".equals(type)) {
                authenticate = (String)value;
            } else if ("password".equals(type)) {
                password = (String)value;
            }
        }

        if (authenticate != null && password != null) {
            // With a null authorization identity, Session.authenticate sends an empty first field,
            // as in "\0user\0secret".
            mechanism = new PlainSaslMechanism(null, authenticate, password);
        }

        // A null host or a port outside 0 to 65535 makes this constructor throw
        // IllegalArgumentException; the host name is also resolved here.
        final InetSocketAddress socketAddress
            = new InetSocketAddress(host, port);

        return mechanism==null
            ? new Session(socketAddress)
            : new Session(socketAddress, mechanism);

    }

}
