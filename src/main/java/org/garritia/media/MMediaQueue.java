package org.garritia.media;

import java.util.LinkedList;

/**
 * A thread-safe queue of media samples. Buffers are added one by one and gathered into a sample
 * until a buffer with end set closes it; only closed samples can be popped.
 */
public class MMediaQueue
{
	private MMediaSample mCurrentSample;

	private LinkedList<MMediaSample> mSamples = new LinkedList<MMediaSample>();

	public synchronized void addMediaBuffer(MMediaBuffer buffer)
	{
		if (mCurrentSample == null)
		{
			mCurrentSample = new MMediaSample();
		}
		mCurrentSample.addBuffer(buffer);
		if (buffer.isEnd())
		{
			mSamples.add(mCurrentSample);
			mCurrentSample = null;
		}
	}

	/** Drops every sample, including the one not yet closed. */
	public synchronized void clear()
	{
		mSamples.clear();
		mCurrentSample = null;
	}

	/** The oldest closed sample, or null when there is none. Does not block. */
	public synchronized MMediaSample popMediaSample()
	{
		return mSamples.poll();
	}
}
