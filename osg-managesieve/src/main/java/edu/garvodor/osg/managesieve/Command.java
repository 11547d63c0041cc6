package edu.garvodor.osg.managesieve;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * A utility class for creating ManageSieve commands.
 */
class Command {

    /**
     * The command.
     */
    private final String command;

    /**
     * The command parameters.
     */
    private final List params;

    /**
     * Creates a new <tt>Command</tt> with the specified command.
     *
     * @param command the command
     * @throws IllegalArgumentException if <tt>command</tt> is <tt>null</tt>
     */
    public Command(final String command) {
        // A null parameter list becomes an empty one in the other constructor.
        this(command, null);
    }

    /**
     * Creates a new <tt>Command</tt> with the specified command and
     * parameters.
     *
     * @param command the command
     * @param params a <tt>List</tt> of command objects, <tt>null</tt> for no
     *               parameters
     * @throws IllegalArgumentException if <tt>command</tt> is <tt>null</tt>
     */
    public Command(final String command, final List params) {
        super();
        if (command == null) {
            throw new IllegalArgumentException("command may not be null.");
        }
        this.command = command;
        // A given list is kept as it is, not copied, so addParam also adds to the caller's list.
        this.params = params != null ? params : new ArrayList();
    }

    /**
     * Returns the command.
     *
     * @return the command
     */
    public String getCommand() {
        return command;
    }

    /**
     * Returns a read-only version of the command parameters.
     *
     * @return a read-only version of the command parameters
     */
    public List getParams() {
        // A read-only view over the live list, so later addParam calls show through it.
        return Collections.unmodifiableList(params);
    }

    /**
     * Adds a new parameter.
     *
     * @param param the new parameter
     */
    public void addParam(final Object param) {
        params.add(param);
    }

    /**
     * Returns a string representation of this object.
     *
     * @return a string representation of this object.
     */
    public String toString() {
        final StringBuffer sb = new StringBuffer();
        // toUpperCase without a locale follows the default locale.
        sb.append(command.toUpperCase());
        if (params != null && params.size() > 0) {
            for (final Iterator iter = params.iterator(); iter.hasNext();) {
                sb.append(" ");
                final Object item = iter.next();
                if (item instanceof String) {
                    final String text = (String)item;
                    // A quoted string cannot hold CR, LF, '"' or '\', nor be 1024 or more
                    // characters long. Such text goes as a literal instead.
                    if ((text.indexOf('\n') != -1)
                        || (text.indexOf('\r') != -1)
                        || (text.indexOf('"') != -1)
                        || (text.indexOf('\\') != -1)
                        || (text.length() >= 1024)) {
                        // use a literal
                        sb.append("{")
                          .append(text.getBytes(StandardCharsets.UTF_8).length)
                          .append("+}\r\n");
                        // The count is in UTF-8 bytes, not characters, so "é" gives "{2+}". The
                        // '+' lets the text follow without waiting for the server.
                        sb.append(text);
                    } else {
                        sb.append("\"");
                        sb.append(text);
                        sb.append("\"");
                    }
                } else if (item instanceof Number) {
                    final Number num = (Number)item;
                    sb.append(num.toString());
                }
            }
        }
        // Every command ends with CRLF, also right after a literal.
        sb.append("\r\n");
        return sb.toString();
    }

}
