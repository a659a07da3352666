/*
 * Turns heap objects into short display text. String-like objects are read through their value
 * backing array, decoded by array type and coder, and summarised by length and backing type.
 * Primitive arrays are sliced by offset and limit and shown as escaped text, hex bytes or element
 * lists, while reference arrays describe each element through describeReference, which in turn
 * uses the string readers and describeBoxedValue. The dumps check the graph's revealContent and
 * revealStrings flags first; when contents are withheld they print only a count and a format label
 * detected from up to 4096 leading bytes.
 */
package io.ixdatra.reader;

import io.ixdatra.core.ContentTypeDetector;

import java.nio.charset.StandardCharsets;

/**
 * Formats heap objects as human-readable text: string previews and backing-array
 * summaries, primitive and reference array dumps, and boxed primitive values.
 * Contents are replaced by size and format summaries when they may not be revealed.
 */
final class ObjectFormatter {

    private static String redactedText = "(REDACTED)";

    private ObjectFormatter() {}

    /**
     * The length in the prefix is the full string's length, while the quoted part is cut to cap
     * characters before escaping, so a 300-char string with cap 200 shows (300 chars) and 200
     * characters plus an ellipsis.
     */
    static String formatStringPreview(String s, int cap) {
        return "(" + s.length() + " chars): \"" + AddressFormatter.escape(truncate(s, cap)) + "\"";
    }

    /**
     * The ellipsis is added only when characters were dropped; a string of exactly max characters
     * comes back unchanged.
     */
    static String truncate(String s, int max) {
        return s.length() > max ? s.substring(0, max) + "…" : s;
    }

    // ---- heap accessor helpers ----

    static String describeStringBacking(HeapGraph h, String cn, long addr) {
        // Passing null skips content detection, so this summary carries no format label.
        return describeStringBackingWithFormat(h, cn, addr, null);
    }

    static String describeStringBackingWithFormat(HeapGraph h, String cn, long addr, String strValue) {
        // Keeps only the text after the last dot, so java.lang.StringBuilder becomes
        // StringBuilder.
        int dotIdx = cn.lastIndexOf('.');
        String simpleName = dotIdx >= 0 ? cn.substring(dotIdx + 1) : cn;
        HeapRecord rec = h.records[(int) h.typeIds.get(addr)];
        long[] fv = h.fieldValues(addr);
        int valIdx = h.fieldIndex(rec, "value");
        // A missing value field or a null reference is reported as an empty byte-backed string
        // rather than an error.
        if (valIdx < 0 || valIdx >= fv.length || fv[valIdx] == 0) {
            return "(" + simpleName + ", length=0, backing=byte[])";
        }
        long bAddr = fv[valIdx];
        long bIdx = h.addressIndex.indexOf(bAddr);
        // A backing address absent from the index is treated the same as a null value.
        if (bIdx < 0) {
            return "(" + simpleName + ", length=0, backing=byte[])";
        }
        String bn = h.classNameAt(h.typeIds.get(bIdx));
        boolean isChar = "[C".equals(bn);
        String backingType = isChar ? "char[]" : "byte[]";
        long bsz = h.sizes.get(bIdx);
        int len;
        // char[] holds two bytes per character, so a 10-byte array gives length 5.
        if (isChar) {
            len = (int) (bsz / 2);
        } else {
            // For byte[] backing, a nonzero coder means two bytes per character and zero means
            // one; a missing coder field is taken as one byte per character.
            int coderIdx = h.fieldIndex(rec, "coder");
            long coder = coderIdx >= 0 && coderIdx < fv.length ? fv[coderIdx] : 0;
            len = coder != 0 ? (int) (bsz / 2) : (int) bsz;
        }
        // For other classes a count field, when present, replaces the size-derived length, since
        // it can be smaller than the backing array; java.lang.String keeps the computed length.
        if (!"java.lang.String".equals(cn)) {
            int countIdx = h.fieldIndex(rec, "count");
            if (countIdx >= 0 && countIdx < fv.length) len = (int) fv[countIdx];
        }
        String result = "(" + simpleName + ", length=" + len + ", backing=" + backingType;
        // Content detection runs only when the caller supplies the decoded value.
        if (strValue != null) {
            String fmt = ContentTypeDetector.detect(strValue);
            result += ", format=" + fmt;
        }
        result += ")";
        return result;
    }

    /**
     * Returns null when the value field, the referenced array or its bytes are unavailable, so
     * callers can fall back to other output.
     */
    static String readStringValue(HeapGraph h, long addr) {
        HeapRecord rec = h.records[(int) h.typeIds.get(addr)];
        long[] fv = h.fieldValues(addr);
        int valIdx = h.fieldIndex(rec, "value");
        if (valIdx < 0 || valIdx >= fv.length || fv[valIdx] == 0) return null;
        long bIdx = h.addressIndex.indexOf(fv[valIdx]);
        if (bIdx < 0) return null;
        String bn = h.classNameAt(h.typeIds.get(bIdx));
        byte[] raw = h.readBytes(bIdx);
        if (raw == null) return null;
        int count = -1;
        int countIdx = h.fieldIndex(rec, "count");
        // When present, count caps how much of the backing array is decoded, so bytes past the
        // used length are left out.
        if (countIdx >= 0 && countIdx < fv.length) count = (int) fv[countIdx];
        // char[] backing is decoded as big-endian UTF-16; elems << 1 turns the char count back
        // into bytes, so count 3 reads 6 bytes.
        if ("[C".equals(bn)) {
            int elems = count >= 0 ? Math.min(count, raw.length / 2) : raw.length / 2;
            if (elems == 0) return "";
            return new String(raw, 0, elems << 1, StandardCharsets.UTF_16BE);
        }
        int coderIdx = h.fieldIndex(rec, "coder");
        long coder = coderIdx >= 0 && coderIdx < fv.length ? fv[coderIdx] : 0;
        if (coder == 0) {
            // Coder 0 is one byte per character, decoded as Latin-1.
            int len = count >= 0 ? Math.min(count, raw.length) : raw.length;
            return new String(raw, 0, len, StandardCharsets.ISO_8859_1);
        } else {
            // UTF-16 byte[] values keep the JVM's byte order, little-endian on the usual platforms.
            int len = count >= 0 ? Math.min(count << 1, raw.length) : raw.length;
            // count << 1 converts characters to bytes; with count 4 and a 20-byte array, 8 bytes
            // are decoded into four chars.
            return new String(raw, 0, len, StandardCharsets.UTF_16LE);
        }
    }

    // ---- array / reference dumps ----

    static String describeArrayContents(HeapGraph h, long addr, String cn,
                                         int offset, int limit) {
        // Byte size of the array, which the element counts below divide by the element width.
        long bsz = h.sizes.get(addr);
        return switch (cn) {
            case "[C" -> {
                int charCount = (int) (bsz / 2);
                if (contentWithheld(h)) {
                    yield formatWithLength("char", charCount, h, addr, cn);
                }
                if (charCount == 0) yield "(0 chars): \"\"";
                int avail = charCount - offset;
                // Slices are capped at 500 chars whatever limit is passed; with 1000 chars, offset
                // 900 and limit 500, avail is 100, so 100 chars are read starting at byte 1800.
                int sliceLen = Math.min(Math.min(limit, 500), avail);
                if (sliceLen <= 0) yield formatArrayHeader(charCount, offset, "chars") + "\"\"";
                // The byte offset is widened to long before shifting so large offsets do not wrap.
                byte[] raw = h.readBytes(addr, (long) offset << 1, sliceLen << 1);
                String s = new String(raw, StandardCharsets.UTF_16BE);
                if (charCount > offset + sliceLen) s += "…";
                yield formatArrayHeader(charCount, offset, "chars") + "\"" + AddressFormatter.escape(s) + "\"";
            }
            // Bytes are shown as space-separated two-digit hex, at most 64 per call.
            case "[B" -> {
                int byteCount = (int) bsz;
                if (contentWithheld(h)) {
                    yield formatWithLength("byte", byteCount, h, addr, cn);
                }
                if (byteCount == 0) yield "(0 bytes): []";
                int avail = byteCount - offset;
                int sliceLen = Math.min(Math.min(limit, 64), avail);
                if (sliceLen <= 0) yield formatArrayHeader(byteCount, offset, "bytes") + "[]";
                byte[] raw = h.readBytes(addr, offset, sliceLen);
                var sb = new StringBuilder();
                for (int i = 0; i < raw.length; i++) {
                    if (i > 0) sb.append(' ');
                    // Masking with 0xFF turns a signed byte such as -1 into 255 so it prints as FF
                    // rather than a sign-extended value.
                    sb.append(String.format("%02X", raw[i] & 0xFF));
                }
                if (byteCount > offset + sliceLen) sb.append(" …");
                yield formatArrayHeader(byteCount, offset, "bytes") + "[" + sb + "]";
            }
            // Short arrays follow the same withheld check as char and byte arrays, and
            // previewBytes decodes them as UTF-16 for the format label.
            case "[S" -> {
                int shortCount = (int) (bsz / 2);
                if (contentWithheld(h)) {
                    yield formatWithLength("short", shortCount, h, addr, cn);
                }
                yield describeElements(h, addr, cn, shortCount, offset, limit, 2, 20);
            }
            // Other primitive arrays need only revealContent, not revealStrings, to be shown;
            // classes with no element size print just their byte size.
            default -> {
                int elemSize = elementSize(cn);
                if (elemSize <= 0) {
                    yield String.format("(%d bytes raw)", bsz);
                }
                int count = (int) (bsz / elemSize);
                if (!h.revealContent) yield TypeNameFormatter.nameOfObject(h, addr) + " (REDACTED)";
                yield describeElements(h, addr, cn, count, offset, limit, elemSize, 20);
            }
        };
    }

    /**
     * A zero offset is left out of the header, so the first page reads (10 bytes): and later pages
     * add offset=N.
     */
    private static String formatArrayHeader(int total, int offset, String unit) {
        if (offset > 0) {
            return String.format("(%d %s, offset=%d): ", total, unit, offset);
        }
        return String.format("(%d %s): ", total, unit);
    }

    /**
     * Decodes up to maxCap elements from one bulk read of sliceLen * elemSize bytes starting at
     * offset; a trailing ellipsis marks elements beyond the slice.
     */
    private static String describeElements(HeapGraph h, long addr, String cn,
                                             int total, int offset, int limit,
                                             int elemSize, int maxCap) {
        if (total == 0) return "(0 elements): []";
        int avail = total - offset;
        int sliceLen = Math.min(Math.min(limit, maxCap), avail);
        if (sliceLen <= 0) return formatArrayHeader(total, offset, "elements") + "[]";
        byte[] raw = h.readBytes(addr, (long) offset * elemSize, sliceLen * elemSize);
        var sb = new StringBuilder(formatArrayHeader(total, offset, "elements"));
        sb.append('[');
        for (int i = 0; i < sliceLen; i++) {
            if (i > 0) sb.append(", ");
            sb.append(readArrayElement(raw, cn, i));
        }
        if (total > offset + sliceLen) sb.append(", …");
        sb.append(']');
        return sb.toString();
    }

    /**
     * The element count is the array byte size divided by the identifier size, so 80 bytes with
     * 8-byte ids gives 10; unlike the primitive dumps, limit has no fixed cap here.
     */
    static String describeReferenceArray(HeapGraph h, long addr, int offset, int limit) {
        int total = (int) (h.sizes.get(addr) / h.identifierSize);
        int sliceLen = Math.min(limit, total - offset);
        String header;
        if (offset > 0) {
            header = String.format("(%d elements, offset=%d): [", total, offset);
        } else {
            header = String.format("(%d elements): [", total);
        }
        if (sliceLen <= 0) return header.substring(0, header.length() - 1) + "]";
        long[] ids = h.arrayElements(addr, offset, sliceLen);
        var sb = new StringBuilder(header);
        for (int i = 0; i < ids.length; i++) {
            if (i > 0) sb.append(", ");
            sb.append(describeReference(h, ids[i]));
        }
        if (total > offset + sliceLen) sb.append(", …");
        sb.append(']');
        return sb.toString();
    }

    static String describeReference(HeapGraph h, long targetId) {
        // A zero id is a null reference.
        if (targetId == 0) return "null";
        var suffix = h.addressSuffix();
        long tIdx = h.addressIndex.indexOf(targetId);
        // Ids missing from the index still print their hex address with the graph's suffix.
        if (tIdx < 0) return "(not found) @ 0x" + Long.toHexString(targetId) + suffix;
        int typeIdx = (int) h.typeIds.get(tIdx);
        String targetCn = h.classNameAt(typeIdx);
        // When contents are withheld, string-like targets are handed with their decoded value to
        // the graph's formatObject instead of being quoted here.
        if (contentWithheld(h) && ("java.lang.String".equals(targetCn)
                || "java.lang.StringBuilder".equals(targetCn)
                || "java.lang.StringBuffer".equals(targetCn))) {
            String value = "java.lang.String".equals(targetCn)
                    ? h.stringOf(tIdx) : readStringValue(h, tIdx);
            return h.formatObject(targetCn, tIdx, value);
        }
        if ("java.lang.String".equals(targetCn)) {
            String s = h.stringOf(tIdx);
            // Strings are quoted and cut to 200 characters; builders are wrapped in parentheses
            // and keep their address.
            if (s != null) return "\"" + AddressFormatter.escape(truncate(s, 200)) + "\"";
        } else if ("java.lang.StringBuilder".equals(targetCn)
                || "java.lang.StringBuffer".equals(targetCn)) {
            String s = readStringValue(h, tIdx);
            if (s != null) return "(\"" + AddressFormatter.escape(truncate(s, 200)) + "\") @ 0x" + Long.toHexString(targetId) + suffix;
        }
        // Anything else is tried as a boxed primitive before falling back to the type name and
        // address.
        String boxed = describeBoxedValue(h, targetCn, tIdx);
        if (boxed != null) return boxed + " (" + targetCn + ")";
        return "(" + TypeNameFormatter.typeName(targetCn) + ") @ 0x" + Long.toHexString(targetId) + suffix;
    }

    /**
     * Returns null for non-boxed classes or a missing value field, which makes describeReference
     * fall back; redaction here depends only on revealContent.
     */
    static String describeBoxedValue(HeapGraph h, String cn, long tIdx) {
        if (!cn.startsWith("java.lang.")) return null;
        if (!isBoxedType(cn)) return null;
        if (!h.revealContent) return "(REDACTED)";
        HeapRecord rec = h.records[(int) h.typeIds.get(tIdx)];
        long[] fv = h.fieldValues(tIdx);
        int valIdx = h.fieldIndex(rec, "value");
        if (valIdx < 0 || valIdx >= fv.length) return null;
        // The raw field value is reinterpreted per type by narrowing casts; Float and Double carry
        // IEEE bit patterns, so 0x3F800000 read as a Float prints 1.0.
        long v = fv[valIdx];
        return switch (cn) {
            case "java.lang.Integer" -> String.valueOf((int) v);
            case "java.lang.Long" -> v + "L";
            case "java.lang.Short" -> String.valueOf((short) v);
            case "java.lang.Byte" -> String.valueOf((byte) v);
            case "java.lang.Boolean" -> v != 0 ? "true" : "false";
            case "java.lang.Character" -> "'" + AddressFormatter.escape((char) v) + "'";
            case "java.lang.Float" -> String.valueOf(Float.intBitsToFloat((int) v));
            case "java.lang.Double" -> String.valueOf(Double.longBitsToDouble(v));
            default -> null;
        };
    }

    static boolean isBoxedType(String cn) {
        return switch (cn) {
            case "java.lang.Integer", "java.lang.Long", "java.lang.Short",
                 "java.lang.Byte", "java.lang.Boolean", "java.lang.Character",
                 "java.lang.Float", "java.lang.Double" -> true;
            default -> false;
        };
    }

    /**
     * True when array contents are withheld and only a length and format summary is shown, that
     * is unless both revealContent and revealStrings are set.
     */
    static boolean contentWithheld(HeapGraph h) {
        return !(h.revealContent && h.revealStrings);
    }

    /**
     * Only a format label detected from the array bytes is reported, never the bytes themselves.
     */
    private static String describeStringBackingRaw(HeapGraph h, long backingAddr, String cn) {
        String preview = previewBytes(h, backingAddr, cn);
        return preview != null ? "(REDACTED, format=" + preview + ")" : "(REDACTED)";
    }

    /**
     * A 12-element char array, for example, gives char[12] followed by the redacted summary.
     */
    private static String formatWithLength(String type, int count, HeapGraph h, long addr, String cn) {
        return type + "[" + count + "] " + describeStringBackingRaw(h, addr, cn);
    }

    private static String previewBytes(HeapGraph h, long backingAddr, String cn) {
        long bsz = h.sizes.get(backingAddr);
        if (bsz <= 0) return null;
        // At most 4096 bytes feed detection; for char and short arrays the length is rounded down
        // to even so UTF-16 decoding gets whole units, turning 7 into 6.
        int previewLen = (int) Math.min(bsz, 4096);
        if ("[C".equals(cn) || "[S".equals(cn)) {
            previewLen = previewLen & ~1;
        }
        if (previewLen <= 0) return null;
        byte[] raw = h.readBytes(backingAddr, 0, previewLen);
        if (raw == null || raw.length == 0) return null;
        // Byte arrays are read as UTF-8, char and short arrays as big-endian UTF-16.
        String str = "[C".equals(cn) || "[S".equals(cn)
                ? new String(raw, StandardCharsets.UTF_16BE)
                : new String(raw, StandardCharsets.UTF_8);
        return ContentTypeDetector.detect(str);
    }

    /** Bytes per element for primitive array classes, or -1 if not a primitive array. */
    static int elementSize(String cn) {
        return switch (cn) {
            case "[Z", "[B" -> 1;
            case "[C", "[S" -> 2;
            case "[I", "[F" -> 4;
            case "[J", "[D" -> 8;
            default -> -1;
        };
    }

    /** Read a single primitive array element as a human-readable string. */
    static String readArrayElement(byte[] raw, String cn, int i) {
        // i is an element index, and the shifts by 1, 2 or 3 turn it into the byte offset of a 2-,
        // 4- or 8-byte element, so int element 3 starts at byte 12; char arrays fall to the
        // default because describeArrayContents decodes them itself.
        return switch (cn) {
            case "[B" -> Byte.toString(raw[i]);
            case "[S" -> Short.toString(AddressFormatter.readShort(raw, i << 1));
            case "[I" -> Integer.toString(AddressFormatter.readInt(raw, i << 2));
            case "[J" -> Long.toString(AddressFormatter.readLong(raw, i << 3)) + "L";
            case "[F" -> Float.toString(Float.intBitsToFloat(AddressFormatter.readInt(raw, i << 2)));
            case "[D" -> Double.toString(Double.longBitsToDouble(AddressFormatter.readLong(raw, i << 3)));
            case "[Z" -> Boolean.toString(raw[i] != 0);
            default -> "?";
        };
    }
}
