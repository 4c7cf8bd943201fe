/*
 * Builds an option card from view_selectable_option and repaints its inner container when the
 * selection changes. setBackgroundColor stores the accent colour that setSelected later uses as a
 * solid fill or an outline stroke, so the colour should be set before toggling selection.
 * isViewSelected reports a flag kept by both setSelected and setViewSelected; only setSelected
 * also repaints.
 */
package com.pribeza.finsamobile.onboarding

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.pribeza.finsamobile.R

/**
 * A selectable option card with an icon, title, and description.
 *
 * - Unselected state: outlined with the accent color, hint-colored text
 * - Selected state: filled with the accent color, white text
 */
class SelectableOptionView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    val iconView: ImageView
    val titleView: TextView
    val descriptionView: TextView
    private val container: LinearLayout

    private var viewSelected = false
    /**
     * Accent used by setSelected for both the fill and the stroke until setBackgroundColor
     * replaces it.
     */
    private var selectedColor: Int = Color.parseColor("#3EAC91")
    private var textColor: Int = Color.WHITE

    var fieldName: String = ""
    var fieldValue: String = ""

    init {
        // Inflates into this LinearLayout, so the lookups below resolve inside the card.
        View.inflate(context, R.layout.view_selectable_option, this)
        iconView = findViewById(R.id.option_icon)
        titleView = findViewById(R.id.option_title)
        descriptionView = findViewById(R.id.option_description)
        container = findViewById(R.id.option_container)
    }

    fun setOpacity(opacity: Float) {
        // Only the inner container fades, not this view.
        container.alpha = opacity
    }

    fun setTitle(title: String) {
        titleView.text = title
        // An empty title hides the title view; a non-empty title does not change visibility.
        if (title.isEmpty()) titleView.visibility = View.GONE
    }

    fun setDescription(description: String) {
        descriptionView.text = description
    }

    fun setTitleColor(color: Int) {
        titleView.setTextColor(color)
    }

    fun setTextColor(color: Int) {
        textColor = color
        titleView.setTextColor(color)
        descriptionView.setTextColor(color)
    }

    fun setTextSizes(titleSize: Float, descriptionSize: Float) {
        titleView.textSize = titleSize
        descriptionView.textSize = descriptionSize
    }

    override fun setBackgroundColor(color: Int) {
        // Does not call super, so this view's own background is untouched. The colour fills a
        // rounded rectangle on the inner container; a 15 dp radius is 41.25 px at density 2.75.
        selectedColor = color
        val rectDrawable = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = (15 * context.resources.displayMetrics.density)
            setColor(color)
        }
        container.background = rectDrawable
    }

    fun isViewSelected(): Boolean = viewSelected

    fun setViewSelected(selected: Boolean) {
        // Changes only the flag, with no repaint.
        viewSelected = selected
    }

    override fun setSelected(isSelected: Boolean) {
        // super.setSelected is not called, so the View's own selected state stays as it was.
        if (isSelected) {
            viewSelected = true
            val rectDrawable = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = (15 * context.resources.displayMetrics.density)
                setColor(selectedColor)
            }
            container.background = rectDrawable
            // Both branches overwrite text colours set earlier through setTextColor or
            // setTitleColor.
            titleView.setTextColor(ContextCompat.getColor(context, R.color.onboarding_text_white))
            descriptionView.setTextColor(ContextCompat.getColor(context, R.color.onboarding_text_white))
        } else {
            viewSelected = false
            val rectDrawable = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                // Unselected cards get 12 dp corners and a 2 dp accent stroke with no fill; at
                // density 2.75 the stroke is 5.5 px, truncated to 5.
                cornerRadius = (12 * context.resources.displayMetrics.density)
                setStroke((2 * context.resources.displayMetrics.density).toInt(), selectedColor)
            }
            container.background = rectDrawable
            titleView.setTextColor(ContextCompat.getColor(context, R.color.onboarding_text_hint))
            descriptionView.setTextColor(ContextCompat.getColor(context, R.color.onboarding_text_hint))
        }
    }
}
