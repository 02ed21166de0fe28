/*
 * Counts the bytes and frames passed to stat() and derives per-second rates from them. Each window
 * collects counts since it began. When a window older than one second closes, the totals at its
 * start become the new baseline. Each average therefore spans from the previous window start to
 * now.
 */
package vstc2.nativecaller;

import android.annotation.SuppressLint;

import object.chinav.client.utils.LogUtil;

public class PPPChannelStat {

	protected LogUtil log = LogUtil.getLog(getClass());

	/** 统计流量, (字节数) */
	private long mTotalBytes;
	/** 统计桢, */
	private long mTotalFrames;

	/** 统计流量, 字节数/秒 */
	private long mAvgBytes;
	/** 统计桢, 个/秒 */
	private long mAvgFrames;

	/** 统计流速更新时间戳, 毫秒*/
	private long mUpdated;
	/** 统计流量, 自上次数据更新以来的累计流量 */
	private long mBytes;
	/** 统计桢, 自上次数据更新以来的累计桢 */
	private long mFrames;

	/** 上次统计流速更新时间戳, 毫秒*/
	private long mLastUpdated;
	/** 上次统计流量, 前一次数据更新自以来累计流量 */
	private long mLastBytes;
	/** 上次统计桢, 前一次数据更新自以来累计桢 */
	private long mLastFrames;

	/**
	 * 获取平均流量, 字节数/秒
	 */
	public long getAvgBytes() {
		return mAvgBytes;
	}

	/**
	 * 获取平均帧数, 个/秒
	 */
	public long getAvgFrames() {
		return mAvgFrames;
	}
	/**
	 * 获取总流量, 字节数
	 */
	public long getTotalBytes() {
		return mTotalBytes;
	}

	/**
	 * 获取总帧数, 个
	 */
	public long getTotalFrames() {
		// Unlike the other getters, this one refreshes the rates before returning.
		onStat();
		return mTotalFrames;
	}

	@SuppressLint("DefaultLocale")
	public void onStat() {
		// Example: with mLastUpdated 10000, mLastBytes 3000 and mTotalBytes 9000 at 11700 ms,
		// mAvgBytes = 1000 * 6000 / 1700 = 3529. Before the first rollover mLastUpdated is 0, so
		// since spans the whole epoch and the rates come out near 0.
		long current = System.currentTimeMillis();
		// 更新一次流量统计速度
		long since = current - mLastUpdated;
		if(since > 0) {
			mAvgBytes = 1000 * (mTotalBytes - mLastBytes) / since;
			mAvgFrames = 1000 * (mTotalFrames - mLastFrames) / since;
		}

		since = current - mUpdated;
		if(since > 1000) {
			mLastBytes = mTotalBytes - mBytes;
			mLastFrames = mTotalFrames - mFrames;
			mLastUpdated = mUpdated;
			mBytes = 0;
			mFrames = 0;
			mUpdated = current;
		}

	}

	public void stat(int length) {
		mTotalBytes += length;
		mTotalFrames += 1;
		mBytes += length;
		mFrames ++;
		// The first sample opens the first window.
		if(mUpdated == 0) {
			mUpdated = System.currentTimeMillis();
		}
		onStat();
	}

	public void reset() {
		mUpdated = 0;
		mTotalBytes = 0;
		mTotalFrames = 0;
		mBytes = 0;
		mFrames = 0;
		mLastUpdated = 0;
		mLastBytes = 0;
		mLastFrames = 0;
	}
}
