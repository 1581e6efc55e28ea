/*
 * Computes the Adler-32 checksum incrementally. The running value packs two sums modulo 65521: the
 * byte sum sits in the low 16 bits and the sum of those sums in the high 16. update folds len
 * bytes of buf, starting at offset, into that value.
 */
package unnamed;

public final class Adler32 {

	public static long update(long adler, byte[] buf, int offset, int len) {
		final int BASE = 65521;
		final int NMAX = 5552;
		final int BLOCK_SIZE = 0x10;
		// A null buffer returns 1, the Adler-32 starting value, and ignores the checksum passed
		// in.
		if (buf == null) {
			return 1L;
		}
		long sum = adler & 0xFFFFL;
		long sumOfSums = (adler >> 16) & 0xFFFFL;
		while (len > 0) {
			// The sums are reduced at least once every NMAX bytes so both stay small. For example,
			// starting from 1, the single byte 97 gives sum 98 and sumOfSums 98, so the result is
			// 0x00620062.
			int rounds = len < NMAX ? len : NMAX;
			len -= rounds;
			// The loop is unrolled sixteen bytes at a time, and the do-while below consumes the
			// remaining 1 to 15 bytes of the chunk.
			while (rounds >= BLOCK_SIZE) {
				sum += buf[offset++] & 0xFF;
				sumOfSums += sum;
				sum += buf[offset++] & 0xFF;
				sumOfSums += sum;
				sum += buf[offset++] & 0xFF;
				sumOfSums += sum;
				sum += buf[offset++] & 0xFF;
				sumOfSums += sum;
				sum += buf[offset++] & 0xFF;
				sumOfSums += sum;
				sum += buf[offset++] & 0xFF;
				sumOfSums += sum;
				sum += buf[offset++] & 0xFF;
				sumOfSums += sum;
				sum += buf[offset++] & 0xFF;
				sumOfSums += sum;
				sum += buf[offset++] & 0xFF;
				sumOfSums += sum;
				sum += buf[offset++] & 0xFF;
				sumOfSums += sum;
				sum += buf[offset++] & 0xFF;
				sumOfSums += sum;
				sum += buf[offset++] & 0xFF;
				sumOfSums += sum;
				sum += buf[offset++] & 0xFF;
				sumOfSums += sum;
				sum += buf[offset++] & 0xFF;
				sumOfSums += sum;
				sum += buf[offset++] & 0xFF;
				sumOfSums += sum;
				sum += buf[offset++] & 0xFF;
				sumOfSums += sum;
				rounds -= BLOCK_SIZE;
			}
			if (rounds != 0) {
				do {
					sum += buf[offset++] & 0xff;
					sumOfSums += sum;
				} while (--rounds != 0);
			}
			sum %= BASE;
			sumOfSums %= BASE;
		}
		return (sumOfSums << 16) | sum;
	}
}
