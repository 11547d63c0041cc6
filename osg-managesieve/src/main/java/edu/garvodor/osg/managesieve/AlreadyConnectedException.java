/*
 * Checked I/O exception that carries nothing beyond an optional message.
 */
package edu.garvodor.osg.managesieve;

import java.io.IOException;

public class AlreadyConnectedException extends IOException {
    public AlreadyConnectedException() { super(); }
    public AlreadyConnectedException(String message) { super(message); }
}
