/*
 * Launches the emulator through start() as a task, then marks its progress complete.
 */
package com.daldenix.wmextractor.tasks.emulator;

/**
 * Emulator launcher worker
 *
 */
public class EmulatorStartWorker extends AbstractEmulatorWorker<Void> {

	@Override
	protected Void call() throws Exception {
		updateTitle("Starting Android emulator");
		start();
		updateProgress(100, 100);
		return null;
	}
}
