/*
 * AAC encoder settings that default to one channel at 44100 Hz, with a bitrate snapped to a fixed
 * table.
 */
package app.stream;

// AAC stream encoding parameters.
public class AacConfig {
	public int layout = 5;
	public int channelCount = 1;
	public int sampleRate = 44100;
	/**
	 * Default: 44100 * 16 * 1 / 15 = 47040, and the nearest table entry is 48000.
	 */
	public int bitRate = nearestBitRate(sampleRate, channelCount, 2);
	public int channelConfig = channelCount;

	public static int nearestBitRate(int sampleRate, int channelCount, int format) {
		// Estimate the required bitrate; the divisor depends on the format.
		int divisor = 16;

		switch (format) {
			case 2:
				divisor = 15;
				break;
			case 5:
				divisor = 17;
		}

		int target = sampleRate * 16 * channelCount / divisor;
		int[] bitrates = new int[] {8000, 16000, 18000, 20000, 24000, 32000, 40000, 48000, 56000,
				64000, 80000, 96000, 112000, 128000, 160000, 192000, 256000, 320000};
		int index = 0;
		for (int i = 1; i < bitrates.length; i++) {
			// The <= lets later entries win ties, so a target equally far from two entries gets
			// the higher bitrate.
			if (Math.abs(bitrates[i] - target) <= Math.abs(bitrates[index] - target)) index = i;
		}
		return bitrates[index];
	}
}
