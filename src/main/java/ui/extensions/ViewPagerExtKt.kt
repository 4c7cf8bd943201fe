/*
 * Wraps optional lambdas in a ViewPager.OnPageChangeListener that registers itself from its init
 * block.
 */
package ui.extensions

import androidx.viewpager.widget.ViewPager

/**
 * The returned listener is already registered, and callbacks without a lambda do nothing.
 */
fun ViewPager.addPageChangeListener(
    onPageScrolled: ((Int, Float, Int) -> Unit)? = null,
    onPageSelected: ((Int) -> Unit)? = null,
    onPageScrollStateChanged: ((Int) -> Unit)? = null
) = object : ViewPager.OnPageChangeListener {

    init {
        this@addPageChangeListener.addOnPageChangeListener(this)
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        onPageScrolled?.invoke(position, positionOffset, positionOffsetPixels)
    }

    override fun onPageSelected(position: Int) {
        onPageSelected?.invoke(position)
    }

    override fun onPageScrollStateChanged(state: Int) {
        onPageScrollStateChanged?.invoke(state)
    }
}
