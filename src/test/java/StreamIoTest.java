/*
 * Checks the byte encoding the GUI and the core share over their pipe. Byte values up to 31 go out
 * as a 0x00 marker followed by the value plus 0x80, ints as four such bytes with the low byte
 * first, and strings as an int length then one byte per char. Each test writes into a byte array
 * and reads it back, or feeds broken or failing input to the readers.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.time.Duration;

import org.junit.jupiter.api.Test;

// The pipe encoding that the GUI and the core share.
class StreamIoTest
{
    /**
     * Casts each int to a byte, so values from 128 to 255 can be given as plain literals such as
     * 0xE9.
     */
    static byte[] bytes(int... values)
    {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) b[i] = (byte) values[i];
        return b;
    }

    @Test
    void bytesUpTo31AreEscapedAndDecodedBack()
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StreamIo.writeByte(out, 0);
        StreamIo.writeByte(out, 31);
        StreamIo.writeByte(out, 32);
        StreamIo.writeByte(out, 200);
        // 0 becomes 00 80 and 31 becomes 00 9F, while 32 and 200 pass unchanged.
        assertArrayEquals(bytes(0x00, 0x80, 0x00, 0x9F, 32, 200), out.toByteArray());

        ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
        assertEquals(0, StreamIo.readByte(in));
        assertEquals(31, StreamIo.readByte(in));
        assertEquals(32, StreamIo.readByte(in));
        assertEquals(200, StreamIo.readByte(in));
        // an escape marker followed by a byte below 0x80 is no value
        assertEquals(-1, StreamIo.readByte(new ByteArrayInputStream(bytes(0x00, 0x05))));
    }

    @Test
    void intsAreLittleEndianAndSkipBrokenEscapes()
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StreamIo.writeInt(out, 0x12345678);
        StreamIo.writeInt(out, -2);
        // 0x12345678 goes out as 78 56 34, then 12, which is escaped as 00 92 because it is below
        // 32; -2 goes out as FE FF FF FF.
        assertArrayEquals(bytes(0x78, 0x56, 0x34, 0x00, 0x92, 0xFE, 0xFF, 0xFF, 0xFF), out.toByteArray());

        ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
        assertEquals(0x12345678, StreamIo.readInt(in));
        assertEquals(-2, StreamIo.readInt(in));
        // The pair 00 01 is skipped as a broken escape, leaving AF DC BA and the escaped 00 80,
        // which read as 0x0BADCAF.
        assertEquals(0x0BADCAF, StreamIo.readInt(new ByteArrayInputStream(bytes(0xAF, 0x00, 0x01, 0xDC, 0xBA, 0x00, 0x80))));
    }

    @Test
    void stringsAreLengthThenOneBytePerChar()
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StreamIo.writeString(out, "A\u00e9");
        StreamIo.writeString(out, "");
        // The length 2 is written as 00 82 followed by three escaped zeros, then 'A' and 0xE9; the
        // empty string is only its four escaped zero length bytes.
        assertArrayEquals(bytes(0x00, 0x82, 0x00, 0x80, 0x00, 0x80, 0x00, 0x80, 'A', 0xE9,
                                0x00, 0x80, 0x00, 0x80, 0x00, 0x80, 0x00, 0x80), out.toByteArray());
        ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
        assertEquals("A\u00e9", StreamIo.readString(in));
        assertEquals("", StreamIo.readString(in));
    }

    @Test
    void theEndOfTheStreamOrAReadErrorEndsTheReadInsteadOfWaitingForEver()
    {
        InputStream broken = new InputStream() { public int read() throws IOException { throw new IOException("pipe closed"); } };
        // A stream that ends after two bytes of an int, or right after a marker, must throw rather
        // than block; the timeout turns a blocked read into a failure.
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
            assertThrows(UncheckedIOException.class, () -> StreamIo.readInt(new ByteArrayInputStream(bytes(0x01, 0x02))));
            assertThrows(UncheckedIOException.class, () -> StreamIo.readByte(new ByteArrayInputStream(bytes(0x00))));
            assertThrows(UncheckedIOException.class, () -> StreamIo.readInt(broken));
        });
    }
}
