/*
 * Tokenizer for ManageSieve server replies. Token.parse peeks at one character and picks the
 * subclass by it, and each subclass constructor then consumes its own characters from the same
 * reader. OkNoByeToken reads a status word, an optional parenthesized response code, an optional
 * message and the line ending. The string subclasses decode quoted strings and length-prefixed
 * literals and share a value through StringToken. Peeking relies on a PushbackReader, so callers
 * should pass one to keep pushed-back characters across calls.
 */
package edu.garvodor.osg.managesieve;

import java.io.IOException;
import java.io.PushbackReader;
import java.io.Reader;
import java.net.ProtocolException;
import java.nio.charset.StandardCharsets;

/**
 * A base class for tokens.
 */
public class Token {

    /**
     * @throws ProtocolException if an unexpected token is encountered
     */
    public static Token parse(final Reader in)
        throws IOException {

        // An existing PushbackReader is reused; a new wrapper would drop any character pushed back
        // into it once this call returns.
        final PushbackReader pr = in instanceof PushbackReader
            ? (PushbackReader)in : new PushbackReader(in);

        final int i = pr.read();
        pr.unread(i);
        final char c = Character.toUpperCase((char)i);

        // B, N and O start BYE, NO and OK; a quote starts a quoted string, a brace a literal, and
        // a parenthesis a response code.
        switch (c) {
            case 'A':
                return new ActiveToken(pr);
            case 'B':
            case 'N':
            case 'O':
                return new OkNoByeToken(pr);
            case '(':
                return new ResponseCodeToken(pr);
            case '"':
                return new QuotedStringToken(pr);
            case '{':
                return new LiteralStringToken(pr);
            default:
                throw new ProtocolException(
                    new StringBuffer()
                    .append("Expected something other than: '").append(c)
                    .append("' (").append(i).append(")").toString());
        }

    }

    /**
     * A token made of all of the characters up to the next line break.
     */
    public static class ActiveToken extends StringToken {

        /**
         * Takes the already-peeked first character unconditionally, then every following one up to
         * a CR, an LF or the end of the stream.
         */
        public ActiveToken(final Reader in)
            throws IOException {
            final PushbackReader pr = in instanceof PushbackReader
                ? (PushbackReader)in : new PushbackReader(in);
            StringBuffer sb = new StringBuffer();
            int i = pr.read();
            do {
                sb.append((char)i);
                i = pr.read();
            } while (i != -1 && i != '\r' && i != '\n');
            // The terminator is pushed back so that Response's whitespace skipping consumes it
            // before the next token.
            pr.unread(i);
            value = sb.toString();
        }

        public String toString() {
            return value;
        }
    }

    public static class ResponseCodeToken extends Token {
        private String code;

        private String data;

        public String getCode() {
            return code;
        }

        public String getData() {
            return data;
        }

        public ResponseCodeToken(final Reader in)
            throws IOException {
            // Skips the opening parenthesis that Token.parse only peeked at.
            in.skip(1);

            /* code */
            StringBuffer sb = new StringBuffer();
            int i;
            char c;
            // Code characters accumulate until a space or a closing parenthesis; if the stream
            // ends first, code stays null.
            while ((i = in.read()) != -1) {
                c = (char)i;
                if (c != ' ' && c != ')') {
                    sb.append(c);
                } else {
                    this.code = sb.toString();
                    sb.setLength(0);
                    // A closing parenthesis right after the code means there is no data, and data
                    // stays null.
                    if (c == ')') {
                        return; // no data
                    }

                    /* data */
                    this.data = ((StringToken)Token.parse(in)).getValue();

                    /* close paren */
                    in.skip(1);
                    // The data must parse as a quoted or literal string, otherwise the cast fails
                    // with ClassCastException; skip(1) then consumes the closing parenthesis.
                    return;
                }
            }
        }

        public String toString() {
            final StringBuffer sb = new StringBuffer();
            sb.append(code);
            if (data != null) {
                sb.append(" \"").append(data).append('"');
            }
            return sb.toString();
        }
    }

    public static class OkNoByeToken extends Token {
        private String token;
        private ResponseCodeToken responseCode;
        private String message;

        /**
         * Characters are collected and upper-cased until they spell OK, NO or BYE, so "Ok" gives
         * the token OK; if none matches before the stream ends, token stays null.
         */
        public OkNoByeToken(final Reader in) throws IOException {
            /* read until "OK", "NO" or "BYE" is recognized */
            StringBuffer sb = new StringBuffer(3); // size 3 for "OK", "NO",
                                                   // or "BYE"
            int i;
            String candidate;
            while ((i = in.read()) != -1) {
                sb.append((char)i);
                candidate = sb.toString().toUpperCase();
                if ("OK".equals(candidate)
                    || "NO".equals(candidate)
                    || "BYE".equals(candidate)) {
                    token = candidate;
                    break;
                }
            }

            // A second pushback layer over the reader lets the code peek at the character after a
            // space without disturbing the caller's buffer.
            final PushbackReader pr = new PushbackReader(in);
            i = pr.read();
            char c = (char)i;

            // After the status word there is either a space, which introduces a code and/or a
            // message, or the line ending.
            if (c == ' ') {
                i = pr.read();
                c = (char)i;
                pr.unread(i);

                if (c == '(') { /* optional response code */
                    responseCode = (ResponseCodeToken)Token.parse(pr);
                }

                // After a response code the next character is the space before a message or the
                // CR; with no code it is already the message's first character.
                i = pr.read();
                // Ending the stream here leaves the reply incomplete.
                if (i == -1) {
                    throw new ProtocolException("Unexpected end of stream.");
                }
                c = (char)i;
                if (c == ' ') {
                    i = pr.read();
                    c = (char)i;
                }

                // The quote or brace is pushed back because the string token constructors skip it
                // themselves.
                if (c == '"' || c == '{') {
                    pr.unread(i);
                    final StringToken strToken
                        = (StringToken)Token.parse(pr);
                    message = strToken.getValue();
                }
                // If c is CR only its LF remains; after a message both CR and LF remain. For
                // example, with "OK (WARNINGS)\r\n" c is CR and one character is skipped; with "NO
                // \"denied\"\r\n" two are skipped.
                pr.skip(c == '\r' ? 1 : 2); // skip the (rest of the) line ending

            } else if (i != -1) {
                // Here i holds the CR, so only the LF is left to skip.
                pr.skip(1); // skip the rest of the line ending
            }
        }

        public String getToken() {
            return token;
        }

        public ResponseCodeToken getResponseCode() {
            return responseCode;
        }

        public String getMessage() {
            return message;
        }

        public String toString() {

            final StringBuffer sb = new StringBuffer();
            sb.append(token);

            if (responseCode != null) {
                sb.append(" (").append(responseCode.toString()).append(')');
            }

            if (message != null) {
                sb.append(" \"").append(message).append("\"");
            }

            return sb.toString();

        }
    }

    /**
     * Shared base for tokens that carry a decoded string; subclass constructors set value.
     */
    public static class StringToken extends Token {
        protected String value;
        public String getValue() {
            return value;
        }
    }

    /**
     * Decodes a quoted string in which a backslash makes the next character literal, so "a\"b"
     * yields a"b; running out of input before the closing quote throws ProtocolException.
     */
    public static class QuotedStringToken extends StringToken {
        public QuotedStringToken(final Reader in)
            throws IOException {
            in.skip(1); // skip quote
            StringBuffer sb = new StringBuffer();
            for (;;) {
                int i = in.read();
                if (i == -1) {
                    throw new ProtocolException("Unexpected end of stream in "
                                                + "quoted string token.");
                }
                final char c = (char)i;
                if (c == '\\') {
                    int next = in.read();
                    if (next == -1) {
                        throw new ProtocolException("Unexpected end of stream "
                                                    + "in quoted string token.");
                    }
                    sb.append((char)next); // add escaped character literally
                } else if (c == '"') {
                    break;
                } else {
                    sb.append(c);
                }
            }
            value = sb.toString();
        }

        public String toString() {
            return new StringBuffer().append("\"").append(value).append("\"").toString();
        }
    }

    /**
     * Decodes a literal of the form {n} or {n+}, followed by CRLF and then n octets of UTF-8 text.
     */
    public static class LiteralStringToken extends StringToken {

        public LiteralStringToken(final Reader in)
            throws IOException {

            in.skip(1); // skip {

            StringBuffer sb = new StringBuffer();

            int length;

            for (;;) {
                int i = in.read();
                if (i == -1) {
                    throw new ProtocolException("Unexpected end of stream in "
                                                + "literal string token.");
                }
                final char c = (char)i;
                // The '+' form still has a closing brace, which skip(1) consumes; parseInt throws
                // NumberFormatException on non-digit length text.
                if (c == '+') {
                    length = Integer.parseInt(sb.toString());
                    in.skip(1);
                    break;
                } else if (c == '}') {
                    length = Integer.parseInt(sb.toString());
                    break;
                } else {
                    sb.append(c);
                }
            }

            // A negative length would leave nothing to read and is rejected.
            if (length < 0) {
                throw new ProtocolException(
                    new StringBuffer()
                    .append("Invalid literal string token length: ")
                    .append(length).toString());
            }

            in.skip(2); // skip \r\n
            final StringBuffer literal = new StringBuffer();
            // The buffer holds at most 4096 chars; with length 0 the read loop does not run and
            // value is empty.
            final char[] buf = new char[Math.min(length, 4096)];
            // a single read may return only part of the literal; the length
            // counts UTF-8 octets, at most 3 a char
            int count = 0;
            while (count < length) {
                // Asking for at most a third of the remaining octets keeps any read from going
                // past the literal, even if every char takes 3 octets; for example, with 10 octets
                // of ASCII the reads ask for 3, 2, 1, 1, 1, 1 and 1 chars. The floor of 1 keeps
                // the loop moving when fewer than 3 octets remain.
                final int n = in.read(buf, 0, Math.min(buf.length,
                                      Math.max(1, (length - count) / 3)));
                if (n == -1) {
                    break;
                }
                literal.append(buf, 0, n);
                for (int k = 0; k < n; k++) {
                    // Adds each char's UTF-8 width: 1 below 0x80 and 2 below 0x800, each surrogate
                    // counts 2 so a pair makes 4, and everything else counts 3.
                    count += buf[k] < 0x80 ? 1 : buf[k] < 0x800
                        || Character.isSurrogate(buf[k]) ? 2 : 3;
                }
            }
            // Reached when the stream ends early or when a multi-octet char lands across the final
            // octets, pushing count past length.
            if (count != length) {
                throw new ProtocolException(
                    new StringBuffer()
                    .append("Read ").append(count)
                    .append(" octets of literal string token, expected ")
                    .append(length).toString());
            }
            value = literal.toString();

        }

        public String toString() {
            // Writes the token back in the same {n+} non-synchronizing form that Command uses,
            // with n counted in UTF-8 octets.
            final StringBuffer sb = new StringBuffer(value.length()+10);
            sb.append('{')
              .append(value.getBytes(StandardCharsets.UTF_8).length)
              .append("+}\r\n");
            sb.append(value);
            return sb.toString();
        }

    }

}
