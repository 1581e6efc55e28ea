package unnamed;

public final class Adler32 {

	public static long update(long adler, byte[] buf, int offset, int len) {
		final int BASE = 65521;
		final int NMAX = 5552;
		final int BLOCK_SIZE = 0x10;
		if (buf == null) {
			return 1L;
		}
		long h1 = adler & 0xFFFFL;
		long h2 = (adler >> 16) & 0xFFFFL;
		while (len > 0) {
			int rounds = len < NMAX ? len : NMAX;
			len -= rounds;
			while (rounds >= BLOCK_SIZE) {
				h1 += buf[offset++] & 0xFF;
				h2 += h1;
				h1 += buf[offset++] & 0xFF;
				h2 += h1;
				h1 += buf[offset++] & 0xFF;
				h2 += h1;
				h1 += buf[offset++] & 0xFF;
				h2 += h1;
				h1 += buf[offset++] & 0xFF;
				h2 += h1;
				h1 += buf[offset++] & 0xFF;
				h2 += h1;
				h1 += buf[offset++] & 0xFF;
				h2 += h1;
				h1 += buf[offset++] & 0xFF;
				h2 += h1;
				h1 += buf[offset++] & 0xFF;
				h2 += h1;
				h1 += buf[offset++] & 0xFF;
				h2 += h1;
				h1 += buf[offset++] & 0xFF;
				h2 += h1;
				h1 += buf[offset++] & 0xFF;
				h2 += h1;
				h1 += buf[offset++] & 0xFF;
				h2 += h1;
				h1 += buf[offset++] & 0xFF;
				h2 += h1;
				h1 += buf[offset++] & 0xFF;
				h2 += h1;
				h1 += buf[offset++] & 0xFF;
				h2 += h1;
				rounds -= BLOCK_SIZE;
			}
			if (rounds != 0) {
				do {
					h1 += (long) (buf[offset++]) & 0xff;
					h2 += h1;
				} while (--rounds != 0);
			}
			h1 %= BASE;
			h2 %= BASE;
		}
		return (h2 << 16) | h1;
	}
}
