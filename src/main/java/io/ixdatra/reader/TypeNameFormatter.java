/*
 * Turns stored JVM type names into Java source spelling. formatType counts leading brackets, maps
 * the element descriptor to a name and appends one bracket pair per dimension, writing an element
 * count into the last pair when one is given. Names without brackets come back unchanged, slashes
 * included. nameOfObject looks up an object's type and derives that count from its payload size.
 * describeClassObject prefers a java.lang.Class form when the address belongs to a class object.
 */
package io.ixdatra.reader;

/**
 * Renders JVM/HPROF type descriptors in Java source form.
 *
 * <p>Stored metadata is JVM-internal:
 * <ul>
 *   <li>Class names use slashes: {@code java/lang/String}</li>
 *   <li>Arrays are encoded as leading brackets: {@code [B} (byte[]),
 *       {@code [[Ljava/lang/Object;} (Object[][])</li>
 *   <li>Primitives use single chars: Z=boolean, B=byte, C=char, S=short,
 *       I=int, J=long, F=float, D=double</li>
 *   <li>Object arrays keep the {@code L...;} element form: {@code [Ljava/lang/String;}</li>
 * </ul>
 *
 * <p>A name with leading brackets is treated as an array; its element
 * count is derived from the object's payload size.
 */
public final class TypeNameFormatter {

	/** Hidden utility holder; not instantiable. */
	private TypeNameFormatter() {
	}

	/**
	 * Convert a class name (instance, JVM internal, no array suffix)
	 * or an array class name (starting with one or more {@code [}
	 * characters) to Java source form. No element count appended —
	 * use {@link #nameOfObject} for that.
	 *
	 * @param typeName	HPROF class name; may be {@code null}
	 * @return Java source representation; {@code "<unknown>"} for null
	 */
	public static String typeName(String typeName) {
		// -1 tells formatType that no element count is known.
		return formatType(typeName, -1);
	}

	private static String formatType(String arr, long length) {
		if (arr == null) {
			return "<unknown>";
		}
		int depth = arrayDepth(arr);
		if (depth == 0) {
			return arr; // not an array; returned unchanged
		}
		// The first character after the brackets is the element descriptor; for [[I, depth is 2
		// and elem is I.
		char elem = arr.charAt(depth);
		String elemName = switch (elem) {
			case 'B' -> "byte";
			case 'S' -> "short";
			case 'I' -> "int";
			case 'J' -> "long";
			case 'F' -> "float";
			case 'D' -> "double";
			case 'C' -> "char";
			case 'Z' -> "boolean";
			// Strips the leading L and trailing semicolon and swaps slashes for dots:
			// [Ljava/lang/String; gives java.lang.String.
			case 'L' -> arr.substring(depth + 1, arr.length() - 1).replace('/', '.');
			// An unrecognised descriptor character makes the whole original string the element
			// name, still followed by bracket suffixes.
			default -> arr;
		};

		if (length >= 0) {
			// element count known — outer dim sized (the first pair), inner dims empty.
			var extra = new StringBuilder(elemName);
			extra.append('[').append(length).append(']');
			for (var i = 1; i < depth; i++) extra.append("[]");
			return extra.toString();
		}
		// No length known — plain depth-many [] suffixes.
		var sb = new StringBuilder(elemName);
		for (var i = 0; i < depth; i++) sb.append("[]");
		return sb.toString();
	}

	/**
	 * Format the type of a specific heap object, with array element
	 * count if it's an array.
	 */
	public static String nameOfObject(HeapGraph g, long objSlot) {
		// A failed address lookup yields a negative slot, reported as <unknown>.
		if (objSlot < 0) return "<unknown>";
		String t = g.classNameAt(g.typeIds.get(objSlot));
		int depth = arrayDepth(t);
		if (depth == 0) return t; // instance

		char elem = t.charAt(depth);
		// The payload size is the basis for every element count derived below.
		long shallow = g.sizes.get(objSlot);
		long count;

		// One-dimensional primitive arrays divide the payload size by the
		// element size; all others divide by the identifier size.
		long divisor;
		// Multi-dimensional and object arrays hold references, so their count is the payload size
		// divided by the identifier size.
		if (depth >= 2 || elem == 'L') {
			divisor = g.identifierSize;
		} else {
			int elemSize = ObjectFormatter.elementSize(t);
			// A non-positive element size gives count 0 instead of dividing by zero. If elementSize returns 4
			// and shallow is 40, the name ends in [10].
			count = elemSize > 0 ? shallow / elemSize : 0;
			return formatType(t, count);
		}
		// For example, shallow 64 with identifierSize 8 gives a count of 8.
		count = shallow / divisor;
		return formatType(t, count);
	}

	/**
	 * Convenience overload for callers that only have the
	 * objectId; resolves the slot internally.
	 */
	private static String nameOfAddress(HeapGraph g, long objectId) {
		// An address missing from the index becomes a negative slot, which nameOfObject reports as
		// <unknown>.
		return nameOfObject(g, g.addressIndex.indexOf(objectId));
	}

	/**
	 * Descriptor for a {@code classObjectId} address. If it's a Class
	 * object, returns {@code java.lang.Class<x.y.z>}; otherwise returns
	 * the {@link #nameOfObject} form for {@code ownerSlot}.
	 */
	public static String describeClassObject(HeapGraph g, long ownerSlot, long classObjectId) {
		// The classRefs lookup yields a type index; that record's name index supplies the class name,
		// with slashes turned to dots.
		long slot;
		HeapRecord rec;
		String target;
		if ((slot = g.classRefs.indexOf(classObjectId)) >= 0
				&& (rec = g.records[(int) slot]) != null
				&& (target = g.strings.stringAt(rec.nameIndex())) != null) {
			return "java.lang.Class<" + target.replace('/', '.') + '>';
		}
		// Any failed step (unknown address, empty record or missing name) falls back to the owner
		// object's own type name.
		return nameOfObject(g, ownerSlot);
	}

	// ── Helpers ─────────────────────────────────────────────────────

	private static int arrayDepth(String arr) {
		// Counts leading brackets, which is the array's dimension; 0 means the name is not an
		// array.
		int i = 0;
		while (i < arr.length() && arr.charAt(i) == '[') i++;
		return i;
	}
}
