/*
 * Shows one walkthrough page. Its index, kept in the arguments, selects an image and a heading
 * from two parallel arrays and sets the two page-indicator bars and the prev button.
 */
package com.cyvazo.activities.splash.entry

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import com.cyvazo.R
import com.cyvazo.activities.splash.SplashBaseFragment
import kotlinx.android.synthetic.main.row_walk_through.*

class RowWalkThroughFragment() : SplashBaseFragment() {

    // The page is kept in the arguments, so a fragment the system recreates shows the same page.
    constructor(position: Int) : this() {
        arguments = Bundle().apply { putInt("position", position) }
    }

    // Read on each access; requireArguments throws if the no-argument constructor was used and no
    // arguments were set.
    private val position: Int get() = requireArguments().getInt("position")

    // Lazy, so getString runs only on first use in setData, once the fragment is attached.
    internal val drawable: Array<Int> by lazy {
        arrayOf(R.drawable.ic_walk_2, R.drawable.ic_walk_4)
    }

    internal val title: Array<String> by lazy {
        arrayOf(getString(R.string.search_nearest_cyvazo), getString(R.string.scan_qr_code))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.row_walk_through, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setData()
    }

    private fun setData() {
        // position must be 0 or 1, the only indexes of both arrays; any other value throws here.
        walk_through_image.setImageResource(drawable[position])
        header.text = title[position]

        pageindicator1.setBackgroundColor(ContextCompat.getColor(context!!, if (position == 0) R.color.button_enable else R.color.button_alpha))
        pageindicator2.setBackgroundColor(ContextCompat.getColor(context!!, if (position == 1) R.color.button_enable else R.color.button_alpha))

        next.text = if (position == 5) getString(R.string.let_s_charge) else getString(R.string.next)
        // INVISIBLE rather than GONE keeps the button's space, so the layout does not shift on the
        // first page.
        prev.visibility = if (position == 0) View.INVISIBLE else View.VISIBLE
    }

    fun RowWalkThroughFragment() {

    }
}
