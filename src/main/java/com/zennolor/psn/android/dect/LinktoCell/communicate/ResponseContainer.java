/*
 * Holds a result byte, a cell-only flag and three dialing codes. Across a Parcel it travels as one
 * fixed 14-byte array, so the Parcel constructor must read back exactly the layout that
 * writeToParcel writes. The copy constructor duplicates another instance field by field, and
 * toString renders the result byte through resultCodeToString.
 */
package com.zennolor.psn.android.dect.LinktoCell.communicate;

import android.os.Parcel;
import android.os.Parcelable;

public class ResponseContainer implements Parcelable {

    private static final String TAG = "ResponseContainer";

    public static final byte RESULT_OK = 0;
    public static final byte RESULT_NG = 1;

    /**
     * Required by the Parcelable contract; createFromParcel delegates to the Parcel constructor,
     * which consumes a single byte array.
     */
    public static final Parcelable.Creator<ResponseContainer> CREATOR = new Parcelable.Creator<ResponseContainer>() {
        public ResponseContainer createFromParcel(Parcel in) {
            return new ResponseContainer(in);
        }

        public ResponseContainer[] newArray(int size) {
            return new ResponseContainer[size];
        }
    };

    /**
     * Compared against RESULT_OK and RESULT_NG; any other value prints as INVALID.
     */
    private byte mResult;

    private boolean mCellOnlyMode;

    private String mInternationalCode;
    private String mCountryCode;
    private String mNationalAccessCode;

    public ResponseContainer() {
    }

    public ResponseContainer(ResponseContainer other) {
        // A null source leaves the defaults: result 0 (RESULT_OK), flag false and null codes.
        if (other == null) {
            return;
        }

        mResult = other.mResult;

        mCellOnlyMode = other.mCellOnlyMode;

        mInternationalCode = other.mInternationalCode;
        mCountryCode = other.mCountryCode;
        mNationalAccessCode = other.mNationalAccessCode;
    }

    public ResponseContainer(Parcel parcel) {
        // Layout: byte 0 is the result, byte 1 the flag, bytes 2 to 5 the international code, 6 to
        // 9 the country code and 10 to 13 the national access code.
        byte[] bytes = new byte[14];

        parcel.readByteArray(bytes);

        mResult = bytes[0];
        // Any nonzero byte reads as true.
        mCellOnlyMode = bytes[1] != 0x00;

        // Each code ends at its first zero byte or at the end of its four-byte slot. So two
        // nonzero bytes followed by zeros give length 2, a full slot gives 4, and an all-zero slot
        // yields an empty string rather than null.
        int len = 0;
        for (int i = 2; i < 6; i++) {
            if (bytes[i] != 0x00) {
                len++;
            } else {
                break;
            }
        }

        mInternationalCode = new String(bytes, 2, len);

        len = 0;
        for (int i = 6; i < 10; i++) {
            if (bytes[i] != 0x00) {
                len++;
            } else {
                break;
            }
        }

        mCountryCode = new String(bytes, 6, len);

        len = 0;
        for (int i = 10; i < 14; i++) {
            if (bytes[i] != 0x00) {
                len++;
            } else {
                break;
            }
        }

        mNationalAccessCode = new String(bytes, 10, len);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Unused positions stay zero, and the reader treats zero as the end of a code, so a null
        // code comes back as an empty string after a round trip.
        byte[] bytes = new byte[14];

        bytes[0] = mResult;
        bytes[1] = (byte)(mCellOnlyMode ? 0x01 : 0x00);
        if (mInternationalCode != null) {
            // getBytes uses the platform default charset, and the copy starts at the slot's first
            // byte. A code of exactly four bytes fills its slot with no terminating zero, and the
            // reader's loop bound stops it there.
            byte[] internationalCodeBytes = mInternationalCode.getBytes();
            System.arraycopy(internationalCodeBytes, 0, bytes, 2, internationalCodeBytes.length);
        }

        if (mCountryCode != null) {
            byte[] countryCodeByte = mCountryCode.getBytes();
            System.arraycopy(countryCodeByte, 0, bytes, 6, countryCodeByte.length);
        }

        if (mNationalAccessCode != null) {
            byte[] accessCodeBytes = mNationalAccessCode.getBytes();
            System.arraycopy(accessCodeBytes, 0, bytes, 10, accessCodeBytes.length);
        }

        dest.writeByteArray(bytes);
    }

    public byte getResult() {
        return mResult;
    }

    public void setResult(byte result) {
        mResult = result;
    }

    public boolean isCellOnlyMode() {
        return mCellOnlyMode;
    }

    public void setCellOnlyMode(boolean cellOnlyMode) {
        mCellOnlyMode = cellOnlyMode;
    }

    public String getInternationalCode() {
        return mInternationalCode;
    }

    public void setInternationalCode(String internationalCode) {
        mInternationalCode = internationalCode;
    }

    public String getCountryCode() {
        return mCountryCode;
    }

    public void setCountryCode(String countryCode) {
        mCountryCode = countryCode;
    }

    public String getNationalAccessCode() {
        return mNationalAccessCode;
    }

    public void setNationalAccessCode(String nationalAccessCode) {
        mNationalAccessCode = nationalAccessCode;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("ResponseContainer(");

        builder.append("Result:").append(resultCodeToString(mResult))
                .append(",CellOnlyMode:").append(mCellOnlyMode)
                .append(",InternationalCode:").append(mInternationalCode)
                .append(",CountryCode:").append(mCountryCode)
                .append(",NationalAccessCode:").append(mNationalAccessCode)
                .append(")");

        return builder.toString();
    }

    public static String resultCodeToString(byte resultCode) {
        String resultString;

        switch (resultCode) {
            case RESULT_OK:
                resultString = "OK";
                break;

            case RESULT_NG:
                resultString = "NG";
                break;

            default:
                resultString = "INVALID";
                break;
        }

        return resultString;
    }
}
