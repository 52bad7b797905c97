/*
 * Binary message with a seven-byte header, made of a one-byte kind, a four-byte serial and a
 * two-byte flags field, followed by fields written or read in order through data streams. One
 * constructor builds an outgoing packet with a writer, and the other parses received bytes with a
 * reader. reparse turns a built packet into a readable one by re-reading its own bytes.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Packet {
	private int kind = -1;
	public int serial = -1;
	private int flags = -1;
	private byte[] data;
	private DataInputStream reader;
	private DataOutputStream writer;
	private ByteArrayInputStream byteIn;
	private ByteArrayOutputStream byteOut;

	/**
	 * Only a reader exists on this path; the write methods need the writer that the other
	 * constructor creates. A short buffer prints the error and leaves the unread header fields at
	 * -1.
	 */
	public Packet(byte[] data) {
		try {
			byteIn = new ByteArrayInputStream(data);
			reader = new DataInputStream(byteIn);
			readKind();
			readSerial();
			readFlags();
		} catch (Exception x) {
			x.printStackTrace();
		}
	}

	/**
	 * The header values go only to the stream; the kind, serial and flags fields stay -1 until
	 * reparse reads them back.
	 */
	public Packet(int kind, int serial, int flags) {
		try {
			byteOut = new ByteArrayOutputStream();
			writer = new DataOutputStream(byteOut);
			writeByte(kind);
			writeInt(serial);
			writeShort(flags);
		} catch (Exception x) {
		}
	}

	/**
	 * -1 marks an unread field: the first call reads from the stream and later calls return the
	 * stored value.
	 */
	public int readKind() throws IOException {
		if (kind == -1) {
			// readByte is signed, so kinds range from -128 to 127.
			kind = readByte();
		}
		return kind;
	}

	public int readSerial() throws IOException {
		if (serial == -1) {
			serial = readInt();
		}
		return serial;
	}

	public int readFlags() throws IOException {
		if (flags == -1) {
			flags = readShort();
		}
		return flags;
	}

	public void writeString(String s) throws IOException {
		writer.writeUTF(s);
	}

	public String readString() throws IOException {
		return reader.readUTF();
	}

	public void writeInt(int n) throws IOException {
		writer.writeInt(n);
	}

	public void writeLong(long n) throws IOException {
		writer.writeLong(n);
	}

	public long readLong() throws IOException {
		return reader.readLong();
	}

	public void writeShort(int n) throws IOException {
		writer.writeShort(n);
	}

	public void writeByte(int n) throws IOException {
		writer.writeByte(n);
	}

	public int readInt() throws IOException {
		return reader.readInt();
	}

	public int readByte() throws IOException {
		return reader.readByte();
	}

	public int readShort() throws IOException {
		return reader.readShort();
	}

	public void writeBoolean(boolean b) throws IOException {
		writer.writeBoolean(b);
	}

	/**
	 * Holds the header plus every field written so far; a packet with nothing added after the
	 * header gives 7 bytes.
	 */
	public byte[] toBytes() {
		return byteOut.toByteArray();
	}

	/**
	 * After this, read calls continue from the first field after the header, as with a received
	 * packet.
	 */
	public void reparse() {
		try {
			this.data = byteOut.toByteArray();
			byteIn = new ByteArrayInputStream(data);
			reader = new DataInputStream(byteIn);
			readKind();
			readSerial();
			readFlags();
		} catch (Exception x) {
		}
	}
}
