package org.garritia.media.avc;

import org.garritia.media.mp4.Mp4MediaFactory;

/**
 * Reads H.264 (AVC) parameter sets.
 */
public class Mp4VideoUtils
{
	/** Reads the bits of an RBSP, most significant bit first. */
	private static class BitReader
	{
		private byte[] mData;

		private int mLength;

		private int mBitOffset;

		BitReader(byte[] data, int length)
		{
			mData = data;
			mLength = length;
		}

		int readBit()
		{
			if (mBitOffset >= mLength * 8)
			{
				throw new IndexOutOfBoundsException("end of SPS");
			}
			int bit = (mData[mBitOffset >> 3] >> (7 - (mBitOffset & 7))) & 1;
			mBitOffset++;
			return bit;
		}

		int readBits(int count)
		{
			int value = 0;
			for (int i = 0; i < count; i++)
			{
				value = (value << 1) | readBit();
			}
			return value;
		}

		/** Exp-Golomb coded unsigned value, ue(v). */
		int readUE()
		{
			int zeros = 0;
			while (readBit() == 0)
			{
				if (++zeros > 31)
				{
					throw new IllegalArgumentException("bad Exp-Golomb code");
				}
			}
			return (int) ((1L << zeros) - 1 + readBits(zeros));
		}

		/** Exp-Golomb coded signed value, se(v). */
		int readSE()
		{
			int value = readUE();
			return ((value & 1) != 0) ? (value + 1) / 2 : -(value / 2);
		}
	}

	/**
	 * Parses the picture size from an SPS NAL unit, which may begin with a start code (00 00 01
	 * or 00 00 00 01) and be followed by more bytes. Returns null when sps holds no SPS that can
	 * be read.
	 */
	public static Mp4MediaFactory.MediaFrameInfo parseSeqInfo(byte[] sps)
	{
		if (sps == null)
		{
			return null;
		}
		// skip the start code
		int offset = 0;
		while (offset < sps.length && sps[offset] == 0)
		{
			offset++;
		}
		if (offset >= 2 && offset < sps.length && sps[offset] == 1)
		{
			offset++;
		}
		else if (offset > 0)
		{
			return null;
		}
		// NAL header: nal_unit_type 7
		if (offset >= sps.length || (sps[offset] & 0x1F) != 7)
		{
			return null;
		}
		offset++;
		// remove the emulation prevention bytes (00 00 03 -> 00 00); stop at the next start code
		byte[] rbsp = new byte[sps.length - offset];
		int length = 0;
		int zeros = 0;
		for (int i = offset; i < sps.length; i++)
		{
			int b = sps[i] & 0xFF;
			if (zeros >= 2 && b == 3)
			{
				zeros = 0;
				continue;
			}
			if (zeros >= 2 && b <= 1)
			{
				length -= zeros;
				break;
			}
			zeros = (b == 0) ? zeros + 1 : 0;
			rbsp[length++] = (byte) b;
		}
		try
		{
			return parseSeqInfo(new BitReader(rbsp, length));
		}
		catch (RuntimeException e)
		{
			return null;
		}
	}

	private static Mp4MediaFactory.MediaFrameInfo parseSeqInfo(BitReader reader)
	{
		int profileIdc = reader.readBits(8);
		reader.readBits(16); // constraint flags, level_idc
		reader.readUE(); // seq_parameter_set_id
		int chromaFormatIdc = 1;
		boolean separateColourPlane = false;
		if (profileIdc == 100 || profileIdc == 110 || profileIdc == 122 || profileIdc == 244 || profileIdc == 44
				|| profileIdc == 83 || profileIdc == 86 || profileIdc == 118 || profileIdc == 128
				|| profileIdc == 138 || profileIdc == 139 || profileIdc == 134 || profileIdc == 135)
		{
			chromaFormatIdc = reader.readUE();
			if (chromaFormatIdc == 3)
			{
				separateColourPlane = reader.readBit() == 1;
			}
			reader.readUE(); // bit_depth_luma_minus8
			reader.readUE(); // bit_depth_chroma_minus8
			reader.readBit(); // qpprime_y_zero_transform_bypass_flag
			if (reader.readBit() == 1) // seq_scaling_matrix_present_flag
			{
				int count = (chromaFormatIdc != 3) ? 8 : 12;
				for (int i = 0; i < count; i++)
				{
					if (reader.readBit() == 1) // seq_scaling_list_present_flag
					{
						skipScalingList(reader, (i < 6) ? 16 : 64);
					}
				}
			}
		}
		reader.readUE(); // log2_max_frame_num_minus4
		int picOrderCntType = reader.readUE();
		if (picOrderCntType == 0)
		{
			reader.readUE(); // log2_max_pic_order_cnt_lsb_minus4
		}
		else if (picOrderCntType == 1)
		{
			reader.readBit(); // delta_pic_order_always_zero_flag
			reader.readSE(); // offset_for_non_ref_pic
			reader.readSE(); // offset_for_top_to_bottom_field
			int cycle = reader.readUE();
			for (int i = 0; i < cycle; i++)
			{
				reader.readSE(); // offset_for_ref_frame
			}
		}
		reader.readUE(); // max_num_ref_frames
		reader.readBit(); // gaps_in_frame_num_value_allowed_flag
		int widthInMbs = reader.readUE() + 1;
		int heightInMapUnits = reader.readUE() + 1;
		int frameMbsOnly = reader.readBit();
		if (frameMbsOnly == 0)
		{
			reader.readBit(); // mb_adaptive_frame_field_flag
		}
		reader.readBit(); // direct_8x8_inference_flag
		int width = widthInMbs * 16;
		int height = (2 - frameMbsOnly) * heightInMapUnits * 16;
		if (reader.readBit() == 1) // frame_cropping_flag
		{
			int cropUnitX = 1;
			int cropUnitY = 2 - frameMbsOnly;
			if (!separateColourPlane && chromaFormatIdc != 0)
			{
				cropUnitX = (chromaFormatIdc == 3) ? 1 : 2;
				cropUnitY *= (chromaFormatIdc == 1) ? 2 : 1;
			}
			width -= cropUnitX * (reader.readUE() + reader.readUE());
			height -= cropUnitY * (reader.readUE() + reader.readUE());
		}
		if (width <= 0 || height <= 0)
		{
			return null;
		}
		Mp4MediaFactory.MediaFrameInfo frameInfo = new Mp4MediaFactory.MediaFrameInfo();
		frameInfo.videoWidth = width;
		frameInfo.videoHeight = height;
		return frameInfo;
	}

	private static void skipScalingList(BitReader reader, int size)
	{
		int lastScale = 8;
		int nextScale = 8;
		for (int i = 0; i < size && nextScale != 0; i++)
		{
			nextScale = (lastScale + reader.readSE() + 256) % 256;
			if (nextScale != 0)
			{
				lastScale = nextScale;
			}
		}
	}
}
