/*
 * Checks the frame format CommandMessage builds and parses. A frame is an 8-byte header, a type
 * byte at index 8, the total length at 9, and a checksum at 10 that makes all bytes sum to zero,
 * with parameters from index 11. Frames are built from an EventType and a parameter, and parsed
 * from a buffer that may hold stray bytes or a partial frame. Parsed frames are validated by
 * checksum and length. Settings replies decode into ResponseContainer, which also round-trips
 * through a Parcel. The last test checks BluetoothProxy's state when an old link's reader ends
 * after a new link has opened.
 */
package com.zennolor.psn.android.dect.LinktoCell.communicate;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Parcel;

import com.zennolor.psn.android.dect.LinktoCell.AppTestRunner;

import org.apache.http.util.ByteArrayBuffer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import standin.DectBaseUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(AppTestRunner.class)
public class CommandMessageTest {
    /**
     * Returns the parameter bytes that follow the 11 fixed bytes of header, type, length and
     * checksum.
     */
    private static byte[] params(CommandMessage message) {
        byte[] bytes = message.getBytes();
        return Arrays.copyOfRange(bytes, 11, bytes.length);
    }

    /**
     * Builds a ResponseContainer shaped as a set-settings request carries it.
     */
    private static ResponseContainer settings(boolean cellOnly, String international, String country, String access) {
        ResponseContainer settings = new ResponseContainer();
        settings.setCellOnlyMode(cellOnly);
        settings.setInternationalCode(international);
        settings.setCountryCode(country);
        settings.setNationalAccessCode(access);
        return settings;
    }

    /** A received frame: the built one with its type byte replaced and its checksum made anew. */
    private static byte[] reply(EventType request, int type, Object param) {
        // The clone keeps the edits off the array getBytes returned. The checksum is zeroed first
        // so the old value drops out of the sum, then set to the negated sum so the frame totals
        // zero modulo 256.
        byte[] bytes = CommandMessage.getInstance(request, param).getBytes().clone();
        bytes[8] = (byte) type;
        bytes[10] = 0;
        bytes[10] = (byte) -DectBaseUnit.sum(bytes);
        return bytes;
    }

    @Test
    public void builtFramesCarryHeaderTypeLengthAndAZeroChecksum() {
        CommandMessage get = CommandMessage.getInstance(EventType.EVENT_TYPE_GET_SETTINGS_REQUEST, null);
        CommandMessage alert = CommandMessage.getInstance(EventType.EVENT_TYPE_SMS, "0123");
        CommandMessage time = CommandMessage.getInstance(EventType.EVENT_TYPE_TIME_ADJUST, new java.util.Date(0));
        CommandMessage set = CommandMessage.getInstance(EventType.EVENT_TYPE_SET_SETTINGS_REQUEST,
                settings(true, "00", "44", "0"));

        for (CommandMessage message : new CommandMessage[] {get, alert, time, set}) {
            byte[] bytes = message.getBytes();
            assertArrayEquals(DectBaseUnit.HEADER, Arrays.copyOf(bytes, 8));
            // The length byte counts the whole frame, header included, not just the parameters.
            assertEquals(bytes.length, bytes[9]);
            assertEquals(0, DectBaseUnit.sum(bytes) & 0xFF);
        }
        assertEquals(11, get.getBytes().length);
        assertEquals((byte) 0x82, get.getBytes()[8]);
        // An alert carries its event code, the text length and then the text: SMS is 0x03, and
        // "0123" gives length 4.
        assertArrayEquals(new byte[] {0x03, 4, '0', '1', '2', '3'}, params(alert));
        assertEquals(EventType.EVENT_TYPE_SMS, alert.getEventType());
        // A date becomes ten bytes of parameters.
        assertEquals(10, params(time).length);
        // Settings layout: the cell-only flag (1 for true), then the international, country and
        // national access codes. Each code sits in a four-byte field padded with zeros, 13 bytes
        // in all.
        assertArrayEquals(new byte[] {1, '0', '0', 0, 0, '4', '4', 0, 0, '0', 0, 0, 0}, params(set));
    }

    @Test
    public void alertTextIsCutAt32BytesWithoutSplittingACharacter() {
        String ascii = "abcdefghijklmnopqrstuvwxyz01234"; // 31 bytes
        byte[] split = params(CommandMessage.getInstance(EventType.EVENT_TYPE_EMAIL, ascii + "\u00e9xyz"));
        byte[] whole = params(CommandMessage.getInstance(EventType.EVENT_TYPE_EMAIL, ascii + "XYZ"));
        byte[] none = params(CommandMessage.getInstance(EventType.EVENT_TYPE_BATTERY, null));

        // The é takes the two UTF-8 bytes at offsets 31 and 32, so a 32-byte cut would split it.
        // The text stops at 31 bytes and the rest is dropped.
        assertEquals(31, split[1]);
        assertEquals(ascii, new String(split, 2, split.length - 2, StandardCharsets.UTF_8));
        // With plain ASCII all 32 bytes fit, ending at X.
        assertEquals(32, whole[1]);
        assertEquals(ascii + "X", new String(whole, 2, 32, StandardCharsets.UTF_8));
        // No text gives a zero length and no text bytes.
        assertArrayEquals(new byte[] {0x07, 0}, none);
    }

    @Test
    public void aFrameSplitOverReadsIsFoundAfterStrayBytes() {
        // Type 0x83 is read back as the get-settings reply.
        byte[] frame = reply(EventType.EVENT_TYPE_SET_SETTINGS_REQUEST, 0x83, settings(true, "00", "44", "0"));
        ByteArrayBuffer buffer = new ByteArrayBuffer(8);
        // Stray lead bytes: the first two header bytes and then 0x00. The parser has to skip this
        // false start and find the real header later.
        buffer.append(new byte[] {DectBaseUnit.HEADER[0], DectBaseUnit.HEADER[1], 0x00}, 0, 3);

        // Every prefix short of the last byte yields null, so the parser waits for the full
        // declared length.
        for (int i = 0; i < frame.length - 1; i++) {
            buffer.append(frame[i]);
            assertNull(CommandMessage.getInstance(buffer));
        }
        buffer.append(frame[frame.length - 1]);
        CommandMessage received = CommandMessage.getInstance(buffer);

        assertTrue(received.isValid());
        // The parsed message holds exactly the frame, without the stray lead bytes.
        assertArrayEquals(frame, received.getBytes());
        assertEquals(EventType.EVENT_TYPE_GET_SETTINGS_REPLY, received.getEventType());
    }

    @Test
    public void aBadChecksumOrAShortLengthIsInvalid() {
        byte[] frame = reply(EventType.EVENT_TYPE_GET_SETTINGS_REQUEST, 0x85, null);
        // Adding one to the checksum leaves the byte sum at 1 instead of zero.
        frame[10]++;
        ByteArrayBuffer bad = new ByteArrayBuffer(16);
        bad.append(frame, 0, frame.length);
        assertFalse(CommandMessage.getInstance(bad).isValid());

        byte[] shortFrame = reply(EventType.EVENT_TYPE_GET_SETTINGS_REQUEST, 0x85, null);
        // A length of 0 is below the 11 fixed bytes. The checksum is redone so that only the
        // length makes the frame invalid.
        shortFrame[9] = 0;
        shortFrame[10] = 0;
        shortFrame[10] = (byte) -DectBaseUnit.sum(shortFrame);
        ByteArrayBuffer tooShort = new ByteArrayBuffer(16);
        tooShort.append(shortFrame, 0, shortFrame.length);
        assertFalse(CommandMessage.getInstance(tooShort).isValid());
    }

    @Test
    public void settingsRepliesAndParcelsKeepTheFieldLayout() {
        // A reply is the result byte followed by the settings as the app sends them.
        byte[] sent = params(CommandMessage.getInstance(EventType.EVENT_TYPE_SET_SETTINGS_REQUEST,
                settings(true, "0F1", "44", "1234")));
        // body[0] stays 0, which the read below takes as RESULT_OK, and the sent settings follow
        // it.
        byte[] body = new byte[1 + sent.length];
        System.arraycopy(sent, 0, body, 1, sent.length);
        byte[] frame = new byte[11 + body.length];
        System.arraycopy(DectBaseUnit.HEADER, 0, frame, 0, 8);
        frame[8] = (byte) 0x83;
        frame[9] = (byte) frame.length;
        System.arraycopy(body, 0, frame, 11, body.length);
        // The sum is taken while frame[10] is still zero, so storing its negation brings the total
        // to zero.
        frame[10] = (byte) -DectBaseUnit.sum(frame);

        ResponseContainer read = new CommandMessage(frame).getResponceContent();
        assertEquals(ResponseContainer.RESULT_OK, read.getResult());
        assertTrue(read.isCellOnlyMode());
        assertEquals("0F1", read.getInternationalCode());
        assertEquals("44", read.getCountryCode());
        assertEquals("1234", read.getNationalAccessCode());

        // With RESULT_NG the settings fields are not read and stay null.
        frame[11] = ResponseContainer.RESULT_NG;
        ResponseContainer refused = new CommandMessage(frame).getResponceContent();
        assertEquals(ResponseContainer.RESULT_NG, refused.getResult());
        assertEquals(null, refused.getInternationalCode());

        Parcel parcel = Parcel.obtain();
        read.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        ResponseContainer copy = ResponseContainer.CREATOR.createFromParcel(parcel);
        // The copy read from the Parcel is compared with the original by toString.
        assertEquals(read.toString(), copy.toString());
        parcel.recycle();
    }

    @Test
    public void aClosedLinksLateEndLeavesTheNextLinkUp() throws Exception {
        // An unpaired address is enough, since DectBaseUnit.nextSocket supplies the socket that
        // sendMessage connects through.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        BluetoothProxy proxy = new BluetoothProxy();
        AtomicInteger disconnects = new AtomicInteger();
        proxy.setConnectionListener(new BluetoothProxy.ConnectionListener() {
            @Override
            public void onDisconnected() {
                disconnects.incrementAndGet();
            }

            @Override
            public boolean onInput(ByteArrayBuffer buffer) {
                return true;
            }
        });
        CommandMessage get = CommandMessage.getInstance(EventType.EVENT_TYPE_GET_SETTINGS_REQUEST, null);
        ShadowBluetoothSocket first = DectBaseUnit.nextSocket(device);
        assertTrue(proxy.sendMessage(device, get));
        // Fetches the first link's reader thread by reflection so that the test can wait for it to
        // end.
        Thread firstReader = ReflectionHelpers.getField(proxy, "mRunningConnection");
        proxy.close();
        ShadowBluetoothSocket second = DectBaseUnit.nextSocket(device);
        assertTrue(proxy.sendMessage(device, get));

        // Closing the first socket's feed ends its reader. join waits up to five seconds for it.
        first.getInputStreamFeeder().close();
        firstReader.join(5000);
        // The late end of the old reader leaves the second link connected and reports no
        // disconnect.
        assertEquals(BluetoothProxy.STATE_CONNECTED, proxy.getState());
        assertEquals(0, disconnects.get());

        // Ending the current link does report a disconnect. The loop polls until the listener runs
        // on the reader thread, after which the state is NONE.
        second.getInputStreamFeeder().close();
        while (disconnects.get() == 0) {
            Thread.sleep(5);
        }
        assertEquals(BluetoothProxy.STATE_NONE, proxy.getState());
    }
}
