/*
 * Runs createAVDImage as a background task, then marks its progress complete.
 */
package com.daldenix.wmextractor.tasks.avd;

/**
 * Worker that creates the AVD image
 *
 */
public class AVDManagerImageCreatorWorker extends AbstractAVDManagerWorker<Void> {

	@Override
	protected Void call() throws Exception {
		updateTitle("Creating AVD image");
		createAVDImage();
		updateProgress(100, 100);
		return null;
	}
}
