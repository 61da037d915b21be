/*
 * Asynchronous HTTP POST contract with batch posting, a flag reporting batch support, and closing
 * through AutoCloseable.
 */
package com.brsanthu.googleanalytics.httpclient;

import java.util.concurrent.CompletableFuture;

public interface HttpClient extends AutoCloseable {
	CompletableFuture<HttpResponse> post(HttpRequest request);

	boolean isBatchSupported();

	CompletableFuture<HttpBatchResponse> postBatch(HttpBatchRequest request);
}
