/*
 * Shows the signed-in user's profile: name, email, birth date, pincode and mobile come from a
 * cached profile JSON, and the proof card and profile icon come from a cached asset list, both
 * kept in myPrefs. On start it draws from that cache, then fetches the profile and the asset list.
 * Each response is written back to myPrefs and the screen is redrawn from there, so preferences
 * are the only link between the network callbacks and the views. The edit and add-proof buttons
 * open child fragments that target this one under request code 111. A RESULT_OK coming back
 * redraws from the cache and fetches the assets again.
 */
package com.cyvazo.activities.home.settings.profile

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.cyvazo.Proof
import com.cyvazo.R
import com.cyvazo.activities.home.HomeActivity
import com.cyvazo.activities.home.HomeBaseFragment
import com.cyvazo.adpters.BaseAdapter
import com.cyvazo.base.BaseFragment
import com.cyvazo.models.response.AssetModel
import com.cyvazo.retrofit.OnApiResponseListener
import com.cyvazo.utils.MyPrefs
import com.cyvazo.utils.changeDatePattern
import com.cyvazo.utils.convert
import com.cyvazo.utils.jsonString
import com.cyvazo.utils.loadImage
import com.cyvazo.utils.setFormattedNumber
import com.cyvazo.view.TextListLayout

class ProfileFragment : HomeBaseFragment() {

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.frg_more_profile, container, false)
    }

    /**
     * onActivityCreated runs after onCreateView, so requireView() works in all three steps.
     * initTasks runs before apiCalls, so cached data is on screen while the requests are in
     * flight.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        initTasks()
        apiCalls()
        clickListeners()
    }

    private fun clickListeners() {
        // Passes the cached profile's "mobile" as the "number" argument. With no cached profile or
        // no such field, the argument is stored as null. Request code 111 routes the edit result
        // back to onActivityResult here.
        requireView().findViewById<ImageView>(R.id.edit).setOnClickListener {
            val frg = ProfileEditFragment()
            val bundle = Bundle()
            val obj =
                    myPrefs?.get(MyPrefs.Key.PROFILE, JsonObject::class.java)
            val number = obj?.get("mobile")?.asString
            bundle.putString("number", number)
            frg.arguments = bundle
            frg.setTargetFragment(this, 111)
            homeActivity.setFragment(frg, "", true, true)
        }
        // Same setup as the edit button but opens the proof screen. Its result arrives through the
        // same request code 111.
        requireView().findViewById<LinearLayout>(R.id.add_proof).setOnClickListener {
            val frg = ProfileIDFragment()
            val bundle = Bundle()
            val obj =
                    myPrefs?.get(MyPrefs.Key.PROFILE, JsonObject::class.java)
            val number = obj?.get("mobile")?.asString
            bundle.putString("number", number)
            frg.arguments = bundle
            frg.setTargetFragment(this, 111)
            homeActivity.setFragment(frg, "", true, true)
        }
        homeActivity.setDrawerArrow(true)
    }

    private fun apiCalls() {
        // Only the getPhotos callbacks hide this overlay again; getProfile never touches it.
        requireView().findViewById<RelativeLayout>(R.id.progress)?.visibility = View.VISIBLE
        getProfile()
        getPhotos()
    }

    private fun initTasks() {
        // onRefreshListener is declared further down but is a property, so it is already set when
        // the constructor finishes, well before this call.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swiperefresh)?.setOnRefreshListener(onRefreshListener)
        requireView().findViewById<SwipeRefreshLayout>(R.id.swiperefresh)
                ?.setColorSchemeColors(
                        ContextCompat.getColor(
                                context!!,
                                R.color.white
                        )
                )
        requireView().findViewById<SwipeRefreshLayout>(R.id.swiperefresh)
                ?.setProgressBackgroundColorSchemeColor(
                        ContextCompat.getColor(
                                context!!,
                                R.color.button_enable
                        )
                )

        // Both calls read only from myPrefs, so they show whatever the last fetch stored before
        // either request returns.
        getLocalPhotos()
        setUserData()
    }

    /**
     * A pull refreshes only the profile. The asset list is fetched from apiCalls and after an edit.
     */
    private val onRefreshListener = SwipeRefreshLayout.OnRefreshListener {
        requireView().findViewById<SwipeRefreshLayout>(R.id.swiperefresh)?.post {
            requireView().findViewById<SwipeRefreshLayout>(R.id.swiperefresh)?.isRefreshing = true
        }
        getProfile()
    }

    /**
     * On success, the whole response is stored as the PROFILE JSON and then redrawn by
     * setUserData. Because the store comes first, an exception during the redraw, which is
     * swallowed, still leaves the cache updated.
     */
    private fun getProfile() {
        getApiClass(this)
                ?.getProfile(
                        myPrefs.get(MyPrefs.Key.USER_ID),
                        object : OnApiResponseListener<JsonElement> {
                            override fun onResponseComplete(
                                    clsGson: JsonElement,
                                    requestCode: Int
                            ) {
                                BaseFragment.Log.d("response $clsGson")
                                // Ends the spinner a pull started (the screen may be gone by now)
                                view?.findViewById<SwipeRefreshLayout>(R.id.swiperefresh)?.post {
                                    view?.findViewById<SwipeRefreshLayout>(R.id.swiperefresh)?.isRefreshing = false
                                }
                                homeActivity.setDrawerArrow(true)
                                try {
                                    // setUserData reads this value back, so the write must stay
                                    // ahead of it.
                                    myPrefs?.set(MyPrefs.Key.PROFILE, clsGson)
                                    setUserData()
                                } catch (e: Exception) {
                                }
                            }

                            override fun onResponseError(
                                    errorMessage: String,
                                    requestCode: Int,
                                    responseCode: Int
                            ) {
                                BaseFragment.Log.e("response $errorMessage")
                                view?.findViewById<SwipeRefreshLayout>(R.id.swiperefresh)?.post {
                                    view?.findViewById<SwipeRefreshLayout>(R.id.swiperefresh)?.isRefreshing = false
                                }
                                errorToast(errorMessage)
                            }
                        }, javaClass
                )
    }

    /**
     * Requests the assets owned by the user ID under the kind "USER". The success path reads the
     * response as a JSON array, so any other shape throws in asJsonArray.
     */
    private fun getPhotos() {
        getApiClass(this)?.getAssetsList(
                myPrefs?.get(MyPrefs.Key.USER_ID),
                "USER",
                object : OnApiResponseListener<JsonElement> {
                    override fun onResponseComplete(clsGson: JsonElement, requestCode: Int) {
                        BaseFragment.Log.d("response $clsGson")
                        view?.findViewById<SwipeRefreshLayout>(R.id.swiperefresh)?.post {
                            requireView().findViewById<SwipeRefreshLayout>(R.id.swiperefresh)?.isRefreshing =
                                    false
                        }
                        /* profile image */
                        clsGson.asJsonArray.forEach {
                            val model = it.convert(AssetModel::class.java)
                            when (model.type == "PROFILE") {
                                true -> {
                                    myPrefs?.set(MyPrefs.Key.PROFILEIMAGE, model.imageUrl)
                                    myPrefs?.set(MyPrefs.Key.PROFILEID, model.id)
                                }
                                else -> {
                                }
                            }
                        }
                        /* Proof image */
                        try {
                            // The whole array is kept as a string, which getLocalPhotos later
                            // reads back as JSON to build the proof card.
                            myPrefs?.set(MyPrefs.Key.ASSETS, clsGson.toString())
                        } catch (ex: Exception) {
                            ex.printStackTrace()
                        }
                        // Drawn only while the screen is there (it may have been left by now)
                        if (view == null) return
                        getLocalPhotos()
                        // The overlay is hidden only after the proof list is redrawn. If the view
                        // is gone, the early return leaves it alone.
                        requireView().findViewById<RelativeLayout>(R.id.progress)?.visibility =
                                View.GONE
                    }

                    override fun onResponseError(
                            errorMessage: String,
                            requestCode: Int,
                            responseCode: Int
                    ) {
                        BaseFragment.Log.e("response $errorMessage")
                        view?.findViewById<SwipeRefreshLayout>(R.id.swiperefresh)?.post {
                            requireView().findViewById<SwipeRefreshLayout>(R.id.swiperefresh)?.isRefreshing =
                                    false
                        }
                        // Uses view?. so an error after the screen is left does nothing to the
                        // views and still shows the toast.
                        view?.findViewById<RelativeLayout>(R.id.progress)?.visibility =
                                View.GONE
                        errorToast(errorMessage)
                    }
                }, javaClass
        )
    }

    /**
     * Shared with the proof click handler, which passes it to the image viewer. setImagePaths
     * rebuilds it on each draw.
     */
    private val imagePaths = ArrayList<String>()
    /**
     * Example: cached assets PROFILE, AADHAR_CARD a, PAN p and BANNER give allProofs [a, p] and
     * firstProof [a]. The card shows a, and its count reads "+1" and is visible because a is
     * AADHAR_CARD and there are 2 proofs. If the first proof were PAN, the count would stay hidden
     * even with more proofs.
     */
    fun getLocalPhotos() {
        val body = myPrefs?.get(MyPrefs.Key.ASSETS, JsonElement::class.java)
        val firstProof = ArrayList<AssetModel>()
        val allProofs = ArrayList<AssetModel>()
        // Every asset that is neither PROFILE nor BANNER counts as a proof. firstProof keeps only
        // the first of them, so the list always shows a single card. allProofs keeps all of them
        // for the count and the image viewer.
        body?.let { objArray ->
            objArray.asJsonArray.forEach {
                val model = it.convert(AssetModel::class.java)
                if (model.type != "PROFILE" && model.type != "BANNER") {
                    if (firstProof.size == 0) {
                        firstProof.add(model)
                    }
                    allProofs.add(model)
                }
            }
            // With no proofs, the add_proof button and any earlier adapter are left as they were.
            when (allProofs.size > 0) {
                true -> {
                    // imagePaths follows allProofs order, so tapping the single card opens the
                    // viewer at position 0 with every proof image available.
                    setImagePaths(allProofs)
                    // INVISIBLE rather than GONE keeps the button's space in the layout.
                    requireView().findViewById<LinearLayout>(R.id.add_proof).visibility =
                            View.INVISIBLE
                    // The adapter holds at most one row, so the proof_image click always reports
                    // position 0. That opens the viewer on the first entry of imagePaths, which
                    // holds every proof.
                    requireView().findViewById<RecyclerView>(R.id.proof_list).adapter =
                            BaseAdapter<AssetModel>(
                                    R.layout.row_user_proof,
                                    firstProof,
                                    { holder, item ->
                                        holder.itemView.findViewById<TextView>(R.id.title).text =
                                                Proof.getHeader(item.type)
                                        holder.itemView.findViewById<TextView>(R.id.desc).text =
                                                item.title
                                        holder.itemView.findViewById<TextView>(
                                                R.id.status
                                        ).text = ""
                                        holder.itemView.findViewById<TextView>(R.id.count).visibility =
                                                when (item.type == Proof.AADHAR_CARD.name) {
                                                    true -> when (allProofs.size > 1) {
                                                        true -> View.VISIBLE
                                                        false -> View.GONE
                                                    }
                                                    else -> View.GONE
                                                }
                                        // The text is set even when the badge is hidden. For a
                                        // single proof it would read "+0", but it is GONE in that
                                        // case.
                                        holder.itemView.findViewById<TextView>(R.id.count).text = "+${allProofs.size - 1}"
                                        loadImage(
                                                item.imageUrl,
                                                holder.itemView.findViewById(R.id.proof_image),
                                                holder.itemView.context,
                                                myPrefs.get(MyPrefs.Key.AUTH_TOKEN), false, true
                                        )
                                    },
                                    R.id.proof_image, { _, position ->
                                (activity as HomeActivity).openViewImageAct(
                                        imagePaths,
                                        position,
                                        myPrefs.get(MyPrefs.Key.AUTH_TOKEN)
                                )
                            }
                            )
                }
                else -> {
                }
            }
            // The icon is reloaded only inside the ASSETS let block, so nothing is drawn until an
            // asset list has been cached, and only when a non-empty image URL was stored.
            if (myPrefs?.get(MyPrefs.Key.PROFILEIMAGE)!!.isNotEmpty())
                    loadImage(myPrefs?.get(MyPrefs.Key.PROFILEIMAGE),requireView().findViewById(R.id.profile_icon),context!!,myPrefs.get(MyPrefs.Key.AUTH_TOKEN),true)
        }
    }

    private fun setImagePaths(proofs: ArrayList<AssetModel>) {
        // Clearing first keeps repeated redraws from piling up duplicate paths.
        imagePaths.clear()
        proofs.forEach() {
            imagePaths.add(it.imageUrl)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // On success, the cached data is redrawn, the assets are fetched again (the proof list is
        // redrawn when they arrive), and RESULT_OK is passed on to this fragment's own target with
        // no data.
        if (resultCode == Activity.RESULT_OK) {
            // The request code is not checked, so a RESULT_OK from either child, both using 111,
            // runs the same refresh.
            getLocalPhotos()
            homeActivity?.loadProfileImage()
            homeActivity?.setProfile()
            getPhotos()
            setUserData()
            // Passes the success up with no data, so whichever fragment targeted this one can
            // refresh too.
            targetFragment?.onActivityResult(targetRequestCode, Activity.RESULT_OK, null)
        }
    }
    /**
     * Redraws the views from the cached PROFILE JSON and expects that entry to exist. The name is
     * rebuilt as first name, a space, then last name, after the text is cleared so that repeated
     * calls don't append to old text.
     */
    private fun setUserData() {
        val obj =
                myPrefs?.get(MyPrefs.Key.PROFILE, JsonObject::class.java)
        requireView().findViewById<TextView>(R.id.fullname).text = ""
        requireView().findViewById<TextView>(R.id.fullname).append("${obj!!.jsonString("firstName")} ")
        requireView().findViewById<TextView>(R.id.fullname).append(obj!!.jsonString("lastName"))

        requireView().findViewById<TextListLayout>(R.id.profile_email).setTitle(obj!!.jsonString("email"))
        // Converts the stored ISO-style timestamp to a day, short month and year form. An empty
        // value skips the call, leaving the view's earlier title in place.
        if (obj!!.jsonString("dateOfBirth").isNotEmpty())
            requireView().findViewById<TextListLayout>(R.id.profile_dob).setTitle(changeDatePattern(obj!!.jsonString("dateOfBirth"),"yyyy-MM-dd'T'HH:mm:ss.SSSZ","dd MMM yyyy"))
        requireView().findViewById<TextListLayout>(R.id.profile_pincode).setTitle(obj!!.jsonString("pincode"))
        // The raw mobile value is shown through setFormattedNumber rather than as stored.
        requireView().findViewById<TextListLayout>(R.id.profile_mobile).setTitle(setFormattedNumber(obj!!.jsonString("mobile")))
    }
}
