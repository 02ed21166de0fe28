/*
 * Holds a ByteBuffer together with a sample time and sync and end flags, all set through setters.
 * Readers get a duplicate, so they never move the stored buffer's position.
 */
package org.garritia.media;

import java.nio.ByteBuffer;

/**
 * One piece of a media sample: its bytes, sample time (ms) and flags. A buffer with end set
 * closes the sample it belongs to.
 */
public class MMediaBuffer
{
	private ByteBuffer mData;

	private long mSampleTime;

	private boolean mIsSyncPoint;

	private boolean mIsEnd;

	/**
	 * Returns a duplicate of the data: the same bytes with a position of its own, so that every
	 * reader of one buffer (decoder, recorder) sees all of it.
	 */
	public ByteBuffer getData()
	{
		// Reads the field once, so the null check and the duplicate use the same reference.
		ByteBuffer data = mData;
		return (data != null) ? data.duplicate() : null;
	}

	public long getSampleTime()
	{
		return mSampleTime;
	}

	/** The byte count from the data's position to its limit, 0 without data. */
	public int getSize()
	{
		ByteBuffer data = mData;
		// remaining counts only from the stored buffer's position, and getData's duplicates never
		// change that position.
		return (data != null) ? data.remaining() : 0;
	}

	public boolean isEnd()
	{
		return mIsEnd;
	}

	public boolean isSyncPoint()
	{
		return mIsSyncPoint;
	}

	public void setData(ByteBuffer data)
	{
		mData = data;
	}

	public void setEnd(boolean end)
	{
		mIsEnd = end;
	}

	public void setSampleTime(long sampleTime)
	{
		mSampleTime = sampleTime;
	}

	public void setSyncPoint(boolean syncPoint)
	{
		mIsSyncPoint = syncPoint;
	}
}
