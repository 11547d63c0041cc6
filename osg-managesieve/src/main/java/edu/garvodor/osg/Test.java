/*
 * Demo that takes a username and a password as its two arguments, builds a PLAIN session for port
 * 2000, then authenticates, lists scripts, fetches and stores a script named test, and logs out,
 * printing each server reply.
 */
package edu.garvodor.osg;

import edu.garvodor.osg.managesieve.PlainSaslMechanism;
import edu.garvodor.osg.managesieve.Session;

import java.net.InetSocketAddress;

public class Test {

    public static void main(final String[] args) throws Exception {
        // Prints the sample script with a backslash put before each double quote.
        System.out.println("#bogus \"script\" burp"
                           .replaceAll("\"","\\\\\""));
        PlainSaslMechanism psm
            = new PlainSaslMechanism(args[0], args[1]);
        Session session
            = new Session(new InetSocketAddress("mail.example", 2000),
                          psm);
        System.out.println(session.authenticate());
        System.out.println(session.listScripts());
        System.out.println(session.getScript("test"));
        System.out.println(session.putScript("test",
                                             "#bogus \"script\" burp"));
        System.out.println(session.logout());
    }

}
