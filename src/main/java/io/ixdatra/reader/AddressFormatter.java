/*
 * Small text and byte helpers shared by the heap readers: escaping text shown inside quotes,
 * decoding big-endian numbers from the dump's byte payloads, and rendering IPv4 and IPv6 addresses
 * read from InetAddress holders.
 */
package io.ixdatra.reader;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Static helpers; HPROF payloads are big-endian.
 */
final class AddressFormatter {

    private AddressFormatter() {
    }

    /** Text safe inside double quotes: quote, backslash and control characters are escaped. */
    static String escape(final String s) {
        if (s == null) return "null";
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"') sb.append("\\\"");
            else append(sb, c);
        }
        return sb.toString();
    }

    /** One char safe inside single quotes. */
    static String escape(final char c) {
        return c == '\'' ? "\\'" : append(new StringBuilder(2), c).toString();
    }

    private static StringBuilder append(final StringBuilder sb, final char c) {
        return switch (c) {
            case '\\' -> sb.append("\\\\");
            case '\n' -> sb.append("\\n");
            case '\r' -> sb.append("\\r");
            case '\t' -> sb.append("\\t");
            default -> c < 0x20 || c == 0x7f ? sb.append(String.format("\\u%04x", (int) c)) : sb.append(c);
        };
    }

    static short readShort(final byte[] b, final int off) {
        return (short) ((b[off] & 0xff) << 8 | b[off + 1] & 0xff);
    }

    static int readInt(final byte[] b, final int off) {
        return (b[off] & 0xff) << 24 | (b[off + 1] & 0xff) << 16 | (b[off + 2] & 0xff) << 8 | b[off + 3] & 0xff;
    }

    static long readLong(final byte[] b, final int off) {
        return (long) readInt(b, off) << 32 | readInt(b, off + 4) & 0xffffffffL;
    }

    /** Dotted quad of an InetAddressHolder.address value, high byte first. */
    static String formatIpv4(final int addr) {
        return (addr >>> 24) + "." + (addr >>> 16 & 0xff) + "." + (addr >>> 8 & 0xff) + "." + (addr & 0xff);
    }

    /** Text form of a 16-byte IPv6 address (no name lookup is made). */
    static String formatIpv6(final byte[] b16) {
        try {
            return InetAddress.getByAddress(b16).getHostAddress();
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException("not an IP address: " + b16.length + " bytes", e);
        }
    }
}
