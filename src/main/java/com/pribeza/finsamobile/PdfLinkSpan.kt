package com.pribeza.finsamobile

import android.content.Intent
import android.net.Uri
import android.text.style.ClickableSpan
import android.view.View
import com.pribeza.finsamobile.onboarding.PrismicContentManager

class PdfLinkSpan(val data: PrismicContentManager.ObData) : ClickableSpan() {
    override fun onClick(widget: View) {
        var url: String = data.url
    
        // Open PDFs through the Google Docs viewer
        if (url.endsWith(".pdf", true)) {
            // The URL is appended encoded as the url query value.
            url = "https://docs.google.com/gview?embedded=true&url=${Uri.encode(url)}"
        }
    
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        widget.context.startActivity(intent)
    }
}
