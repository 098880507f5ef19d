// Stand-in for Minecraft 1.20.1's FriendlyByteBuf.
package net.minecraft.network;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Objects;
import java.util.UUID;

/** A growable byte buffer with separate read and write positions (no Netty underneath). */
public class FriendlyByteBuf {
    private static final int MAX_STRING_LENGTH = 32767;
    private byte[] bytes;
    private int readerIndex;
    private int writerIndex;

    public FriendlyByteBuf() {
        bytes = new byte[256];
    }

    /** Wraps received bytes for reading. */
    public FriendlyByteBuf(byte[] contents) {
        bytes = contents;
        writerIndex = contents.length;
    }

    public int readableBytes() {
        return writerIndex - readerIndex;
    }

    /** Writes the unread bytes to out without consuming them, so one frame can go to many. */
    void copyTo(OutputStream out) throws IOException {
        out.write(bytes, readerIndex, readableBytes());
    }

    public FriendlyByteBuf writeByte(int value) {
        if (writerIndex == bytes.length) {
            bytes = Arrays.copyOf(bytes, bytes.length * 2);
        }
        bytes[writerIndex++] = (byte) value;
        return this;
    }

    public byte readByte() {
        require(1);
        return bytes[readerIndex++];
    }

    public FriendlyByteBuf writeBytes(byte[] src, int srcIndex, int length) {
        Objects.checkFromIndexSize(srcIndex, length, src.length);
        if (writerIndex + length > bytes.length) {
            bytes = Arrays.copyOf(bytes, Math.max(bytes.length * 2, writerIndex + length));
        }
        System.arraycopy(src, srcIndex, bytes, writerIndex, length);
        writerIndex += length;
        return this;
    }

    public FriendlyByteBuf writeBoolean(boolean value) {
        return writeByte(value ? 1 : 0);
    }

    public boolean readBoolean() {
        return readByte() != 0;
    }

    public FriendlyByteBuf writeLong(long value) {
        for (int shift = 56; shift >= 0; shift -= 8) {
            writeByte((int) (value >>> shift));
        }
        return this;
    }

    public long readLong() {
        long value = 0;
        for (int i = 0; i < 8; i++) {
            value = value << 8 | (readByte() & 0xFF);
        }
        return value;
    }

    public FriendlyByteBuf writeVarInt(int value) {
        while ((value & ~0x7F) != 0) {
            writeByte(value & 0x7F | 0x80);
            value >>>= 7;
        }
        return writeByte(value);
    }

    public int readVarInt() {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            byte part = readByte();
            value |= (part & 0x7F) << shift;
            if ((part & 0x80) == 0) {
                return value;
            }
        }
        throw new RuntimeException("VarInt too big");
    }

    public FriendlyByteBuf writeUUID(UUID id) {
        return writeLong(id.getMostSignificantBits()).writeLong(id.getLeastSignificantBits());
    }

    public UUID readUUID() {
        return new UUID(readLong(), readLong());
    }

    /** A VarInt length, then the bytes. */
    public FriendlyByteBuf writeByteArray(byte[] array) {
        return writeVarInt(array.length).writeBytes(array, 0, array.length);
    }

    public byte[] readByteArray(int maxLength) {
        int length = readVarInt();
        // The public class throws Netty's DecoderException for a negative or oversized length;
        // this stub throws a plain RuntimeException, so a catch of DecoderException will not see
        // it.
        if (length < 0 || length > maxLength) {
            throw new RuntimeException("ByteArray with size " + length + " is bigger than allowed " + maxLength);
        }
        return take(length);
    }

    /** UTF-8 with a VarInt byte-length prefix. */
    public FriendlyByteBuf writeUtf(String string) {
        // The public class throws Netty's EncoderException for an over-long string; this stub
        // throws a plain RuntimeException.
        if (string.length() > MAX_STRING_LENGTH) {
            throw new RuntimeException("String too big (was " + string.length() + " characters, max " + MAX_STRING_LENGTH + ")");
        }
        return writeByteArray(string.getBytes(StandardCharsets.UTF_8));
    }

    public String readUtf() {
        return readUtf(MAX_STRING_LENGTH);
    }

    /** maxLength counts characters. */
    public String readUtf(int maxLength) {
        // Both length checks below throw Netty's DecoderException in the public class but a plain
        // RuntimeException in this stub; the limits themselves match, so maxLength 16 allows at
        // most 48 encoded bytes and 16 characters.
        int length = readVarInt();
        if (length < 0 || length > maxLength * 3) {
            throw new RuntimeException("The received encoded string buffer length is longer than maximum allowed (" + length + " > " + maxLength * 3 + ")");
        }
        String string = new String(take(length), StandardCharsets.UTF_8);
        if (string.length() > maxLength) {
            throw new RuntimeException("The received string length is longer than maximum allowed (" + string.length() + " > " + maxLength + ")");
        }
        return string;
    }

    private byte[] take(int length) {
        require(length);
        readerIndex += length;
        return Arrays.copyOfRange(bytes, readerIndex - length, readerIndex);
    }

    private void require(int length) {
        if (length > readableBytes()) {
            throw new IndexOutOfBoundsException("Need " + length + " bytes, " + readableBytes() + " readable");
        }
    }
}
