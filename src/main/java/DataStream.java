/*
 * Reads big-endian values from a slice of a byte array and writes big-endian values into a growing
 * buffer, turning the standard streams' checked IOException into IllegalArgumentException. wrap
 * sets up reading, with position starting at offset, and create sets up writing into output. Every
 * read goes through next, which advances position one byte and checks it against offset + size.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Reads and writes big-endian values over a byte array, without checked exceptions.
 * A wrapped stream reads data[offset .. offset + size); a created stream writes to output.
 * Reading past the end throws ArrayIndexOutOfBoundsException.
 */
public final class DataStream {
    public boolean wrapped;
    public byte[] data;
    public int offset;
    public int size;
    public int position;
    public ByteArrayOutputStream output;

    public static DataStream wrap(byte[] data, int offset, int size) {
        DataStream stream = new DataStream();
        stream.wrapped = true;
        stream.data = data;
        stream.offset = offset;
        stream.size = size;
        // position is an absolute index into data, not relative to offset.
        stream.position = offset;
        return stream;
    }

    public static DataStream create() {
        DataStream stream = new DataStream();
        stream.output = new ByteArrayOutputStream();
        return stream;
    }

    private int next() {
        // skip does no check of its own, so a later read past the end throws here.
        if (position >= offset + size) {
            throw new ArrayIndexOutOfBoundsException(position);
        }
        return data[position++];
    }

    public byte readByte() {
        return (byte) next();
    }

    public int readUnsignedByte() {
        // The mask stops sign extension: byte 0xF0 gives 240, not -16.
        return next() & 255;
    }

    public boolean readBoolean() {
        return next() != 0;
    }

    public short readShort() {
        return (short) (readUnsignedByte() << 8 | readUnsignedByte());
    }

    public int readInt() {
        return readUnsignedByte() << 24 | readUnsignedByte() << 16 | readUnsignedByte() << 8 | readUnsignedByte();
    }

    public long readLong() {
        // The low half is masked, so a negative low int such as -1 does not set all of the upper
        // 32 bits.
        return (long) readInt() << 32 | readInt() & 0xffffffffL;
    }

    public void readFully(byte[] bytes) {
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) next();
        }
    }

    public String readUTF() {
        // This reads the two-byte length prefix and then steps back, so readFully copies the
        // prefix and the body together. With a prefix of 00 05, seven bytes are passed to
        // DataInputStream.readUTF as one complete record.
        int length = (readUnsignedByte() << 8 | readUnsignedByte()) + 2;
        position -= 2;
        byte[] bytes = new byte[length];
        readFully(bytes);
        try {
            return new DataInputStream(new ByteArrayInputStream(bytes)).readUTF();
        } catch (IOException e) {
            throw new IllegalArgumentException(e.toString());
        }
    }

    public void skip(int count) {
        position += count;
    }

    public byte[] toByteArray() {
        return output.toByteArray();
    }

    public void writeByte(int value) {
        output.write(value);
    }

    public void writeBoolean(boolean value) {
        output.write(value ? 1 : 0);
    }

    public void writeShort(int value) {
        // write keeps only the low 8 bits, so 0x1234 writes 0x12 and then 0x34.
        output.write(value >> 8);
        output.write(value);
    }

    public void writeInt(int value) {
        writeShort(value >> 16);
        writeShort(value);
    }

    public void writeLong(long value) {
        writeInt((int) (value >> 32));
        writeInt((int) value);
    }

    public void write(byte[] bytes) {
        output.write(bytes, 0, bytes.length);
    }

    public void writeUTF(String value) {
        try {
            // DataOutputStream.writeUTF throws UTFDataFormatException when the encoded form
            // exceeds 65535 bytes.
            new DataOutputStream(output).writeUTF(value);
        } catch (IOException e) {
            throw new IllegalArgumentException(e.toString());
        }
    }
}
