package org.garritia.media.mp4;

/**
 * Holds the descriptions of MP4 media.
 */
public class Mp4MediaFactory
{
	/** The picture size of a video stream, in pixels. */
	public static class MediaFrameInfo
	{
		public int videoWidth;

		public int videoHeight;
	}
}
