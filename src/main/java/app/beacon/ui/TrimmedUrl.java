package app.beacon.ui;

import com.bumptech.glide.load.model.GlideUrl;

public final class TrimmedUrl extends GlideUrl {
    public TrimmedUrl(String str) {
        super(str);
    }

    // Cuts everything from the first '?' onward.
    @Override // GlideUrl
    public String getCacheKey() {
        String url = toStringUrl();
        if (url.contains("?")) {
            String withoutQuery = url.substring(0, url.indexOf('?'));
            return withoutQuery;
        }
        // When the check fails, the url is returned unchanged.
        return url;
    }
}
