/*
 * Callbacks that track a streaming data source through start, failure with an integer error code,
 * stop, its duration becoming known and changes to the playback time.
 */
package com.teltetix.pigeon;

import com.teltetix.pigeon.MediaStreaming.DataSource;

/**
 * Streaming lifecycle callbacks; duration and time values are in seconds.
 */
public interface MediaStreamingStateListener {
	public void mediaStreamingDidStart(DataSource dataSource);
	public void medisStreamingFail(DataSource dataSource, int error);
	public void mediaStreamingDidStop(DataSource dataSource);
	public void medisStreamingDurationIsReady(DataSource dataSource,
			int seconds);
	public void medisStreamingTimeDidChange(DataSource dataSource,
			int seconds);
}
