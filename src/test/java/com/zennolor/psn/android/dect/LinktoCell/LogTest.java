/*
 * Checks the text Log produces for call, entry, exit and plain messages, and how its parameter
 * helpers render values. Each assertion reads back the newest line Robolectric recorded under the
 * tag "t".
 */
package com.zennolor.psn.android.dect.LinktoCell;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(AppTestRunner.class)
public class LogTest {

    /**
     * Returns the message of the newest entry logged under the tag. It throws if nothing was
     * logged under that tag.
     */
    private static String last(String tag) {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
        return logs.get(logs.size() - 1).msg;
    }

    @Test
    public void callsInAndOutAreFormatted() {
        Log.methodCall("t", "send", Log.ret(true), Log.p("type"), Log.p("id", 5), Log.p("name", "ab"));
        assertEquals("CALL send(type, id(5), name(\"ab\")) called. returns true", last("t"));
        Log.methodCall("t", "done", "stop", Log.p("x", (Object) null));
        assertEquals("CALL stop(x(null)) called. done", last("t"));
        Log.methodIn("t", "open");
        assertEquals("IN  open()", last("t"));
        // The byte array prints as lowercase hex pairs in braces, so 10 and -1 become 0a and ff.
        Log.methodOut("t", "why", "open", Log.ret((Object) new int[] {1, 2}), Log.p("b", new byte[] {10, -1}));
        assertEquals("OUT open(b({0a ff})) returns [1, 2]. why", last("t"));
        Log.message("t", "note", "run", Log.p("n", 3L));
        assertEquals("run(n(3)) note", last("t"));
    }

    @Test
    public void hexAndBinaryFormsAndBytes() {
        // HEX pads to the full width of the value's type: two digits for a byte, four for a short,
        // eight for an int and sixteen for a long. So int -1 prints as 0xffffffff.
        Log.methodCall("t", "f", Log.p("a", (byte) -1, Log.IntegerType.HEX), Log.p("b", -1, Log.IntegerType.HEX),
                Log.p("c", (short) 10, Log.IntegerType.HEX), Log.p("d", 1L, Log.IntegerType.HEX));
        assertEquals("CALL f(a(0xff), b(0xffffffff), c(0x000a), d(0x0000000000000001)) called", last("t"));
        // BINARY pads the same way, and a null form prints plain decimal.
        Log.methodCall("t", "g", Log.p("a", (byte) 5, Log.IntegerType.BINARY), Log.p("b", (byte) -1, Log.IntegerType.BINARY),
                Log.p("c", (short) -2, Log.IntegerType.BINARY), Log.p("d", 3, null));
        assertEquals("CALL g(a(b00000101), b(b11111111), c(b1111111111111110), d(3)) called", last("t"));
        assertEquals("{null}", Log.bytesToString(null));
        assertEquals("{}", Log.bytesToString(new byte[0]));
    }
}
