package com.nordanix.android;

/**
 * Number helpers.
 */
public class MathUtil
{
	/**
	 * Keeps the last 50 int samples. The GL thread adds them and onDraw reads the mean, so both
	 * take the lock.
	 */
	public static class IntAverage
	{
		private static final int SAMPLE_COUNT = 50;

		private int[] m_samples = new int[SAMPLE_COUNT];
		private int m_next = 0;
		private int m_count = 0;

		public synchronized void addInt(int value)
		{
			// The 51st sample overwrites the first, and so on.
			m_samples[m_next] = value;
			m_next = (m_next + 1) % SAMPLE_COUNT;
			if (m_count < SAMPLE_COUNT)
			{
				m_count++;
			}
		}

		/**
		 * The mean of the samples held, at most the last 50; 0 before the first sample.
		 */
		public synchronized float getLast50Average()
		{
			if (m_count == 0)
			{
				return 0;
			}
			long sum = 0;
			for (int i = 0; i < m_count; i++)
			{
				sum += m_samples[i];
			}
			return (float)sum / m_count;
		}
	}
}
