package org.garritia.media;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * A complete media sample: the buffers from its first one up to the one that has end set.
 */
public class MMediaSample
{
	private List<MMediaBuffer> mBuffers = new ArrayList<MMediaBuffer>();

	void addBuffer(MMediaBuffer buffer)
	{
		mBuffers.add(buffer);
	}

	public MMediaBuffer getBuffer(int index)
	{
		return mBuffers.get(index);
	}

	public int getBufferCount()
	{
		return mBuffers.size();
	}

	/**
	 * The whole sample from position 0 to its size: the data of a single buffer, or a copy of all
	 * buffers one after the other.
	 */
	public ByteBuffer getData()
	{
		if (mBuffers.size() == 1)
		{
			return mBuffers.get(0).getData();
		}
		int size = 0;
		for (MMediaBuffer buffer : mBuffers)
		{
			size += buffer.getSize();
		}
		ByteBuffer data = ByteBuffer.allocate(size);
		for (MMediaBuffer buffer : mBuffers)
		{
			ByteBuffer bytes = buffer.getData();
			if (bytes != null)
			{
				data.put(bytes);
			}
		}
		((Buffer) data).flip();
		return data;
	}

	/** True when its first buffer starts at a sync point (a key frame). */
	public boolean isSyncPoint()
	{
		return !mBuffers.isEmpty() && mBuffers.get(0).isSyncPoint();
	}
}
