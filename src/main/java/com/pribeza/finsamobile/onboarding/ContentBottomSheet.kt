/*
 * Shows a bottom sheet over a transparent dialog window, draws its own padded, rounded background
 * on the inflated layout and dims what lies behind it. A host registers an OnContentReadyListener
 * through setListener, and once the view exists onViewCreated hands the sheet back through
 * onReady. newInstance turns a list of slices into a JSON string and stores it in the arguments
 * under "info".
 */
package com.pribeza.finsamobile.onboarding

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.pribeza.finsamobile.R
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.gson.Gson

class ContentBottomSheet : BottomSheetDialogFragment() {
    interface OnContentReadyListener {
        fun onReady(fragment: Fragment)
    }

    /**
     * Only onViewCreated calls this, so it must be set before the view is created or the ready
     * callback never fires.
     */
    private var listener: OnContentReadyListener? = null

    fun setListener(listener: OnContentReadyListener) {
        this.listener = listener
    }

    /**
     * Scales by screen density and truncates, so 10 dp at density 2.75 gives 27.5, returned as 27.
     */
    private fun dpToPx(dp: Int): Int {
        val density = resources.displayMetrics.density
        return (dp * density).toInt()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val bottomSheetDialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
        // A transparent window background leaves only the view's rounded_background visible, so
        // the rounded corners are not covered by a rectangle.
        bottomSheetDialog.window!!.setBackgroundDrawableResource(R.color.transparent)
        return bottomSheetDialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_bottom_sheet, container, false)

        val padding = dpToPx(10)
        view.setPadding(padding, padding, padding, padding)
        view.background = ContextCompat.getDrawable(requireContext(), R.drawable.rounded_background)
        return view
    }

    override fun onStart() {
        super.onStart()
        // The dialog window is only reached after super.onStart has run, and a dim of 0.7 darkens
        // the screen behind the sheet fairly strongly.
        val window = dialog?.window
        window?.let {
            it.attributes = it.attributes.apply {
                dimAmount = 0.7f
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        listener?.onReady(this)
    }

    companion object {
        fun newInstance(text: List<PrismicContentManager.Slice>): ContentBottomSheet {
            val sheet = ContentBottomSheet()
            val bundle = Bundle()
            bundle.putSerializable("info", Gson().toJson(text))
            sheet.arguments = bundle
            return sheet
        }
    }
}
