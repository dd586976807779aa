/*
 * Array helpers built on NullSafeEquals for removing, finding and testing elements with null-aware
 * equality, plus text builders that write an array as comma-separated values and a string map as a
 * JSON-like object into a caller's StringBuilder, and a close call that swallows IOException.
 * contains and without both rest on indexOf's linear scan.
 */
package app.util;

import java.io.Closeable;
import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.HashMap;

import javax.annotation.Nullable;

import common.NullSafeEquals;

public final class Helpers {

	/**
	 * Returns null for null sources and a plain copy when nothing is to be removed. The result
	 * array takes toRemove's component type, not the sources' type.
	 */
	public static Object[] without(Object[] sources, Object... toRemove) {
		if (sources == null) {
			return null;
		}
		if (toRemove.length == 0) {
			return Arrays.copyOf(sources, sources.length);
		}
		final Object[] result =
				(Object[])
						Array.newInstance(toRemove.getClass().getComponentType(), sources.length);
		int i = 0;
		if (toRemove.length == 1) {
			final Object element = toRemove[0];
			for (Object source : sources) {
				if (!NullSafeEquals.isEqual(element, source)) {
					result[i++] = source;
				}
			}
		} else {
			for (Object source : sources) {
				if (!contains(toRemove, source)) {
					result[i++] = source;
				}
			}
		}
		// The array is trimmed to the kept count, so sources [a, b, a] minus a gives [b].
		return ((result == null ? false : i != result.length) ? Arrays.copyOf(result, i) : result);
	}

	public static void closeQuietly(@Nullable final Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException ignored) {
			}
		}
	}

	public static boolean contains(Object[] array, Object value) {
		return indexOf(array, value) >= 0;
	}

	/**
	 * Linear scan that returns the first matching index, or -1 when there is none, so with
	 * duplicates the earliest one wins.
	 */
	private static int indexOf(Object[] list, Object o) {
		int i = 0;

		for (int len = list.length; i < len; ++i) {
			if (NullSafeEquals.isEqual(list[i], o)) {
				return i;
			}
		}

		return -1;
	}

	public static void appendArray(StringBuilder sb, Object[] array) {
		for (int i=0,iL=array.length; i<iL; ++i) {
			if (i!=0) sb.append(",");
			sb.append(array[i].toString());
		}
	}

	public static void appendMap(StringBuilder sb, HashMap<String,String> map) {
		sb.append("{");
		for (String key : map.keySet()) {
			// A comma goes before each entry except the first, which is detected by the builder
			// still ending in the opening brace.
			if (sb.charAt(sb.length()-1)!='{') sb.append(",");
			String value = map.get(key);
			sb.append("\"");
			sb.append(key);
			sb.append("\":");
			// A null value is written as the bare word null, without quotes.
			if (value==null) {
				sb.append("null");
				continue;
			}
			sb.append("\"");
			sb.append(value);
			sb.append("\"");
		}
		sb.append("}");
	}
}
