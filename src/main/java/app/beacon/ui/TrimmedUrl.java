package app.beacon.ui;

import V2.h_2;

public final class TrimmedUrl extends h_2 {
    public TrimmedUrl(String str) {
        super(str);
    }

    // Cuts everything from the first '?' onward.
    @Override // V2.h_2
    public String c() {
        String url = h();
        if (kotlin.text.n_2.T(url, "?", false, 2, null)) {
            String withoutQuery = url.substring(0, kotlin.text.n_2.n0(url, "?", 0, false, 6, null));
            return withoutQuery;
        }
        // When the check fails, h() is returned unchanged.
        return url;
    }
}
