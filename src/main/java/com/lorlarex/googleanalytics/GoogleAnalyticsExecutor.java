package com.lorlarex.googleanalytics;

import com.lorlarex.googleanalytics.request.GoogleAnalyticsRequest;
import com.lorlarex.googleanalytics.request.GoogleAnalyticsResponse;

import java.util.concurrent.CompletableFuture;

/**
 * Sends analytics requests either blocking or through a future that completes with the response.
 */
public interface GoogleAnalyticsExecutor {
	GoogleAnalyticsResponse post(GoogleAnalyticsRequest<?> request);

	CompletableFuture<GoogleAnalyticsResponse> postAsync(GoogleAnalyticsRequest<?> request);
}
