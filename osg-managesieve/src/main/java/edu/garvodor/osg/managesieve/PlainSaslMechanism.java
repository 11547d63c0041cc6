/*
 * Holds the three PLAIN SASL credentials that Session encodes into its AUTHENTICATE command:
 * authorization identity, authentication identity and password, each stored exactly as given, null
 * included.
 */
package edu.garvodor.osg.managesieve;

public class PlainSaslMechanism {

    private String authorize = null;

    private String authenticate = null;

    private String password = null;

    /**
     * One username serves as both the authorization and the authentication identity.
     */
    public PlainSaslMechanism(final String username, final String password) {
        this(username, username, password);
    }

    public PlainSaslMechanism(final String authorize,
                              final String authenticate,
                              final String password) {
        super();
        this.authorize = authorize;
        this.authenticate = authenticate;
        this.password = password;
    }

    String getAuthorize() {
        return authorize;
    }

    String getAuthenticate() {
        return authenticate;
    }

    String getPassword() {
        return password;
    }

}
