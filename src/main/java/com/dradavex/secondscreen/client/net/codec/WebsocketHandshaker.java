/*
 * Reads the client's HTTP upgrade request one CRLF-terminated line at a time, skips the request
 * line and collects header lines into a case-insensitive map. On the blank line that ends the
 * headers it checks them and answers. A valid request gets a 101 reply carrying the SHA-1/Base64
 * accept value, after which a WebsocketHandler is installed on the connection. A malformed line,
 * an over-long partial line or a failed check instead sends a 400 reply and disconnects. State
 * between calls lives only in the header map and the firstLine flag.
 */
package com.dradavex.secondscreen.client.net.codec;

import android.util.Base64;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

/**
 * Implements the first half of the websocket handshake, then replaces its codecs
 * with a new instance of {@link WebsocketHandler}; this instance won't be used
 * again.
 */
class WebsocketHandshaker implements PacketDecoder {

    private static final byte LF = '\n';
    private static final byte CR = '\r';
    private static final byte TAB = '\t';
    private static final byte SPACE = ' ';

    /**
     * Fixed GUID appended to the client's key before hashing in parseHeader.
     */
    private static final byte[] MAGIC_GUID =
        "258EAFA5-E914-47DA-95CA-C5AB0DC85B11".getBytes();

    /**
     * Both patterns are used with find(), so they match anywhere in a value and in any case; a
     * Connection value of "keep-alive, Upgrade" passes.
     */
    private static final Pattern CONTAINS_WEBSOCKET = Pattern.compile(
        "websocket", Pattern.CASE_INSENSITIVE);
    private static final Pattern CONTAINS_UPGRADE = Pattern.compile("Upgrade",
        Pattern.CASE_INSENSITIVE);

    // Maximum number of buffered bytes without a line terminator.
    private static final int MAX_LINE_LENGTH = 2048;

    private final Connection connection;

    /**
     * Header names are looked up case-insensitively, as HTTP defines them. A repeated header keeps
     * its last value.
     */
    private final Map<String, String> headers =
        new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
    /**
     * True until the request line has been seen; parseLine skips that first non-empty line without
     * checking it.
     */
    private boolean firstLine = true;

    public WebsocketHandshaker(final Connection connection) {
        this.connection = connection;
    }

    // ------------------------------------------------------------------------
    // //
    // PacketDecoder
    // //
    // ------------------------------------------------------------------------

    @Override
    public boolean decode(final ByteBuffer buffer) {
        // Scans the backing array directly; a CR only ends a line when LF follows at i + 1, which
        // is why the loop stops one byte before the limit.
        final byte[] array = buffer.array();
        final int arrayOffset = buffer.position() + buffer.arrayOffset();
        final int max = buffer.limit() - 1;

        for (int i = arrayOffset; i < max; i++) {
            if (array[i] == CR && array[i + 1] == LF) {
                // +2 for length of terminator
                buffer.position(i + 2);
                // The line passed on excludes its CRLF, and the position has already moved past
                // the terminator, so any later bytes stay in the buffer for the next decode call.
                return parseLine(array, arrayOffset, i);
            }
        }

        // No terminator yet: wait for more bytes unless more than MAX_LINE_LENGTH are already
        // buffered, in which case the request is rejected; false is returned either way.
        if (buffer.remaining() > MAX_LINE_LENGTH) {
            this.invalid();
        }
        return false;
    }

    // ------------------------------------------------------------------------
    // //
    // Internal
    // //
    // ------------------------------------------------------------------------

    private void invalid() {
        // Rejects the handshake with a 400 that advertises version 13; the reply is sent before
        // the connection is dropped.
        this.connection
            .sendSynchronous(ByteBuffer
                .wrap("HTTP/1.1 400 Bad Request\r\nSec-WebSocket-Version: 13\r\n\r\n"
                    .getBytes()));
        this.connection.disconnect();
    }

    private void error() {
        this.invalid();
    }

    /**
     * Needs both an Upgrade header containing "websocket" and a Connection header containing
     * "Upgrade"; a missing header counts as failure.
     */
    private boolean isWebsocketRequest() {
        final String upgrade = this.headers.get("Upgrade");
        if (upgrade == null
            || !CONTAINS_WEBSOCKET.matcher(upgrade).find()) {
            return false;
        }

        final String connection = this.headers.get("Connection");
        if (connection == null
            || !CONTAINS_UPGRADE.matcher(connection).find()) {
            return false;
        }
        return true;
    }

    /**
     * Runs on the blank line after the headers. The checks run in this order: upgrade headers,
     * version exactly "13", presence of Sec-WebSocket-Key, availability of SHA-1. The first check
     * that fails sends the 400 reply and returns false.
     */
    private boolean parseHeader() {

        if (!this.isWebsocketRequest()) {
            this.error();
            return false;
        }

        String version = this.headers.get("Sec-WebSocket-Version");
        if (version == null || !version.equals("13")) {
            this.error();
            return false;
        }

        final String secKey = this.headers.get("Sec-WebSocket-Key");
        if (secKey == null) {
            this.error();
            return false;
        }

        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA1");
        } catch (final NoSuchAlgorithmException e) {
            this.error();
            return false;
        }
        // The accept value is Base64, without line wrapping, of SHA-1 over the key's bytes
        // followed by MAGIC_GUID; digest(MAGIC_GUID) feeds the GUID and finishes the hash in one
        // call.
        digest.update(secKey.getBytes());
        final byte[] hash = digest.digest(MAGIC_GUID);
        final String acceptHash = Base64.encodeToString(hash, Base64.NO_WRAP);

        final String responseStr =
            new StringBuilder()
                .append("HTTP/1.1 101 Web Socket Protocol Handshake\r\n")
                .append("Upgrade: Websocket\r\n")
                .append("Connection: Upgrade\r\n")
                .append("Sec-WebSocket-Accept: ")
                .append(acceptHash).append("\r\n\r\n")
                .toString();
        // The 101 reply goes out before the decoder and encoder are replaced.
        this.connection.sendSynchronous(ByteBuffer.wrap(responseStr.getBytes()));

        final WebsocketHandler handler = new WebsocketHandler(this.connection);
        this.connection.setDecoder(handler);
        this.connection.setEncoder(handler);

        return true;
    }

    /**
     * Only space and tab count as whitespace when trimming header values.
     */
    private static boolean isWhitespace(final byte b) {
        switch (b) {
        case SPACE:
        case TAB:
            return true;

        default:
            return false;
        }
    }

    /**
     * Takes the line as array indexes [start, end) without its CRLF. An empty line ends the
     * headers and triggers parseHeader; any other line after the first is split at its first
     * colon.
     */
    private boolean parseLine(final byte[] buffer, final int start,
        final int end) {

        if (start == end) {
            return parseHeader();
        }

        if (firstLine) {
            // The request line is not verified.
            firstLine = false;
            return true;
        }

        int offset = start;
        while (offset < end && buffer[offset] != ':') {
            offset += 1;
        }

        // A line with no colon, or with the colon as its first byte, is rejected.
        if (offset == end || offset == start) {
            this.invalid();
            return false;
        }

        // The name keeps any spaces before the colon, because only the value is trimmed.
        final String name = new String(buffer, start, offset - start);

        // Skips the colon, then trims spaces and tabs on both sides of the value; "Upgrade:
        // websocket \t" is stored as name Upgrade with value websocket.
        offset += 1;
        while (offset < end && isWhitespace(buffer[offset])) {
            offset += 1;
        }

        int headerEnd = end;
        while (headerEnd > offset && isWhitespace(buffer[headerEnd - 1])) {
            headerEnd -= 1;
        }

        final String value = new String(buffer, offset, headerEnd - offset);

        headers.put(name, value);
        return true;
    }
}
