/*
 * Declares two ways to send a Google Analytics request: a blocking post that returns the response,
 * and postAsync, which returns a future of it.
 */
package com.brsanthu.googleanalytics;

import com.brsanthu.googleanalytics.request.GoogleAnalyticsRequest;
import com.brsanthu.googleanalytics.request.GoogleAnalyticsResponse;

import java.util.concurrent.CompletableFuture;

public interface GoogleAnalyticsExecutor {
	GoogleAnalyticsResponse post(GoogleAnalyticsRequest<?> request);

	CompletableFuture<GoogleAnalyticsResponse> postAsync(GoogleAnalyticsRequest<?> request);
}
