/*
 * Wraps an OkHttp HttpLoggingInterceptor so that, while it is at BODY level, requests whose URL
 * matches any given pattern are logged with headers only and all others at BODY. The wrapped
 * interceptor both logs and proceeds the chain, and each path calls it once. Its level is shared
 * state: intercept lowers it for a matching request and restores it in a finally block.
 */
package com.ixrevan.sns.internal.core.data.network.interceptor;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import kotlin.text.Regex;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

public final class ConditionalBodyLoggingInterceptor implements Interceptor {

    public final HttpLoggingInterceptor loggingInterceptor;
    /**
     * Patterns are tested with containsMatchIn, so a match anywhere in the full URL string counts,
     * query included.
     */
    public final List<Regex> verboseUrlPatterns;

    public ConditionalBodyLoggingInterceptor(HttpLoggingInterceptor httpLoggingInterceptor, List<Regex> list) {
        this.loggingInterceptor = httpLoggingInterceptor;
        this.verboseUrlPatterns = list;
        // Values of the X-Access-Token header are replaced in logged output for every request.
        httpLoggingInterceptor.redactHeader("X-Access-Token");
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        String url = request.url().toString();
        // At any level other than BODY the patterns are not checked and the request is logged at
        // the current level.
        if (this.loggingInterceptor.getLevel() == HttpLoggingInterceptor.Level.BODY) {
            Iterator<Regex> it = this.verboseUrlPatterns.iterator();
            while (it.hasNext()) {
                // Matching URLs are logged with headers only
                if (it.next().containsMatchIn(url)) {
                    this.loggingInterceptor.level(HttpLoggingInterceptor.Level.HEADERS);
                    try {
                        return this.loggingInterceptor.intercept(chain);
                    } finally {
                        // Puts BODY back, also after a failed request, so the next request starts
                        // at the level it had before.
                        this.loggingInterceptor.level(HttpLoggingInterceptor.Level.BODY);
                    }
                }
            }
        }
        return this.loggingInterceptor.intercept(chain);
    }
}
