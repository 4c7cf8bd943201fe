/*
 * Renders a TextView's text as HTML with clickable links, sends link taps to a callback, and
 * styles Material TextInputLayout fields for their normal and error states. The two text helpers
 * rebuild the text as spans and install LinkMovementMethod so taps reach those spans.
 * applyErrorState either paints the error look or hands off to applyEndIconStyle for the normal
 * look. The overloads that take a mask put null in place of an omitted icon argument.
 */
package beacon.ui.helpers;

import android.content.res.ColorStateList;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;

import com.google.android.material.textfield.TextInputLayout;
import com.melvinia.beacon.internal.presentation.common.widget.GlideImageGetter;
import com.melvinia.beacon.internal.presentation.extensions.HtmlListTagHandler;
import com.melvinia.beacon.ui.R;

import app.beacon.ui.ColorResolver;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public abstract class TextViewHelpers {

    /**
     * Entries are matched in order: the focused state picks focused, and the empty state set,
     * which matches any state, gives idle otherwise.
     */
    private static final ColorStateList createStateList(int focused, int idle) {
        // android.R.attr.state_focused
        int[] states = new int[]{16842908};
        return new ColorStateList(
                new int[][]{states, new int[0]},
                new int[]{focused, idle}
        );
    }


    public static final void setHtmlText(TextView view) {
        CharSequence text = view.getText();
        // Null or empty text leaves the view untouched.
        if (text != null && text.length() != 0) {
            GlideImageGetter imageGetter = new GlideImageGetter(view);
            HtmlListTagHandler.Companion listTagHandlerCompanion = HtmlListTagHandler.Companion;
            String rawText = view.getText().toString();
            // List tags are rewritten first so HtmlListTagHandler can render them during parsing.
            String html = listTagHandlerCompanion.replaceHtmlListTagsWithCustomListTags(rawText);
            // 15 sets all four Linkify link-type bits: web URLs, email addresses, phone numbers
            // and map addresses.
            int mask = 15;
            Spanned parsed = HtmlCompat.fromHtml(html, 0, imageGetter, new HtmlListTagHandler());
            // Linkify edits this copy, while parsed keeps the original spans for the loop below.
            SpannableStringBuilder linked = new SpannableStringBuilder(parsed);
            Linkify.addLinks(linked, mask);
            // Linkify drops existing URLSpans, so the links from the HTML are put back.
            for (URLSpan htmlLink : parsed.getSpans(0, parsed.length(), URLSpan.class)) {
                linked.setSpan(htmlLink, parsed.getSpanStart(htmlLink), parsed.getSpanEnd(htmlLink), parsed.getSpanFlags(htmlLink));
            }
            view.setText(linked);
            // Set only when a link exists, so plain text keeps the view's default touch handling.
            if (linked.getSpans(0, linked.length(), URLSpan.class).length > 0) {
                view.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }

    }

    /**
     * Each URLSpan becomes a ClickableSpan over the same range that hands the span's URL to
     * handler; with a null handler taps do nothing.
     */
    public static final void setLinkClickListener(TextView view, Function1<String, Unit> handler) {
        SpannableStringBuilder spannable = SpannableStringBuilder.valueOf(view.getText());
        Object[] spans = spannable.getSpans(0, spannable.length(), URLSpan.class);
        int spanCount = spans.length;

        for (int i = 0; i < spanCount; ++i) {
            URLSpan span = (URLSpan) spans[i];
            // Start and end are read while the URLSpan is still attached; removing it before this
            // call would make both lookups return -1.
            spannable.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    Function1<String, Unit> callback = handler;
                    if (callback != null) {
                        callback.invoke(span.getURL());
                    }

                }
            }, spannable.getSpanStart(span), spannable.getSpanEnd(span), 17);
            spannable.removeSpan(span);
        }

        view.setText(spannable);
        view.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Nothing happens on empty text. Mask 4 makes the overload pass a null icon, so the normal
     * style returns with no end icon.
     */
    public static final void resetErrorIfNotEmpty(TextInputLayout layout, Editable editable, ColorResolver colorResolver) {
        if (editable.length() > 0) {
            applyErrorState(layout, false, colorResolver, null, 4, null);
        }
    }

    /**
     * A null iconRes turns the end icon off with mode 0; otherwise mode -1 shows that drawable as
     * a custom end icon.
     */
    public static final void applyEndIconStyle(TextInputLayout layout, ColorResolver colorResolver, Integer iconRes) {
        if (iconRes == null) {
            layout.setEndIconMode(0);
        } else {
            layout.setEndIconMode(-1);
            layout.setEndIconDrawable(layout.getContext().getDrawable(iconRes.intValue()));
        }

        // The stroke is the accent color when focused and the not-focused color otherwise; hint
        // and end icon share one fixed color.
        layout.setBoxBackgroundColor(ContextCompat.getColor(layout.getContext(), R.color.hs_beacon_transparent));
        layout.setBoxStrokeColorStateList(createStateList(colorResolver.getAccentColor(), ContextCompat.getColor(layout.getContext(), R.color.hs_beacon_input_field_activation_not_focused)));
        ColorStateList hintColors = ColorStateList.valueOf(ContextCompat.getColor(layout.getContext(), R.color.hs_beacon_default_hint_text));
        layout.setHintTextColor(hintColors);
        layout.setEndIconTintList(hintColors);
    }

    /**
     * Bit 2 of defaultsMask marks iconRes as omitted and replaces it with null; marker is ignored.
     */
    public static void applyEndIconStyle(TextInputLayout layout, ColorResolver colorResolver, Integer iconRes, int defaultsMask, Object marker) {
        if ((defaultsMask & 2) != 0) {
            iconRes = null;
        }
        applyEndIconStyle(layout, colorResolver, iconRes);
    }

    /**
     * The error look sets the error icon, background and stroke, and the hint uses the stroke's
     * focus-dependent error colors; otherwise applyEndIconStyle restores the normal look.
     */
    public static final void applyErrorState(TextInputLayout layout, boolean hasError, ColorResolver colorResolver, Integer iconRes) {
        if (hasError) {
            layout.setEndIconMode(-1);
            layout.setEndIconDrawable(layout.getContext().getDrawable(R.drawable.hs_beacon_ic_text_input_error));
            layout.setBoxBackgroundColor(ContextCompat.getColor(layout.getContext(), R.color.hs_beacon_input_field_error_bg));
            int errorStrokeColor = ContextCompat.getColor(layout.getContext(), R.color.hs_beacon_input_field_error_activation);
            layout.setBoxStrokeColor(errorStrokeColor);
            ColorStateList boxStrokeColors = createStateList(
                    errorStrokeColor,
                    ContextCompat.getColor(layout.getContext(), R.color.hs_beacon_input_field_error_activation_not_focused)
            );
            layout.setBoxStrokeColorStateList(boxStrokeColors);
            layout.setHintTextColor(boxStrokeColors);
            layout.setEndIconTintList(ColorStateList.valueOf(errorStrokeColor));
        } else {
            applyEndIconStyle(layout, colorResolver, iconRes);
        }

    }

    /**
     * Bit 4 of defaultsMask replaces iconRes with null; marker is ignored.
     */
    public static void applyErrorState(TextInputLayout layout, boolean hasError, ColorResolver colorResolver, Integer iconRes, int defaultsMask, Object marker) {
        if ((defaultsMask & 4) != 0) {
            iconRes = null;
        }
        applyErrorState(layout, hasError, colorResolver, iconRes);
    }
}
