package com.daldenix.wmextractor.models;

/**
 * Outcome of an extraction: how many records there were, how many were copied and how many could
 * not be.
 */
public class ExtractionResult {

	private final int total;
	private final int ok;
	private final int ko;

	public ExtractionResult(int total, int ok, int ko) {
		this.total = total;
		this.ok = ok;
		this.ko = ko;
	}

	public int getOk() {
		return ok;
	}

	public int getKo() {
		return ko;
	}
}
