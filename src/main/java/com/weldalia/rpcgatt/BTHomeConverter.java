/*
 * Converts between little-endian byte arrays and integers in both directions. Decoding reads 1 to
 * 4 bytes as signed, or 1, 2, 3, 4 or 8 bytes as unsigned, and masks or sign-extends as the width
 * needs. Encoding writes the full value into a little-endian buffer and keeps only its first
 * bytes.
 */
package com.weldalia.rpcgatt;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * BTHomeConverter
 * <p>
 * This class contains methods to convert Bluetooth byte arrays into integers for both signed and
 * unsigned sources. It supports variable-length byte arrays and ensures correct sign extension for
 * signed values.
 * <p>
 * Methods:
 * - `bytesToSignedInt` converts a byte array to a signed integer.
 * - `bytesToUnsignedInt` converts a byte array to an unsigned integer.
 * <p>
 * Example Usage:
 * <pre>
 * {@code
 * int signedValue = BTHomeConverter.bytesToSignedInt(new byte[] {(byte) 0xFF});  // Output: -1
 * long unsignedValue = BTHomeConverter.bytesToUnsignedInt(new byte[] {0x01, 0x00, 0x00, 0x00});  // Output: 1
 * }
 * </pre>
 * <p>
 * Note:
 * - The `bytesToSignedInt` method uses little-endian ordering and correctly handles sign extension for the last byte.
 * - The `bytesToUnsignedInt` method uses little-endian ordering and ensures no sign extension.
 */

public final class BTHomeConverter {

    /**
     * Private, so the class is used only through its static methods.
     */
    private BTHomeConverter() {
    }

    /**
     * Converts a byte array to an unsigned integer (long).
     * The method supports byte arrays of 1, 2, 3, 4 or 8 bytes.
     * Example usage:
     *
     * byte[] inputBytes = {(byte) 0x01, (byte) 0x00, (byte) 0x00, (byte) 0x00};  // 1 in decimal
     * long number = bytesToUnsignedInt(inputBytes);
     * System.out.println(number);  // Output: 1
     *
     * @param bytes The byte array to be converted.
     * @return The unsigned integer representation of the byte array as a long.
     * @throws IllegalArgumentException if the byte array is null, empty, or of an unsupported length.
     */
    public static long bytesToUnsignedInt(byte[] bytes) {
        // Lengths 5 to 7 pass this check but reach the default branch below and throw there.
        if (bytes == null || bytes.length == 0 || bytes.length > 8) {
            throw new IllegalArgumentException("Unsupported byte array length for unsigned integer: " + (bytes != null ? bytes.length : 0));
        }

        ByteBuffer byteBuffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);

        return switch (bytes.length) {
            // The masks undo Java's sign extension of byte and short, so {0xFF} gives 255 rather
            // than -1.
            case 1 -> byteBuffer.get() & 0xFF;
            case 2 -> byteBuffer.getShort() & 0xFFFF;
            // ByteBuffer has no 3-byte getter, so the bytes are put together by hand, lowest
            // first: {0x01, 0x02, 0x03} gives 0x030201, that is 197121.
            case 3 -> ((long) (bytes[2] & 0xFF) << 16) | ((long) (bytes[1] & 0xFF) << 8) | (bytes[0] & 0xFF);
            // The long mask keeps all 32 bits positive, so {0xFF, 0xFF, 0xFF, 0xFF} gives
            // 4294967295.
            case 4 -> byteBuffer.getInt() & 0xFFFFFFFFL;
            // Eight bytes fill the whole long, so a set top bit in the last byte gives a negative
            // result.
            case 8 -> byteBuffer.getLong();
            default -> throw new IllegalArgumentException("Unsupported byte array length: " + bytes.length);
        };
    }

    /**
     * Converts a byte array to a signed integer.
     * The method supports byte arrays of any length up to 4 bytes (32-bit signed integer), and handles different lengths
     * by properly extending the sign bits as necessary.
     * Example usage:
     *
     * byte[] inputBytes = {(byte) 0xF6};  // -10 in decimal
     * int number = bytesToSignedInt(inputBytes);
     * System.out.println(number);  // Output: -10
     *
     * @param bytes The byte array to be converted.
     * @return The signed integer representation of the byte array.
     * @throws IllegalArgumentException if the byte array is null, empty, or longer than 4 bytes.
     */

    public static int bytesToSignedInt(byte[] bytes) {
        if (bytes == null || bytes.length == 0 || bytes.length > 4) {
            throw new IllegalArgumentException("Unsupported byte array length for signed integer: " + (bytes != null ? bytes.length : 0));
        }

        ByteBuffer byteBuffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);

        return switch (bytes.length) {
            // Widening the byte or short to int extends its sign on its own, so {0xF6} stays -10.
            case 1 -> byteBuffer.get();
            case 2 -> byteBuffer.getShort();
            case 3 -> {
                int value = ((bytes[2] & 0xFF) << 16) | ((bytes[1] & 0xFF) << 8) | (bytes[0] & 0xFF);
                // The top bit of the last byte decides the sign, and setting the upper 8 bits
                // extends it: {0x00, 0x00, 0x80} becomes 0xFF800000, that is -8388608.
                yield (bytes[2] & 0x80) != 0 ? value | 0xFF000000 : value;
            }
            case 4 -> byteBuffer.getInt();
            default -> throw new IllegalArgumentException("Unsupported byte array length: " + bytes.length);
        };
    }

    /**
     * Converts a signed integer to a byte array of a specified length.
     * The method supports lengths from 1 to 4 bytes (8 to 32 bits), and always uses little-endian ordering.
     * Example usage:
     * <pre>
     * {@code
     * int number = -10;  // Decimal number to be converted
     * byte[] bytes = signedIntToBytes(number, 1);
     * System.out.println(Arrays.toString(bytes));  // Output: [-10]
     * }
     * </pre>
     *
     * @param value  The signed integer to be converted.
     * @param length The desired length of the byte array (between 1 and 4 bytes).
     * @return The byte array representation of the signed integer.
     * @throws IllegalArgumentException if the specified length is less than 1 or greater than 4.
     */
    public static byte[] signedIntToBytes(int value, int length) {
        if (length < 1 || length > 4) {
            throw new IllegalArgumentException("Unsupported length for signed integer: " + length);
        }

        // The int is written low byte first, so copying the first length bytes keeps the low-order
        // part in two's complement: -10 with length 2 gives {0xF6, 0xFF}. Bits that don't fit are
        // dropped, so 300 with length 1 gives {0x2C}.
        ByteBuffer byteBuffer = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.putInt(value);
        byte[] result = new byte[length];
        System.arraycopy(byteBuffer.array(), 0, result, 0, length);
        return result;
    }

    /**
     * Converts an unsigned integer to a byte array of a specified length.
     * The method supports lengths from 1 to 4 bytes (8 to 32 bits), and always uses little-endian ordering.
     * Example usage:
     * <pre>
     * {@code
     * int number = 1;  // Decimal number to be converted
     * byte[] bytes = unsignedIntToBytes(number, 1);
     * System.out.println(Arrays.toString(bytes));  // Output: [1]
     * }
     * </pre>
     *
     * @param value  The unsigned integer to be converted.
     * @param length The desired length of the byte array (between 1 and 4 bytes).
     * @return The byte array representation of the unsigned integer.
     * @throws IllegalArgumentException if the specified length is less than 1 or greater than 4.
     */
    public static byte[] unsignedIntToBytes(long value, int length) {
        if (length < 1 || length > 4) {
            throw new IllegalArgumentException("Unsupported length for unsigned integer: " + length);
        }

        // An 8-byte buffer is needed because the value is a long. Only the first length bytes, at
        // most 4, are kept, so 0x1FF with length 1 gives {0xFF} and anything above 32 bits is
        // dropped.
        ByteBuffer byteBuffer = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.putLong(value);
        byte[] result = new byte[length];
        System.arraycopy(byteBuffer.array(), 0, result, 0, length);
        return result;
    }
}
