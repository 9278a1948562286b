package com.zennolor.psn.android.dect.LinktoCell.communicate;

import com.zennolor.psn.android.dect.LinktoCell.Log;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.apache.http.util.ByteArrayBuffer;

/**
 * Message model class for Bluetooth.
 */
public class CommandMessage {
    private static final String TAG = "CommandMessage";

    /**
     * Header information.
     */
    private final static byte[] COMMAND_HEADER = new byte[] {
            0x50, 0x61, 0x6E, 0x61, 0x43, 0x6D, 0x64, 0x3A /* (PanaCmd:) */
    };
    /**
     * Wire layout: header bytes 0-7, command type 8, total length 9, checksum 10, parameters from
     * 11.
     */
    private final static int LENGTH_INDEX_IN_INPUT = COMMAND_HEADER.length + 1;
    private final static int PARAM_START_POSITION = COMMAND_HEADER.length + 3;
    /**
     * Upper bound on the encoded package parameter, so its length fits in one byte.
     */
    private final static int COMMAND_PARAM_MAX_LENGTH = 32;

    /**
     * The type of available event that corresponds to header type for a transaction.
     */
    /*
     package*/ static final byte EVENT_TYPE_PACKAGE = (byte) 0x80;
    /*
     package*/ static final byte EVENT_TYPE_TIME_ADJUST = (byte) 0x81;
    /*
     package*/ static final byte EVENT_TYPE_GET_SETTINGS_REQUEST = (byte) 0x82;
    /*
     package*/ static final byte EVENT_TYPE_GET_SETTINGS_REPLY = (byte) 0x83;
    /*
     package*/ static final byte EVENT_TYPE_SET_SETTINGS_REQUEST = (byte) 0x84;
    /*
     package*/ static final byte EVENT_TYPE_SET_SETTINGS_REPLY = (byte) 0x85;

    /**
     * Command data for transmission.
     */
    private boolean mValidity = true;
    private byte[] mBytes;
    /**
     * Always 10 ASCII digits, for example minute-resolution year to minute.
     */
    private static final String COMMAND_DATE_FORMAT = "yyMMddHHmm";

    /**
     * Constructor.
     *
     * @param bytes the bytes to be stored
     */
    public CommandMessage(byte[] bytes) {
        mBytes = bytes;
    }

    /**
     * Create a transmit command instance. For {@link #EVENT_TYPE_PACKAGE} the parameter text is
     * truncated to 32 bytes and preceded by the event type and its length. For types without a
     * parameter format, only header information is recorded.
     *
     * @param type Command type.
     * @param param Parameter of the above mentioned command; a date for
     *            {@link #EVENT_TYPE_TIME_ADJUST}.
     * @return Message model class instance for Bluetooth.
     */
    static CommandMessage getInstance(EventType type, Object param) {
        // convert from data type.
        byte[] dataBytes = null;
        byte eventType = type.getMsgId();
        switch (eventType) {
            case EVENT_TYPE_TIME_ADJUST:
                // Locale.US keeps the digits ASCII. DateFormat.format accepts only a Date or
                // Number, so any other param throws. The 10 resulting bytes give a 21-byte
                // message.
                SimpleDateFormat format = new SimpleDateFormat(COMMAND_DATE_FORMAT,
                        Locale.US);
                String timeString = format.format(param);
                dataBytes = timeString.getBytes();
                break;
            case EVENT_TYPE_PACKAGE:
                // A null param gives an empty text and the data bytes [type, 0].
                String eventParam = "";
                if (param != null) {
                    eventParam = param.toString();
                }
                byte[] tempBytes = eventParam.getBytes();
                // Cutting at 32 bytes can split a multibyte character, and the decoded tail then
                // no longer matches the source. Example: 31 ASCII bytes followed by a 2-byte
                // character decode to 31 chars plus a replacement char. The loop stops at 31, 31
                // differs from 32, so the first 31 chars are re-encoded into 31 bytes. When
                // nothing is split, the 32 cut bytes are used as they are.
                if (tempBytes.length > COMMAND_PARAM_MAX_LENGTH) {
                    byte[] truncateBytes = new byte[COMMAND_PARAM_MAX_LENGTH];
                    System.arraycopy(tempBytes, 0, truncateBytes, 0, COMMAND_PARAM_MAX_LENGTH);
                    String truncateString = new String(truncateBytes);
                    // There are cases where the MSB byte of the UTF-8 array is truncated.
                    int byteLength = truncateString.length();
                    int lengthOfMin = Math.min(truncateString.length(), eventParam.length());
                    for (; lengthOfMin != 0; lengthOfMin--) {
                        if (truncateString.charAt(lengthOfMin - 1) == eventParam
                                .charAt(lengthOfMin - 1)) {
                            break;
                        }
                    }
                    // -> lengthOfMin is excluded final NG code.
                    if (lengthOfMin != byteLength) {
                        eventParam = eventParam.substring(0, lengthOfMin);
                        tempBytes = eventParam.getBytes();
                    } else {
                        tempBytes = truncateBytes;
                    }
                }
                // Data layout: event type, parameter byte count (0 to 32), then the parameter
                // bytes.
                dataBytes = new byte[2 + tempBytes.length];
                System.arraycopy(tempBytes, 0, dataBytes, 2, tempBytes.length);
                dataBytes[0] = type.getEventType();
                dataBytes[1] = (byte) tempBytes.length;
                break;
            // No data, so the message is the 11-byte frame alone.
            case EVENT_TYPE_GET_SETTINGS_REQUEST:
                // NOP
                break;
            case EVENT_TYPE_SET_SETTINGS_REQUEST:
                // Always 13 data bytes, giving a 24-byte message.
                dataBytes = getBytesFrom(param);
                break;
            // Any other type is sent as the bare 11-byte frame.
            default:
        }

        int length = (dataBytes == null) ? 0 : dataBytes.length;
        int offset = COMMAND_HEADER.length;
        // Example: a package with a 5-byte parameter gives 11 + 2 + 5 = 18 bytes. The longest
        // package message is 45 bytes, which fits the one-byte length field.
        int msgLength = PARAM_START_POSITION + length;

        // Build the message: header, command type, length, checksum and parameters.
        byte[] msg = new byte[msgLength];
        System.arraycopy(COMMAND_HEADER, 0, msg, 0, offset);

        if (length != 0) {
            System.arraycopy(dataBytes, 0, msg, PARAM_START_POSITION, length);
        }

        msg[offset] = type.getMsgId(); // Command type
        msg[offset + 1] = (byte) msg.length;

        // Calculate the check sum.
        int checkSumTemp = 0;
        // Summed while the checksum byte is still 0. Negating makes all bytes total 0 modulo 256,
        // which is what the receiver checks. Example: a sum of 0x1234 gives a checksum of 0xCC,
        // and 0x34 + 0xCC = 0x100. Signed and unsigned sums agree modulo 256.
        for (byte eachMsgByte : msg) {
            checkSumTemp = checkSumTemp + eachMsgByte;
        }
        msg[offset + 2] = (byte) (-checkSumTemp); // checksum

        return new CommandMessage(msg);
    }

    /**
     * Create a receive command instance.
     *
     * @param byteBuffer Receive byte array data
     * @return Message model class instance for Bluetooth.
     */
    static CommandMessage getInstance(ByteArrayBuffer byteBuffer) {
        // search PanaCmd:
        int startOffset = -1;
        // With a null buffer startOffset stays -1, and the check below returns before the buffer
        // is touched.
        if (byteBuffer != null) {
            startOffset = indexOf(byteBuffer, COMMAND_HEADER);
        }
        // At least the 11-byte frame must be present from the header start before the length byte
        // is read.
        if ((startOffset < 0) || (byteBuffer.length() < (PARAM_START_POSITION + startOffset))) {
            return null;
        }
        // acquire setting of a bluetooth message length.
        int length = byteBuffer.byteAt(startOffset + LENGTH_INDEX_IN_INPUT) & 0xFF;

        {
            // One past the last byte of the message.
            int offset = startOffset + length;
            if (byteBuffer.length() < offset) {
                // Delay capturing, until the end of the message reaches.
                return null;
            }
            // Bytes before the header and after the message are left out of the result.
            byte[] result = new byte[length];
            System.arraycopy(byteBuffer.buffer(), startOffset, result, 0,
                    Math.min(byteBuffer.length() - startOffset, length));
            CommandMessage newCommand = new CommandMessage(result);
            {
                int sum = 0;
                for (int i = startOffset; i < offset; ++i) {
                    sum += (byteBuffer.byteAt(i) & 0xFF);
                }
                // A length below 11 is invalid even when the sum passes. A length of 0 sums no
                // bytes and would otherwise count as valid.
                if (length < PARAM_START_POSITION) {
                    newCommand.mValidity = false;
                } else if ((sum & 0x00FF) == 0) { // checksum validation
                    newCommand.mValidity = true;
                } else {
                    newCommand.mValidity = false;
                }
            }
            return newCommand;
        }
    }

    /**
     * Get the message validity.
     *
     * @return message validity (true/false)
     */
    public boolean isValid() {
        return mValidity;
    }

    /**
     * Get the message event type.
     *
     * @return the message event type {@link EventType}
     */
    public EventType getEventType() {
        // Needs at least the command type byte after the header.
        if (mBytes == null || mBytes.length <= COMMAND_HEADER.length) {
            return null;
        }
        byte msgId = mBytes[COMMAND_HEADER.length];
        // A package message names its event type in the first parameter byte, index 11. The first
        // EventType in declaration order whose event type matches is returned.
        if (msgId == EVENT_TYPE_PACKAGE) {
            if (mBytes.length <= PARAM_START_POSITION) {
                return null;
            }
            byte eventTypeValue = mBytes[PARAM_START_POSITION];
            for (EventType type : EventType.values()) {
                if (eventTypeValue == type.getEventType()) {
                    return type;
                }
            }
            return null;
        }
        // All other messages are identified by the command type byte itself.
        return EventType.findByMsgId(msgId);
    }

    /**
     * Get the responce data.
     *
     * @return the Responce data of a received message
     */
    public ResponseContainer getResponceContent() {
        EventType eventType = getEventType();
        if (eventType != null) {
            switch (eventType) {
                case EVENT_TYPE_GET_SETTINGS_REPLY: {
                    byte[] rawParam = getRawParam();
                    ResponseContainer result = new ResponseContainer();
                    // With no parameter bytes the container is returned with no result set.
                    if (rawParam.length <= 0) {
                        return result;
                    }
                    byte returnCode = rawParam[0];
                    result.setResult(returnCode);
                    // Details are read only on a zero return code with at least 14 bytes: code,
                    // flag, and three 4-byte fields at offsets 2, 6 and 10. Each field ends at its
                    // first 0 byte or after 4 bytes.
                    if ((returnCode == ResponseContainer.RESULT_OK) && (rawParam.length >= 14)) {
                        result.setCellOnlyMode(rawParam[1] != 0);
                        // International code
                        int length = 0;
                        while (length < 4) {
                            if (rawParam[length + 2] != 0x00) {
                                length++;
                            } else {
                                break;
                            }
                        }
                        result.setInternationalCode(new String(rawParam, 2, length));
                        // Country code
                        length = 0;
                        while (length < 4) {
                            if (rawParam[length + 6] != 0x00) {
                                length++;
                            } else {
                                break;
                            }
                        }
                        result.setCountryCode(new String(rawParam, 6, length));
                        // National access code
                        length = 0;
                        while (length < 4) {
                            if (rawParam[length + 10] != 0x00) {
                                length++;
                            } else {
                                break;
                            }
                        }
                        result.setNationalAccessCode(new String(rawParam, 10, length));
                    }
                    return result;
                }
                case EVENT_TYPE_SET_SETTINGS_REPLY: {
                    byte[] rawParam = getRawParam();
                    ResponseContainer result = new ResponseContainer();
                    if (rawParam.length <= 0) {
                        return result;
                    }
                    result.setResult(rawParam[0]);
                    return result;
                }
                default:
                    return null;
            }
        }
        return null;
    }

    /**
     * Convert settings to byte array. An argument that is not a {@link ResponseContainer}
     * gives an array of zeros.
     *
     * @param param Data to be converted, expected to be a {@link ResponseContainer}.
     * @return byte array containing the data.
     */
    private static byte[] getBytesFrom(Object param) {
        // Layout: the flag at 0, then 4-byte fields at 1, 5 and 9. This matches the reply layout
        // without its leading return code. A field shorter than 4 bytes stays zero-padded.
        byte[] result = new byte[13];
        if (!(param instanceof ResponseContainer)) {
            return result;
        }
        ResponseContainer setting = (ResponseContainer) param;
        // set cell only mode flag
        result[0] = setting.isCellOnlyMode() ? (byte) 0x01 : 0x00;

        // set the international code.
        byte[] temp = null;
        if (setting.getInternationalCode() != null) {
            temp = setting.getInternationalCode().getBytes();
        }
        if (temp != null) {
            System.arraycopy(temp, 0, result, 1, temp.length);
        }

        temp = null;
        if (setting.getCountryCode() != null) {
            temp = setting.getCountryCode().getBytes();
        }
        if (temp != null) {
            System.arraycopy(temp, 0, result, 5, temp.length);
        }

        temp = null;
        if (setting.getNationalAccessCode() != null) {
            temp = setting.getNationalAccessCode().getBytes();
        }
        if (temp != null) {
            System.arraycopy(temp, 0, result, 9, temp.length);
        }
        return result;
    }

    /**
     * Get first position of searching target string.
     *
     * @param source Source byte array.
     * @param target Searching byte array.
     * @return First position of searching target string. -1 if it is not found.
     */
    private static int indexOf(ByteArrayBuffer source, byte[] target) {

        // Naive search. On a mismatch the scan rewinds to one past the previous candidate start,
        // so overlapping candidates are not skipped. Example: in "PPanaCmd:" the match is found at
        // 1. byteAt gives signed values, which compare correctly here because every header byte is
        // below 0x80.
        int ch = 0;
        int count = 0;
        int sourceBase = 0;
        int targetBase = 0;

        // Loop until the end of source string.
        while (sourceBase < source.length()) {
            // Find the first character of the target.
            ch = source.byteAt(sourceBase);
            sourceBase++;
            if (ch != target[targetBase]) {
                sourceBase = sourceBase - count;
                count = 0;
                targetBase = 0;
                continue;
            }
            // when ch equal first of target
            count++;
            if (count == target.length) {
                return (sourceBase - count);
            }
            targetBase++;
        }
        return -1;
    }

    /**
     * Get the command {@link #mBytes}.
     *
     * @return The command {@link #mBytes}.
     */
    public byte[] getBytes() {
        // Returns the internal array, so changes to it alter this message.
        return mBytes;
    }

    private byte[] getRawParam() {
        // Empty when the message has no bytes past the 11-byte frame.
        byte[] result = new byte[Math.max(0, mBytes.length - PARAM_START_POSITION)];
        System.arraycopy(mBytes, PARAM_START_POSITION, result, 0, result.length);
        return result;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        return builder.append("Command").append(Log.bytesToString(mBytes)).toString();
    }
}
