/*
 * Playback callbacks: start, progress as a fraction of an estimated size, and stop.
 */
package com.taldelor.api;

public interface TaldelorStreamPlayListener {
	void onPlayStart();

	void onPlaying(float progress);

	void onPlayStop();
}
