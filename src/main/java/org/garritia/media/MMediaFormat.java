package org.garritia.media;

/**
 * The format of a media track: its codec id and, for video, the picture size.
 */
public class MMediaFormat
{
	/** Codec id of H.264 (AVC) video. */
	public static final int CODEC_H264 = 101;

	private int mCodecId;

	private int mWidth;

	private int mHeight;

	public static MMediaFormat newVideoFormat(int codecId, int width, int height)
	{
		MMediaFormat format = new MMediaFormat();
		format.mCodecId = codecId;
		format.mWidth = width;
		format.mHeight = height;
		return format;
	}

	public int getCodecId()
	{
		return mCodecId;
	}

	public int getHeight()
	{
		return mHeight;
	}

	public int getWidth()
	{
		return mWidth;
	}
}
