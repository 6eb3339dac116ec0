/*
 * Exercises CircularBuffer with a capacity of 8 through write and read sequences: reads that wrap
 * past the end and round down to a block size, and writes that push out the oldest unread bytes
 * once it is full.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CircularBufferTest
{
	static byte[] bytes(int from, int count)
	{
		byte[] b = new byte[count];
		for(int i = 0;i < count;i++)
			b[i] = (byte)(from + i);
		return b;
	}

	@Test
	public void readWrapsAndRoundsToBlocks()
	{
		CircularBuffer cb = new CircularBuffer(8);
		cb.write(bytes(0, 6), 0, 6);
		cb.read(new byte[6], 0, 6, 0);
		assertEquals(5, cb.write(bytes(10, 5), 0, 5));
		byte[] out = new byte[5];
		// Five bytes are available, but a block size of 2 rounds the read down to 4, so the fifth
		// slot of out stays 0.
		assertEquals(4, cb.read(out, 0, 5, 2));
		assertArrayEquals(new byte[] { 10, 11, 12, 13, 0 }, out);
		// The one byte left is less than a block, so nothing is read and it stays available.
		assertEquals(0, cb.read(out, 0, 5, 2));
		assertEquals(1, cb.bytesAvailableToRead());
	}

	@Test
	public void writeDropsOldestUnreadBytes()
	{
		CircularBuffer cb = new CircularBuffer(8);
		cb.write(bytes(0, 6), 0, 6);
		// Six plus four is ten bytes, two more than fit, so bytes 0 and 1 are dropped and the read
		// returns 2 to 9.
		assertEquals(4, cb.write(bytes(6, 4), 0, 4));
		byte[] out = new byte[8];
		assertEquals(8, cb.read(out, 0, 8, 0));
		assertArrayEquals(bytes(2, 8), out);

		// Of twenty bytes only the last eight, 12 to 19, survive.
		assertEquals(8, cb.write(bytes(0, 20), 0, 20));
		assertEquals(8, cb.read(out, 0, 8, 0));
		assertArrayEquals(bytes(12, 8), out);
	}
}
