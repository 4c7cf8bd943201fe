/*
 * Shows one content slice in a bottom sheet as a title plus a description rebuilt as styled text,
 * where bold and link markup each cover a whole paragraph. newInstance stores the slice as JSON
 * under "info", and onViewCreated parses it back, walks each description paragraph and builds one
 * SpannableStringBuilder. Tapping a linked paragraph runs HyperlinkSpan, which opens GraphActivity
 * with the URL and wraps PDF links in an embedded Google Docs viewer. The window uses a
 * transparent background and a 0.7 dim.
 */
package com.pribeza.finsamobile.onboarding

import android.app.Dialog
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.pribeza.finsamobile.R
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.gson.Gson
import android.content.Intent

class OnboardingInfoSheet : BottomSheetDialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val bottomSheetDialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
        bottomSheetDialog.window!!.setBackgroundDrawableResource(R.color.transparent)
        return bottomSheetDialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_onboarding_info_sheet, container, false)
    }

    override fun onStart() {
        super.onStart()
        val window = dialog?.window
        window?.let {
            it.attributes = it.attributes.apply {
                dimAmount = 0.7f
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val gson = Gson()
        // Reads back the JSON string that newInstance stored and turns it into a Slice.
        val text = gson.fromJson(arguments?.getString("info"), PrismicContentManager.Slice::class.java)
        val descriptionBuilder = SpannableStringBuilder()

        for (paragraph in text.primary.description) {
            // start and end bracket this paragraph's text alone, so every span covers the whole
            // paragraph and not its own offsets; with 12 characters already built, "Hola" gets 12
            // to 16.
            val start = descriptionBuilder.length
            // Any paragraph that carries at least one span is shown fully in upper case, whatever
            // the span types are.
            val texto = if (paragraph.spans.isNotEmpty()) {
                paragraph.text.uppercase()
            } else {
                paragraph.text
            }

            descriptionBuilder.append(texto)
            val end = descriptionBuilder.length

            for (span in paragraph.spans) {
                when (span.type) {
                    "strong" -> {
                        val boldSpan = StyleSpan(Typeface.BOLD)
                        descriptionBuilder.setSpan(boldSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                    "hyperlink" -> {
                        // A hyperlink with null data gets no span and stays plain text.
                        span.data?.let {
                            val clickableSpan = HyperlinkSpan(it, this)
                            descriptionBuilder.setSpan(clickableSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                        }
                    }
                }
            }

            // The blank-line separator goes after end, so it is never bold or clickable.
            descriptionBuilder.append("\n\n")
        }

        view.findViewById<TextView>(R.id.title).text = (text.primary.title[0] as PrismicContentManager.TextElement).text
        view.findViewById<TextView>(R.id.description).text = descriptionBuilder
        // LinkMovementMethod is what routes taps in the TextView to the ClickableSpans, so links
        // do nothing without it.
        view.findViewById<TextView>(R.id.description).movementMethod = LinkMovementMethod.getInstance()
    }

    class HyperlinkSpan(
        private val data: PrismicContentManager.ObData,
        val sheet: OnboardingInfoSheet
    ) : ClickableSpan() {
        override fun onClick(widget: View) {
            var url = data.url
            val newUrl: String
            // The check ignores case, so "report.PDF" matches too; the URL is encoded because it
            // becomes a query parameter of the viewer address.
            if (url.endsWith(".pdf", ignoreCase = true)) {
                newUrl = "https://docs.google.com/gview?embedded=true&url=" + Uri.encode(url);
            }else{
                newUrl = url;
            }

            // The target activity is named by a string, so renaming that class breaks this link at
            // run time instead of at compile time.
            val intent = Intent().setClassName(widget.context, "com.pribeza.finsamobile.GraphActivity")
            intent.putExtra("chart_url", newUrl)
            sheet.startActivity(intent)
        }
    }

    companion object {
        fun newInstance(text: PrismicContentManager.Slice): OnboardingInfoSheet {
            val sheet = OnboardingInfoSheet()
            val bundle = Bundle()
            bundle.putSerializable("info", Gson().toJson(text))
            sheet.arguments = bundle
            return sheet
        }
    }
}
