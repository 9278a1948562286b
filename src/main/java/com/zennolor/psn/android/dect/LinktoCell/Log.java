/*
 * Formats debug log lines describing method calls, entries and exits, and writes each one through
 * android.util.Log.d. Callers wrap arguments with p(...) and return values with ret(...). These
 * produce Param or ComprehensiveValue objects, where valuePointer records which typed slot holds
 * the value. The private method() helper renders "name(type(value), ...)", and appendValue
 * dispatches on valuePointer. Integer slots are printed through an IntegerType that chooses
 * decimal, hex or zero-padded binary text. Byte arrays get a compact hex form from bytesToString.
 */
package com.zennolor.psn.android.dect.LinktoCell;

import java.util.Arrays;

/**
 * Log utility.
 */
public class Log {
	/**
	 * Neither flag is read anywhere in this class.
	 */
	public static final boolean DEBUG = false;
	public static final boolean TEST = false;

	public static final String TAG = "Log";

	private Log() {
		// utilities
	}

	/**
	 * Each constant renders the four integer widths in one style; ComprehensiveValue uses NATIVE
	 * unless another is given.
	 */
	public enum IntegerType {
		NATIVE() {
			@Override
			public void append(StringBuilder builder, byte v) {
				builder.append(v);
			}

			@Override
			public void append(StringBuilder builder, short v) {
				builder.append(v);
			}

			@Override
			public void append(StringBuilder builder, int v) {
				builder.append(v);
			}

			@Override
			public void append(StringBuilder builder, long v) {
				builder.append(v);
			}
		},
		HEX() {
			@Override
			public void append(StringBuilder builder, byte v) {
				// Masking stops sign extension, so (byte)-1 prints as 0xff rather than 0xffffffff;
				// the short overload masks to 16 bits the same way.
				builder.append(String.format("0x%02x", (v & 0xff)));
			}

			@Override
			public void append(StringBuilder builder, short v) {
				builder.append(String.format("0x%04x", (v & 0xffff)));
			}

			@Override
			public void append(StringBuilder builder, int v) {
				// %x already prints int and long in two's complement at full width, so -1 gives
				// 0xffffffff with no mask needed.
				builder.append(String.format("0x%08x", (v)));
			}

			@Override
			public void append(StringBuilder builder, long v) {
				builder.append(String.format("0x%016x", (v)));
			}
		},
		BINARY() {
			@Override
			public void append(StringBuilder builder, byte v) {
				// Integer.toBinaryString sign-extends a negative byte to 32 digits. So for -1 the
				// padding count max(0, 8-32) is 0 and only the last 8 digits are kept, giving
				// "b11111111". For 5, "101" gets 5 zeros of padding: "b00000101".
				String s = Integer.toBinaryString(v);
				builder.append('b');
				char[] cs = new char[8];
				Arrays.fill(cs, '0');
				builder.append(cs, 0, Math.max(0, 8 - s.length()));
				builder.append(s, Math.max(0, s.length() - 8), s.length());
			}

			@Override
			public void append(StringBuilder builder, short v) {
				// Same pad-then-truncate scheme at 16 bits; a negative short also yields 32
				// digits, trimmed to its low 16.
				String s = Integer.toBinaryString(v);
				builder.append('b');
				char[] cs = new char[16];
				Arrays.fill(cs, '0');
				builder.append(cs, 0, Math.max(0, 16 - s.length()));
				builder.append(s, Math.max(0, s.length() - 16), s.length());
			}

			@Override
			public void append(StringBuilder builder, int v) {
				String s = Integer.toBinaryString(v);
				builder.append('b');
				char[] cs = new char[32];
				Arrays.fill(cs, '0');
				builder.append(cs, 0, Math.max(0, 32 - s.length()));
				builder.append(s, Math.max(0, s.length() - 32), s.length());
			}

			@Override
			public void append(StringBuilder builder, long v) {
				String s = Long.toBinaryString(v);
				builder.append('b');
				char[] cs = new char[64];
				Arrays.fill(cs, '0');
				builder.append(cs, 0, Math.max(0, 64 - s.length()));
				builder.append(s, Math.max(0, s.length() - 64), s.length());
			}
		};

		public abstract void append(StringBuilder builder, byte v);

		public abstract void append(StringBuilder builder, short v);

		public abstract void append(StringBuilder builder, int v);

		public abstract void append(StringBuilder builder, long v);
	}

	/**
	 * The p overloads mirror the Param constructors; an overload with no value yields a parameter
	 * printed by its type label alone.
	 */
	public static Param p(String type) {
		return new Param(type);
	}

	public static Param p(String type, boolean value) {
		return new Param(type, value);
	}

	public static Param p(String type, byte value) {
		return new Param(type, value);
	}

	public static Param p(String type, short value) {
		return new Param(type, value);
	}

	public static Param p(String type, int value) {
		return new Param(type, value);
	}

	public static Param p(String type, long value) {
		return new Param(type, value);
	}

	public static Param p(String type, byte value, IntegerType exp) {
		return new Param(type, value, exp);
	}

	public static Param p(String type, short value, IntegerType exp) {
		return new Param(type, value, exp);
	}

	public static Param p(String type, int value, IntegerType exp) {
		return new Param(type, value, exp);
	}

	public static Param p(String type, long value, IntegerType exp) {
		return new Param(type, value, exp);
	}

	public static Param p(String type, Object value) {
		return new Param(type, value);
	}

	public static ComprehensiveValue ret(boolean value) {
		return new ComprehensiveValue(value);
	}

	public static ComprehensiveValue ret(byte value) {
		return new ComprehensiveValue(value);
	}

	public static ComprehensiveValue ret(short value) {
		return new ComprehensiveValue(value);
	}

	public static ComprehensiveValue ret(int value) {
		return new ComprehensiveValue(value);
	}

	public static ComprehensiveValue ret(long value) {
		return new ComprehensiveValue(value);
	}

	public static ComprehensiveValue ret(byte value, IntegerType exp) {
		return new ComprehensiveValue(value, exp);
	}

	public static ComprehensiveValue ret(short value, IntegerType exp) {
		return new ComprehensiveValue(value, exp);
	}

	public static ComprehensiveValue ret(int value, IntegerType exp) {
		return new ComprehensiveValue(value, exp);
	}

	public static ComprehensiveValue ret(long value, IntegerType exp) {
		return new ComprehensiveValue(value, exp);
	}

	public static ComprehensiveValue ret(Object value) {
		return new ComprehensiveValue(value);
	}

	/**
	 * All methodCall overloads end in the five-argument form. Example: methodCall("T", "connect",
	 * ret(true), p("int", 3)) logs "CALL connect(int(3)) called. returns true".
	 */
	public static void methodCall(String tag, String methodName, Param... params) {
		methodCall(tag, null, methodName, null, params);
	}

	public static void methodCall(String tag, String msg, String methodName, Param... params) {
		methodCall(tag, msg, methodName, null, params);
	}

	public static void methodCall(String tag, String methodName, ComprehensiveValue value, Param... params) {
		methodCall(tag, null, methodName, value, params);
	}

	public static void methodCall(String tag, String msg, String methodName, ComprehensiveValue value, Param... params) {
		StringBuilder builder = new StringBuilder();
		builder.append("CALL ");
		method(builder, methodName, params);
		builder.append(" called");
		if (value != null) {
			builder.append(". ");
			builder.append("returns ");
			appendValue(builder, value);
		}
		if (msg != null) {
			builder.append(". ");
			builder.append(msg);
		}
		android.util.Log.d(tag, builder.toString());
	}

	public static void methodIn(String tag, String methodName, Param... params) {
		methodIn(tag, null, methodName, params);
	}

	public static void methodIn(String tag, String msg, String methodName, Param... params) {
		StringBuilder builder = new StringBuilder();
		// Two spaces keep "IN  " the same width as "CALL" and "OUT ".
		builder.append("IN  ");
		method(builder, methodName, params);
		if (msg != null) {
			builder.append(". ");
			builder.append(msg);
		}
		android.util.Log.d(tag, builder.toString());
	}

	public static void methodOut(String tag, String methodName, Param... params) {
		methodOut(tag, null, methodName, null, params);
	}

	public static void methodOut(String tag, String methodName, ComprehensiveValue value, Param... params) {
		methodOut(tag, null, methodName, value, params);
	}

	public static void methodOut(String tag, String msg, String methodName, Param... params) {
		methodOut(tag, msg, methodName, null, params);
	}

	/**
	 * Unlike methodCall, the return value follows after a plain space. Example: ret(10, HEX) gives
	 * "OUT foo() returns 0x0000000a".
	 */
	public static void methodOut(String tag, String msg, String methodName, ComprehensiveValue value, Param... params) {
		StringBuilder builder = new StringBuilder();
		builder.append("OUT ");
		method(builder, methodName, params);
		if (value != null) {
			builder.append(" ");
			builder.append("returns ");
			appendValue(builder, value);
		}
		if (msg != null) {
			builder.append(". ");
			builder.append(msg);
		}
		android.util.Log.d(tag, builder.toString());
	}

	public static void message(String tag, String msg) {
		android.util.Log.d(tag, msg);
	}

	public static void message(String tag, String msg, Throwable tr) {
		android.util.Log.d(tag, msg, tr);
	}

	/**
	 * No prefix is added; when msg is non-null it follows the method text after a single space.
	 */
	public static void message(String tag, String msg, String methodName, Param... params) {
		StringBuilder builder = new StringBuilder();
		method(builder, methodName, params);
		if (msg != null) {
			builder.append(' ');
			builder.append(msg);
		}
		android.util.Log.d(tag, builder.toString());
	}

	/**
	 * A Param with no value (valuePointer null) prints as its bare type label; others print as
	 * type(value), separated by ", ".
	 */
	private static void method(StringBuilder builder, String methodName, Param... params) {
		builder.append(methodName);
		builder.append('(');
		for (int i = 0, size = params.length; i < size; ++i) {
			if (i != 0) {
				builder.append(", ");
			}
			Param p = params[i];
			builder.append(p.type);
			if (p.valuePointer != null) {
				builder.append('(');
				appendValue(builder, p);
				builder.append(')');
			}
		}
		builder.append(')');
	}

	private static void appendValue(StringBuilder builder, ComprehensiveValue value) {
		// Object values dispatch on runtime type. CharSequences are quoted, byte[] goes through
		// bytesToString, and other primitive arrays go through Arrays.toString. Anything else,
		// including null, uses StringBuilder.append, which prints "null" for null. A null
		// valuePointer matches no branch and appends nothing.
		if (value.valuePointer == Object.class) {
			if (value.value instanceof CharSequence) {
				builder.append('"');
				builder.append(value.value);
				builder.append('"');
			} else if (value.value instanceof boolean[]) {
				builder.append(Arrays.toString((boolean[])value.value));
			} else if (value.value instanceof byte[]) {
				builder.append(bytesToString((byte[]) value.value));
			} else if (value.value instanceof short[]) {
				builder.append(Arrays.toString((short[])value.value));
			} else if (value.value instanceof int[]) {
				builder.append(Arrays.toString((int[])value.value));
			} else if (value.value instanceof long[]) {
				builder.append(Arrays.toString((long[])value.value));
			} else {
				builder.append(value.value);
			}
		} else if (value.valuePointer == boolean.class) {
			builder.append(value.boolValue);
		} else if (value.valuePointer == byte.class) {
			value.exp.append(builder, value.byteValue);
		} else if (value.valuePointer == short.class) {
			value.exp.append(builder, value.shortValue);
		} else if (value.valuePointer == int.class) {
			value.exp.append(builder, value.intValue);
		} else if (value.valuePointer == long.class) {
			value.exp.append(builder, value.longValue);
		}
	}

	/**
	 * Adds the label printed before the parenthesised value.
	 */
	public static class Param extends ComprehensiveValue {
		String type;

		public Param(String type) {
			this.type = type;
		}

		public Param(String type, Object value) {
			super(value);
			this.type = type;
		}

		public Param(String type, boolean value) {
			super(value);
			this.type = type;
		}

		public Param(String type, byte value) {
			super(value);
			this.type = type;
		}

		public Param(String type, short value) {
			super(value);
			this.type = type;
		}

		public Param(String type, int value) {
			super(value);
			this.type = type;
		}

		public Param(String type, long value) {
			super(value);
			this.type = type;
		}

		public Param(String type, byte value, IntegerType exp) {
			super(value, exp);
			this.type = type;
		}

		public Param(String type, short value, IntegerType exp) {
			super(value, exp);
			this.type = type;
		}

		public Param(String type, int value, IntegerType exp) {
			super(value, exp);
			this.type = type;
		}

		public Param(String type, long value, IntegerType exp) {
			super(value, exp);
			this.type = type;
		}
	}

	public static class ComprehensiveValue {
		/**
		 * Marks which one of the slots below holds the value (a primitive class or Object.class);
		 * null means no value at all.
		 */
		Class< ?> valuePointer;

		boolean boolValue;
		byte byteValue;
		short shortValue;
		int intValue;
		long longValue;

		Object value;
		/**
		 * setExp maps a null style to NATIVE, so appendValue never sees a null exp.
		 */
		IntegerType exp = IntegerType.NATIVE;

		public ComprehensiveValue() {
			valuePointer = null;
		}

		public ComprehensiveValue(byte value) {
			this.byteValue = value;
			this.valuePointer = byte.class;
		}

		public ComprehensiveValue(byte value, IntegerType exp) {
			this.byteValue = value;
			this.valuePointer = byte.class;
			setExp(exp);
		}

		public ComprehensiveValue(int value) {
			this.intValue = value;
			this.valuePointer = int.class;
		}

		public ComprehensiveValue(int value, IntegerType exp) {
			this.intValue = value;
			this.valuePointer = int.class;
			setExp(exp);
		}

		public ComprehensiveValue(long value) {
			this.longValue = value;
			this.valuePointer = long.class;
		}

		public ComprehensiveValue(long value, IntegerType exp) {
			this.longValue = value;
			this.valuePointer = long.class;
			setExp(exp);
		}

		public ComprehensiveValue(Object value) {
			this.value = value;
			this.valuePointer = Object.class;
		}

		public ComprehensiveValue(short value) {
			this.shortValue = value;
			this.valuePointer = short.class;
		}

		public ComprehensiveValue(short value, IntegerType exp) {
			this.shortValue = value;
			this.valuePointer = short.class;
			setExp(exp);
		}

		public ComprehensiveValue(boolean value) {
			this.boolValue = value;
			this.valuePointer = boolean.class;
		}

		private void setExp(IntegerType exp) {
			this.exp = exp == null ? IntegerType.NATIVE : exp;
		}
	}

	/**
	 * Returns "{null}" for null and "{}" for an empty array. Example: {10, -1} becomes "{0a ff}".
	 */
	public static String bytesToString(byte[] values) {
		if (values == null) {
			return "{null}";
		}
		StringBuilder builder = new StringBuilder();
		builder.append("{");
		for (int i = 0, size = values.length; i < size; ++i) {
			if (i != 0) {
				builder.append(' ');
			}
			// The mask and the nibble split make every byte exactly two lowercase hex digits;
			// Integer.toHexString(v) alone would print 10 as just "a".
			int v = (values[i] & 0xff);
			builder.append(Integer.toHexString(((v >>> 4) & 0x0f)));
			builder.append(Integer.toHexString((v & 0x0f)));
		}
		builder.append('}');
		return builder.toString();
	}
}
