/*
 * List of strings with varargs add overloads that turn each value into text with String.valueOf,
 * and join, which concatenates the entries with a separator; toString joins them with nothing in
 * between.
 */
package jp.talvalin.java.util;

import java.util.Iterator;
import java.util.LinkedList;

public class TextBuilder extends LinkedList<String> {
	private static final long serialVersionUID = 1L;

	public void add(String... strs) {
		for (String str : strs) {
			// With one String argument this resolves to LinkedList.add(String), not back to this
			// varargs method.
			add(str);
		}
	}

	public void add(char... strs) {
		for (char str : strs) {
			add(String.valueOf(str));
		}
	}
	
	public void add(char[]... strs) {
		for (char[] str : strs) {
			// Each array becomes its characters as one entry; for example, {'a','b'} adds "ab".
			add(String.valueOf(str));
		}
	}

	public void add(boolean... strs) {
		for (boolean str : strs) {
			add(String.valueOf(str));
		}
	}

	public void add(int... strs) {
		for (int str : strs) {
			add(String.valueOf(str));
		}
	}

	public void add(double... strs) {
		for (double str : strs) {
			add(String.valueOf(str));
		}
	}

	public void add(long... strs) {
		for (long str : strs) {
			add(String.valueOf(str));
		}
	}

	public void add(float... strs) {
		for (float str : strs) {
			add(String.valueOf(str));
		}
	}	
	
	public void add(Object... strs) {
		for (Object str : strs) {
			// A null element is added as the text "null".
			add(String.valueOf(str));
		}
	}

	/**
	 * For example, entries "a", "b" and "c" joined with ", " give "a, b, c"; an empty list gives
	 * "".
	 */
	public String join(String glue) {
		StringBuffer buf = new StringBuffer();
		Iterator<String> iter = this.iterator();
		if (iter.hasNext()) {
			buf.append(iter.next());
			while (iter.hasNext()) {
				buf.append(glue).append(iter.next());
			}
		}
		
		return buf.toString();
	}

	@Override
	public String toString() {
		return this.join("");
	}
}
