/*
 * Drives HomeActivity under Robolectric against a test backend and checks what the home, drawer,
 * map, store, reservation, offer and notification screens show. Each test logs a user in through
 * the server API and may pay the security deposit through the order and verify endpoints. It then
 * grants location, feeds a simulated fix, builds the activity and waits for store markers on the
 * dashboard map. Tests tap views and read the container fragment, map markers, polylines and the
 * intents the activity started, and compare them with server data or independently computed
 * values. Started activities are only recorded, so tests build them by hand from the captured
 * intent and relay their results back.
 */
package com.cyvazo

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import androidx.viewpager2.widget.ViewPager2
import com.cyvazo.activities.act_update_alert.UpdateAlertAct
import com.cyvazo.activities.ask_permission.AskPermissionAct
import com.cyvazo.activities.dialogfragment.BeMerchantDialogFragment
import com.cyvazo.activities.dialogfragment.CyvazoBoxNotAvailableBNDrawerFragment
import com.cyvazo.activities.dialogfragment.GetLocationDialogFragment
import com.cyvazo.activities.home.HomeActivity
import com.cyvazo.activities.home.dashboard.DashboardFragment
import com.cyvazo.activities.home.dashboard.NavigationFragment
import com.cyvazo.activities.home.dashboard.OffersListFragment
import com.cyvazo.activities.home.dashboard.sharedcable.SharedCableFrag
import com.cyvazo.activities.home.dashboard.store.StoreDetailFragment
import com.cyvazo.activities.home.helpdesk.HelpDeskAct
import com.cyvazo.activities.home.notification.NotificationFragment
import com.cyvazo.activities.home.sessions.SessionsFragment
import com.cyvazo.activities.home.settings.BadgesFragment
import com.cyvazo.activities.home.settings.CouponFragment
import com.cyvazo.activities.home.settings.IssueFragment
import com.cyvazo.activities.home.settings.SettingsFragment
import com.cyvazo.activities.home.settings.SettingsMoreFragment
import com.cyvazo.activities.home.settings.ViewQrAct
import com.cyvazo.activities.home.settings.profile.ProfileFragment
import com.cyvazo.activities.home.tariff.TariffsFragment
import com.cyvazo.activities.home.tariff.plans.PlansFragment
import com.cyvazo.activities.home.wallet.RechargeFragment
import com.cyvazo.activities.home.wallet.TransactionFragment
import com.cyvazo.activities.home.wallet.WalletFragment
import com.cyvazo.activities.home.wallet.securitydeposit.CyvazoGoodiesServiceAct
import com.cyvazo.activities.imageslider.ImageSliderAct
import com.cyvazo.activities.splash.SplashActivity
import com.cyvazo.activities.splash.login.ForgotPasswordFragment
import com.cyvazo.utils.MyPrefs
import com.cyvazo.utils.MyPrefsImpl
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.Marker
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPausedAsyncTask
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Calendar
import java.util.Locale

/** Home, drawer, stores on the map, store detail, directions, reserve, offers, banner, notifications. */
class HomeTest : AppTest() {

    /**
     * Getters rather than stored values, so each access reads the current application and builds a
     * new MyPrefsImpl over it.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = MyPrefsImpl(app)
    /**
     * Server id of the store whose pin sits at latitude 12.9752; a reservation made through the
     * API with this id appears on home under that store's name.
     */
    private val brew = "5f0c1a2e-0001-4b6e-9a51-7c1d00000001"

    /** The device gets a fix (GPS and network), by default on MG Road. */
    private fun fix(lat: Double = 12.9756, lng: Double = 77.6066) {
        // Both providers get the same point, stamped with the current time, so whichever provider
        // the app listens to has a fresh fix; simulateLocation also notifies listeners already
        // registered with the shadow LocationManager.
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        for (p in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER))
            shadowOf(lm).simulateLocation(Location(p).apply { latitude = lat; longitude = lng; time = System.currentTimeMillis() })
    }

    /**
     * Every value is added as a JSON string, so an amount such as 299 reaches the server as "299".
     */
    private fun json(vararg kv: Pair<String, String>) = JsonObject().apply { kv.forEach { addProperty(it.first, it.second) } }

    /** What Razorpay Checkout hands back for a paid deposit, as PaymentActivity would verify it. */
    private fun payDeposit(login: JsonObject) {
        // Token and user id come from the login response's data object. The order is created for
        // 299, the amount later read back as SECURITYDEPOSIT, and is verified with a signature the
        // test server computes for that order id and the fixed payment id pay_1.
        val token = login["data"].asJsonObject["token"].asString
        val uid = login["data"].asJsonObject["user"].asJsonObject["id"].asString
        val order = call("POST", "orders", json("amount" to "299", "userId" to uid), token).asJsonObject["razorpayOrderId"].asString
        call("POST", "orders/verify", json("razorpayOrderId" to order, "razorpayPaymentId" to "pay_1",
            "razorpaySignature" to server.razorpaySignature(order, "pay_1")), token)
    }

    private fun home(mobile: String, deposit: Boolean = false, located: Boolean = true): HomeActivity {
        // With located false no permission is granted and no fix is simulated, yet the method
        // still waits for markers, so that path relies on pins loading without a user location.
        val login = logIn(mobile)
        if (deposit) payDeposit(login)
        if (located) {
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            fix()
        }
        val a = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // The first fix exists before setup, so a last-known location is available while the
        // activity starts; this second one reaches listeners the activity registered during
        // startup.
        if (located) fix()
        waitUntil { map(a).markers().isNotEmpty() }
        return a
    }

    private fun <T : Fragment> screen(a: HomeActivity, c: Class<T>): T {
        // Only the fragment in R.id.container is checked, so a screen shown as a dialog or as a
        // child fragment never matches; the wait covers transactions that commit asynchronously.
        waitUntil { c.isInstance(a.supportFragmentManager.findFragmentById(R.id.container)) }
        return c.cast(a.supportFragmentManager.findFragmentById(R.id.container))!!
    }

    /**
     * Each nextStartedActivityForResult call removes the intent it returns, so this drains the
     * queue: a later call sees only activities started since, and intents passed over here are
     * gone.
     */
    private fun started(a: Activity) = generateSequence { shadowOf(a).nextStartedActivityForResult }.toList()

    /** The confirmation sheet a screen shows on its child fragment manager. */
    private fun sheet(f: Fragment): View {
        // Takes the last child fragment, so the sheet must be the newest fragment added to that
        // manager; waiting for its view covers both the commit and view creation.
        waitUntil { f.childFragmentManager.fragments.lastOrNull()?.view != null }
        return f.childFragmentManager.fragments.last().requireView()
    }

    /**
     * Takes the first DashboardFragment among the activity's added fragments; first throws
     * NoSuchElementException if none is added.
     */
    private fun dash(a: HomeActivity) = a.supportFragmentManager.fragments.first { it is DashboardFragment }
    private fun View.click(id: Int) = findViewById<View>(id).performClick()
    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    /**
     * getMapAsync answers through a callback, so the map is captured in a local and awaited; every
     * call asks again instead of caching, and host selects another screen's map such as the route
     * screen's.
     */
    private fun map(a: HomeActivity, host: Fragment = dash(a)): GoogleMap {
        var map: GoogleMap? = null
        (host.childFragmentManager.findFragmentById(R.id.frg_home_map) as SupportMapFragment).getMapAsync { map = it }
        waitUntil { map != null }
        return map!!
    }

    /**
     * Uses exact double equality, so the literal must match the marker's latitude exactly; first
     * throws when no marker has it.
     */
    private fun pin(a: HomeActivity, lat: Double): Marker = map(a).markers().first { it.position.latitude == lat }

    /** The store's hours today from the server's store, read independently of the app: is it open now? */
    private fun openNow(store: JsonObject): Boolean {
        val now = Calendar.getInstance()
        val f = SimpleDateFormat("hh:mmaa", Locale.US)
        // Parses a 12-hour time with an AM/PM marker into minutes since midnight: "09:30PM" gives
        // 21 × 60 + 30 = 1290.
        val minutes = { t: String -> Calendar.getInstance().apply { time = f.parse(t)!! }.let { it[Calendar.HOUR_OF_DAY] * 60 + it[Calendar.MINUTE] } }
        // Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting one
        // compares against dayOfWeek values 0 to 6; a day with no entry returns false (closed).
        val today = store["operatingHours"].asJsonArray.map { it.asJsonObject }.firstOrNull { it["dayOfWeek"].asInt == now[Calendar.DAY_OF_WEEK] - 1 }
            ?: return false
        val m = now[Calendar.HOUR_OF_DAY] * 60 + now[Calendar.MINUTE]
        // Both ends are inclusive: with endTime "09:00PM" the store still counts as open at 21:00,
        // which is 1260 minutes.
        return m >= minutes(today["startTime"].asString) && m <= minutes(today["endTime"].asString)
    }

    @Test
    fun homeStartLoadsTheAccountAndRefreshesOnResume() {
        // The deposit is paid through the API before the activity exists, so the first account
        // load already includes it.
        val login = logIn("9000050001")
        payDeposit(login)
        val controller = Robolectric.buildActivity(HomeActivity::class.java).setup()
        val a = controller.get()
        // The preference assertions below run only after both of these keys have been written, and
        // both are written after start.
        waitUntil { prefs.get(MyPrefs.Key.FIREBASEID) == FcmTokenShadow.TOKEN && prefs.get(MyPrefs.Key.FRESHDESKID).isNotEmpty() }
        assertEquals("Asha Rao", text(a.window.decorView, R.id.fullname))
        assertTrue(prefs.get(MyPrefs.Key.TARIFF).contains("baseRates"))
        assertTrue(prefs.get(MyPrefs.Key.DEFAULT_PAYMENT_CONROLLER).isNotEmpty())
        assertEquals(299, prefs.getInt(MyPrefs.Key.SECURITYDEPOSIT))
        assertFalse(prefs.getBoolean(MyPrefs.Key.IS_SUBSCRIBED_USER))
        assertEquals(View.GONE, a.findViewById<View>(R.id.internet_error).visibility)
        // Play's update check finds no update here: no update flow (1011, 1012) is started, the app stays.
        assertTrue(started(a).none { it.requestCode == 1011 || it.requestCode == 1012 })
        assertFalse(a.isFinishing)

        // A reservation made elsewhere (another phone) shows when home comes back.
        val token = login["data"].asJsonObject["token"].asString
        val uid = login["data"].asJsonObject["user"].asJsonObject["id"].asString
        // The reservation is made on the server with the same account, bypassing the UI, so only a
        // reload can reveal it; pause then resume drives that reload.
        call("POST", "users/$uid/store/$brew/reserve", token = token)
        controller.pause().resume()
        waitUntil { a.findViewById<View>(R.id.rl_reserved_address).isShown }
        assertEquals("Brew Street Cafe", text(a.window.decorView, R.id.reserved_address))
    }

    @Test
    fun drawerAndHubsOpenEveryScreen() {
        val a = home("9000050002")
        settle()
        // Ends on menu_home, which leaves the dashboard in the container for the profile and back
        // checks that follow.
        val items = listOf(R.id.menu_session to SessionsFragment::class.java, R.id.menu_wallet to WalletFragment::class.java,
            R.id.menu_plans to PlansFragment::class.java, R.id.menu_shared_cable to SharedCableFrag::class.java,
            R.id.menu_settings to SettingsFragment::class.java, R.id.menu_home to DashboardFragment::class.java)
        for ((item, screen) in items) {
            a.window.decorView.click(item)
            screen(a, screen)
        }
        a.window.decorView.click(R.id.profile)
        screen(a, ProfileFragment::class.java)
        assertEquals("Profile", text(a.window.decorView, R.id.toolbar_title))
        // Back from the profile must return to the dashboard and must not finish the activity.
        a.onBackPressed()
        screen(a, DashboardFragment::class.java)
        a.window.decorView.click(R.id.menu_support)
        // nextStartedActivity removes the intent it returns, so each check like this sees only the
        // next launch.
        assertEquals(HelpDeskAct::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        a.window.decorView.click(R.id.menu_be_a_merchant)
        // The merchant dialog is found by the tag it was shown with.
        waitUntil { a.supportFragmentManager.findFragmentByTag("dialog") is BeMerchantDialogFragment }
        a.window.decorView.click(R.id.cv_whatsapp)
        assertEquals("https://wa.me/910000000001", shadowOf(a).nextStartedActivity.data.toString())

        // The settings hub: each row opens its screen over it, back returns to it.
        a.window.decorView.click(R.id.menu_settings)
        val rows = listOf(R.id.tv_issues to IssueFragment::class.java, R.id.tv_coupons to CouponFragment::class.java,
            R.id.tv_badges to BadgesFragment::class.java, R.id.tv_tariffs to TariffsFragment::class.java,
            R.id.tv_more to SettingsMoreFragment::class.java, R.id.tv_change_password to ForgotPasswordFragment::class.java)
        for ((row, screen) in rows) {
            // The settings fragment is looked up again each round, after back has brought it into
            // the container; settle lets the opened screen finish its loading before back is
            // pressed.
            screen(a, SettingsFragment::class.java).requireView().click(row)
            screen(a, screen)
            settle()
            a.onBackPressed()
        }
        screen(a, SettingsFragment::class.java).requireView().click(R.id.tv_my_qr)
        assertEquals(ViewQrAct::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        screen(a, SettingsFragment::class.java).requireView().click(R.id.tv_help)
        // peekNextStartedActivity leaves the intent in the queue, so polling it repeatedly does
        // not discard the launch being waited for.
        waitUntil { shadowOf(a).peekNextStartedActivity()?.data?.toString() == a.getString(R.string.faq_link) }
        screen(a, SettingsFragment::class.java)

        // The wallet hub: balance and deposit, recharge, transactions, deposit screen.
        a.window.decorView.click(R.id.menu_wallet)
        val wallet = screen(a, WalletFragment::class.java).requireView()
        // The balance text stays empty until the wallet data arrives.
        waitUntil { text(wallet, R.id.tv_wallet_balance).isNotEmpty() }
        wallet.click(R.id.tv_recharge)
        screen(a, RechargeFragment::class.java)
        a.onBackPressed()
        screen(a, WalletFragment::class.java).requireView().click(R.id.tv_transactions)
        screen(a, TransactionFragment::class.java)
        a.onBackPressed()
        screen(a, WalletFragment::class.java).requireView().click(R.id.tv_security_deposit)
        assertEquals(CyvazoGoodiesServiceAct::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)

        // Log out from settings: confirmed, the session is gone and the app starts over.
        a.window.decorView.click(R.id.menu_settings)
        screen(a, SettingsFragment::class.java).requireView().click(R.id.tv_logout)
        // The confirm button of the logout sheet carries the id logout.
        sheet(screen(a, SettingsFragment::class.java)).click(R.id.logout)
        waitUntil { a.isFinishing }
        assertEquals(SplashActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        assertFalse(prefs.getBoolean(MyPrefs.Key.ISLOGIN))
    }

    @Test
    fun mapShowsStoresWithTheirStateAndTheTappedStoresCard() {
        val a = home("9000050003")
        // Fetched straight from the server around a fixed centre with radius=50000, independent of
        // what the app requested, and used as the expected data for each pin.
        val stores = call("GET", "stores?lat=12.9716&lng=77.5946&radius=50000",
            token = prefs.get(MyPrefs.Key.AUTH_TOKEN)).asJsonArray.map { it.asJsonObject }
        for (m in map(a).markers()) {
            // Each marker is paired with its store by latitude, so a marker with no store at that
            // latitude makes first throw.
            val s = stores.first { it["lat"].asDouble == m.position.latitude }
            // The available icon is expected only when the store has power banks and openNow says
            // its hours include the current minute; every other case expects the offline icon, and
            // the store name is the assertion message.
            val available = s["totalAvailablePowerbanks"].asInt > 0 && openNow(s)
            assertEquals(s["name"].asString, if (available) R.drawable.ic_pin_available else R.drawable.ic_pin_offline, m.icon().resourceId)
        }
        // Asserted without any condition, so this store's hours in the server data must cover the
        // moment the test runs.
        assertEquals(R.drawable.ic_pin_available, pin(a, 12.9752).icon().resourceId)

        // My location: the map comes to the user, the stores around are loaded again.
        dash(a).requireView().click(R.id.my_location)
        // The camera target must equal the simulated fix latitude exactly, and the pin at 12.9752
        // must be loaded again around it.
        waitUntil { map(a).cameraPosition.target.latitude == 12.9756 && map(a).markers().any { it.position.latitude == 12.9752 } }

        // A pin's card: name, distance from the user, the power banks its online boxes hold.
        map(a).tap(pin(a, 12.9752))
        val v = dash(a).requireView()
        // The card fills in after the tap, so the stock line is awaited first and name and
        // distance are read once it shows.
        waitUntil { text(v, R.id.availablePowerbank) == "Power banks left: 6" }
        assertEquals("Brew Street Cafe", text(v, R.id.map_store_name))
        // From the fix at 12.9756, 77.6066 to the store at 12.9752, 77.6033: 0.0033° of longitude
        // at this latitude is about 358 m and 0.0004° of latitude about 44 m, about 361 m in all,
        // shown as 0.36km.
        assertEquals("0.36km", text(v, R.id.distance))
        // The highlighted pin drawn over it answers a tap too.
        map(a).tap(map(a).markers().first { it.icon().resourceId == R.drawable.ic_pin_selected })
        assertEquals("Brew Street Cafe", text(v, R.id.map_store_name))

        // Pull to refresh reloads the pins.
        val before = map(a).markers()
        (dash(a) as DashboardFragment).onRefreshListener.onRefresh()
        // The reload replaces every marker object: none of the old instances may remain, and the
        // map must not be left empty.
        waitUntil { map(a).markers().none { it in before } && map(a).markers().isNotEmpty() }
    }

    @Test
    fun searchingAPlaceMovesTheMapThere() {
        val a = home("9000050004")
        // Opens the place search dialog, types the query and taps the first suggestion; the wait
        // covers the suggestions request and the layout of row 0.
        fun search(text: String) {
            dash(a).requireView().click(R.id.iv_search_location)
            waitUntil { a.supportFragmentManager.fragments.any { it is GetLocationDialogFragment && it.view != null } }
            val dialog = a.supportFragmentManager.fragments.first { it is GetLocationDialogFragment }.requireView()
            dialog.findViewById<EditText>(R.id.edt_location_text).setText(text)
            val list = dialog.findViewById<RecyclerView>(R.id.rv_places)
            waitUntil { list.isShown && list.findViewHolderForAdapterPosition(0) != null }
            list.findViewHolderForAdapterPosition(0)!!.itemView.click(R.id.title_layout)
        }
        search("koramangala")
        // The camera moves to the chosen place, and pins around it load.
        waitUntil { map(a).cameraPosition.target.latitude == 12.9352 && map(a).markers().any { it.position.latitude == 12.9352 } }
        assertEquals(16f, map(a).cameraPosition.zoom)

        // No store near the place found: the not-available sheet.
        search("connaught place")
        // A place with no store nearby still moves the camera there, and it adds the not-available
        // sheet to the dashboard's child fragments.
        waitUntil { dash(a).childFragmentManager.fragments.any { it is CyvazoBoxNotAvailableBNDrawerFragment && it.view != null } }
        assertEquals(28.6315, map(a).cameraPosition.target.latitude, 0.0)
        val sheet = dash(a).childFragmentManager.fragments.first { it is CyvazoBoxNotAvailableBNDrawerFragment }
        assertTrue(texts(sheet.requireView()).contains(a.getString(R.string.c_no_cyvazo_box_nearby)))
        sheet.requireView().click(R.id.cv_dismiss)
        // Dismissing removes the sheet fragment; hiding it would not be enough.
        waitUntil { !sheet.isAdded }
    }

    @Test
    fun nearbyStoresLeadToTheStoreDetailWhichReserves() {
        // Reserving needs the deposit, so this user pays it first.
        val a = home("9000050005", deposit = true)
        val v = dash(a).requireView()
        waitUntil { v.findViewById<View>(R.id.cv_nearby).isShown }
        v.click(R.id.cv_nearby)
        // ViewPager2 keeps its pages in an internal RecyclerView at child 0; the rows and their
        // view holders are read from there.
        val pager = v.findViewById<ViewPager2>(R.id.rv_nearby_stores)
        val rows = pager.getChildAt(0) as RecyclerView
        waitUntil { pager.isShown && rows.findViewHolderForAdapterPosition(0) != null }
        val row = rows.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("Page Turner Books", text(row, R.id.tv_store_name))

        // Row 1 holds the store at latitude 12.9752; tapping its main layout opens the store
        // detail in the container.
        rows.findViewHolderForAdapterPosition(1)!!.itemView.click(R.id.cv_main_layout)
        val detail = screen(a, StoreDetailFragment::class.java)
        // The store information is the first child fragment of the detail screen.
        val info = detail.childFragmentManager.fragments.first().requireView()
        assertEquals("Brew Street Cafe", text(info, R.id.map_store_name))
        assertEquals("14 MG Road, Bengaluru, Karnataka 560001", text(info, R.id.address))
        assertEquals("0.36km", text(info, R.id.distance))
        val photos = info.findViewById<ViewPager>(R.id.frg_store_detail_vp_photos)
        // Two photos are expected; the banner view exists only after the ViewPager has created a
        // page.
        waitUntil { photos.isShown && photos.adapter?.count == 2 }
        waitUntil { photos.findViewById<View>(R.id.iv_store_banner) != null }
        photos.findViewById<View>(R.id.iv_store_banner).performClick()
        assertEquals(ImageSliderAct::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)

        // Reserving from the detail returns to the dashboard, and the dashboard then shows the
        // reservation strip.
        detail.requireView().click(R.id.store_reserve)
        screen(a, DashboardFragment::class.java)
        waitUntil { v.findViewById<View>(R.id.rl_reserved_address).isShown }
        assertEquals("Brew Street Cafe", text(v, R.id.reserved_address))
    }

    @Test
    fun directionsDrawTheRouteToTheStore() {
        val a = home("9000050006")
        val v = dash(a).requireView()
        // my_location recentres on the fix, so the store's pin is loaded before it is tapped.
        dash(a).requireView().click(R.id.my_location)
        waitUntil { map(a).markers().any { it.position.latitude == 12.9752 } }
        map(a).tap(pin(a, 12.9752))
        v.click(R.id.navigation)
        val nav = screen(a, NavigationFragment::class.java)
        // The route screen hides the activity toolbar; closing the screen must set it back to
        // VISIBLE.
        assertEquals(View.GONE, a.findViewById<View>(R.id.toolbar).visibility)
        // The route arrives from a background request, so this wait gets a longer limit.
        waitUntil(15000) { map(a, nav).polylines().isNotEmpty() }
        val route = map(a, nav).polylines().single()
        assertEquals(Color.BLACK, route.color)
        // The polyline must start at the user's fix and end at the store, within 1e-5 degrees.
        assertEquals(12.9756, route.points.first().latitude, 1e-5)
        assertEquals(12.9752, route.points.last().latitude, 1e-5)
        nav.requireView().click(R.id.navigation)
        // The external navigation intent carries only the destination coordinates, with no origin.
        assertEquals("http://maps.google.com/maps?daddr=12.9752,77.6033", shadowOf(a).nextStartedActivity.data.toString())
        nav.requireView().click(R.id.close)
        screen(a, DashboardFragment::class.java)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.toolbar).visibility)
    }

    @Test
    fun reserveFromTheMapThenCancelInSessions() {
        val a = home("9000050007", deposit = true)
        val v = dash(a).requireView()
        map(a).tap(pin(a, 12.9752))
        // The reserve button is enabled only after the card's store has loaded.
        waitUntil { v.findViewById<View>(R.id.store_reserve).isEnabled }
        v.click(R.id.store_reserve)
        waitUntil { v.findViewById<View>(R.id.rl_reserved_address).isShown }
        assertEquals("Power bank reserved at", text(v, R.id.reserved_address_label))
        assertEquals("Brew Street Cafe", text(v, R.id.reserved_address))

        // Tapping the reservation strip opens Sessions; its ongoing tab is a child fragment,
        // matched by its simple class name.
        v.click(R.id.rl_reserved_address)
        val sessions = screen(a, SessionsFragment::class.java)
        val ongoing = sessions.childFragmentManager.fragments.first { it.javaClass.simpleName == "SessionOngoingFragment" }
        waitUntil { text(ongoing.requireView(), R.id.pickup_location) == "Brew Street Cafe" }
        ongoing.requireView().click(R.id.cancel)
        // The cancel confirmation is the ongoing fragment's newest child sheet, and its confirm
        // button also carries the id logout.
        sheet(ongoing).click(R.id.logout)
        // Cancelling must clear RESERVED_ID locally, and the server must then report no active
        // rental.
        waitUntil { prefs.get(MyPrefs.Key.RESERVED_ID).isEmpty() }
        assertEquals(0, call("GET", "rentals/active", token = prefs.get(MyPrefs.Key.AUTH_TOKEN)).asJsonArray.size())

        // Back home, a power bank returned elsewhere reaches home only, not the Sessions screen that is gone.
        a.window.decorView.click(R.id.menu_home)
        screen(a, DashboardFragment::class.java)
        // The broadcast uses the same action string resource that the app's receivers filter on.
        LocalBroadcastManager.getInstance(a).sendBroadcast(Intent(a.getString(R.string.power_bank_return_intent_filter)))
        waitUntil { !dash(a).requireView().findViewById<View>(R.id.rl_reserved_address).isShown }
    }

    @Test
    fun reservingNeedsTheDepositAndStopsAtTwoADay() {
        // This user has paid no deposit, so the reserve tap raises the alert dialog and makes no
        // reservation.
        val a = home("9000050008")
        map(a).tap(pin(a, 12.9752))
        val v = dash(a).requireView()
        waitUntil { v.findViewById<View>(R.id.store_reserve).isEnabled }
        v.click(R.id.store_reserve)
        val alert = ShadowDialog.getLatestDialog()
        assertEquals("Security deposit required", alert.findViewById<TextView>(R.id.tv_title_text).text.toString())
        alert.dismiss()

        // A second HomeActivity logs in another user; the preferences are app-wide, so the token
        // and user id read next belong to this user.
        val b = home("9000050009", deposit = true)
        val token = prefs.get(MyPrefs.Key.AUTH_TOKEN)
        val uid = prefs.get(MyPrefs.Key.USER_ID)
        // Two reservations are made and cancelled on the server, which uses up the day's allowance
        // before the app tries a third.
        repeat(2) {
            val id = call("POST", "users/$uid/store/$brew/reserve", token = token).asJsonObject["id"].asString
            call("DELETE", "rentals/$id/reserve", token = token)
        }
        map(b).tap(pin(b, 12.9752))
        val w = dash(b).requireView()
        waitUntil { w.findViewById<View>(R.id.store_reserve).isEnabled }
        w.click(R.id.store_reserve)
        waitUntil { "You cannot reserve more than twice a day." in screenTexts(b) }
        // The refusal must leave no reservation id stored.
        assertEquals("", prefs.get(MyPrefs.Key.RESERVED_ID))
    }

    @Test
    fun offersShowWhenTheUserHasThem() {
        val a = home("9000050010")
        val v = dash(a).requireView()
        waitUntil { v.findViewById<View>(R.id.iv_search_offers).isShown }
        v.click(R.id.iv_search_offers)
        val list = screen(a, OffersListFragment::class.java).requireView().findViewById<RecyclerView>(R.id.offer_recycler)
        // Waiting for row 1 means both rows are laid out; each row contributes its brand name and
        // then its rate.
        waitUntil { list.findViewHolderForAdapterPosition(1) != null }
        assertEquals(listOf("First rental", "New here?", "Go annual", "Save 33%"), (0..1).flatMap {
            val row = list.findViewHolderForAdapterPosition(it)!!.itemView
            listOf(text(row, R.id.text_brand_name_offers), text(row, R.id.text_offers_rate))
        })
    }

    @Test
    fun theOperatorsMessageShowsAsBannerAndOpens() {
        // The message is set on the server before login so that home finds it when it starts; the
        // finally block clears it even when an assertion fails.
        server.appMessage(JsonObject().apply {
            addProperty("messageType", "PROMOTIONAL"); addProperty("title", "Monsoon offer")
            addProperty("message", "Free first hour all week"); addProperty("imgUrl", server.baseUrl() + "none.png")
        })
        try {
            val a = home("9000050011")
            val v = dash(a).requireView()
            waitUntil { v.findViewById<View>(R.id.home_dialog).isShown }
            v.click(R.id.iv_home_dialog)
            // The banner tap hides the banner and starts an activity. Robolectric only records the
            // intent, so UpdateAlertAct is built from that intent by hand to read what it shows.
            val intent = shadowOf(a).nextStartedActivity
            assertEquals(View.GONE, v.findViewById<View>(R.id.home_dialog).visibility)
            val message = Robolectric.buildActivity(UpdateAlertAct::class.java, intent).setup().get()
            assertTrue(screenTexts(message).containsAll(listOf("Promotional", "Monsoon offer", "Free first hour all week")))
        } finally {
            server.appMessage(null)
        }
    }

    @Test
    fun notificationsListAtOnceAndBackTwiceLeavesHome() {
        val a = home("9000050012")
        dash(a).requireView().click(R.id.notification)
        val list = screen(a, NotificationFragment::class.java).requireView().findViewById<RecyclerView>(R.id.notification_list)
        // Waiting for row 2 means at least three rows are laid out before row 0 is read.
        waitUntil { list.findViewHolderForAdapterPosition(2) != null }
        assertEquals("A new offer is available", text(list.findViewHolderForAdapterPosition(0)!!.itemView, R.id.user_name))
        a.onBackPressed()
        screen(a, DashboardFragment::class.java)
        // On the dashboard the first back press only warns; the next one finishes the activity.
        a.onBackPressed()
        waitUntil { "Press back again to exit" in screenTexts(a) }
        assertFalse(a.isFinishing)
        a.onBackPressed()
        assertTrue(a.isFinishing)
    }

    @Test
    fun locationRefusedForGoodLeadsToTheAppSettings() {
        val a = home("9000050013", located = false)
        // The extra under which the platform's permission request intent lists the requested
        // names; the result intent carries the names and the grant results under the matching
        // keys.
        val names = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"
        // Polls the drained started-for-result intents for the latest request that includes the
        // permission, and answers it the way the system permission dialog would. started()
        // discards every other intent it passes over.
        fun answer(permission: String, result: Int) {
            var asked: org.robolectric.shadows.ShadowActivity.IntentForResult? = null
            waitUntil {
                asked = started(a).lastOrNull { it.intent.getStringArrayExtra(names)?.contains(permission) == true }
                asked != null
            }
            shadowOf(a).receiveResult(asked!!.intent, Activity.RESULT_OK, Intent().putExtra(names, arrayOf(permission))
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(result)))
        }
        // The notifications question comes first at start (the location one asked meanwhile is dropped).
        answer(Manifest.permission.POST_NOTIFICATIONS, PackageManager.PERMISSION_GRANTED)
        dash(a).requireView().click(R.id.my_location)
        // After the first refusal no explanation screen starts; only the second refusal of the
        // same permission leads to AskPermissionAct.
        answer(Manifest.permission.ACCESS_FINE_LOCATION, PackageManager.PERMISSION_DENIED)
        assertTrue(started(a).none { it.intent.component?.className == AskPermissionAct::class.java.name })
        dash(a).requireView().click(R.id.my_location)
        answer(Manifest.permission.ACCESS_FINE_LOCATION, PackageManager.PERMISSION_DENIED)
        val ask = started(a).single { it.intent.component?.className == AskPermissionAct::class.java.name }
        // The explanation activity is built from the captured intent. Its allow button returns
        // RESULT_OK, which is relayed to home, and home then opens this package's details page in
        // system settings.
        val askAct = Robolectric.buildActivity(AskPermissionAct::class.java, ask.intent).setup().get()
        assertTrue(askAct.findViewById<View>(R.id.tv_location_description_2).isShown)
        askAct.findViewById<View>(R.id.btn_allow).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(askAct).resultCode)
        shadowOf(a).receiveResult(ask.intent, Activity.RESULT_OK, null)
        val settings = shadowOf(a).nextStartedActivity
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.action)
        assertEquals("package:" + app.packageName, settings.data.toString())
    }

    /** The offers fetched again for a recreated view (back from the back stack) are listed once. */
    @Test
    fun offersShownAgainAreListedOnce() {
        val a = home("9000050271")
        val v = dash(a).requireView()
        waitUntil { v.findViewById<View>(R.id.iv_search_offers).isShown }
        v.click(R.id.iv_search_offers)
        val offers = screen(a, OffersListFragment::class.java)
        fun count() = offers.view?.findViewById<RecyclerView>(R.id.offer_recycler)?.adapter?.itemCount ?: 0
        waitUntil { count() > 0 }
        val shown = count()
        // Detach then attach destroys and recreates the view but keeps the same fragment instance;
        // commitNow applies each step at once, so the count below comes from the recreated view.
        a.supportFragmentManager.beginTransaction().detach(offers).commitNow()
        a.supportFragmentManager.beginTransaction().attach(offers).commitNow()
        waitUntil { count() > 0 }
        // The item count must equal the first load's count, not twice it.
        assertEquals(shown, count())
    }

    /** Leaving the route screen before its first fix and its route stops its location updates, and the late route is dropped. */
    @Test
    fun leavingTheRouteEarlyStopsItsUpdatesAndDropsTheRoute() {
        val a = home("9000050272")
        val routes = ArrayList<Runnable>()
        // Runnables handed to the AsyncTask executor are collected and not run, so the route
        // computation stays pending until the test runs it.
        ShadowPausedAsyncTask.overrideExecutor { routes.add(it) }
        try {
            map(a).tap(pin(a, 12.9752))
            dash(a).requireView().click(R.id.navigation)
            val nav = screen(a, NavigationFragment::class.java)
            waitUntil { map(a, nav).markers().isNotEmpty() } // the route's task is under way
            nav.requireView().click(R.id.close)
            screen(a, DashboardFragment::class.java)
            val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            // The route fragment itself is the registered location listener; closing the screen
            // must remove it.
            assertFalse(shadowOf(lm).locationUpdateListeners.contains(nav))
            // Running the held tasks after the screen has closed delivers the late route, and
            // idling the main looper runs whatever they posted back; the dashboard must stay in
            // the container.
            routes.forEach { it.run() }
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(a.supportFragmentManager.findFragmentById(R.id.container) is DashboardFragment)
        } finally {
            // Restores the normal executor even when an assertion fails, so AsyncTasks in later
            // tests run again.
            ShadowPausedAsyncTask.reset()
        }
    }

    /** Leaving home before the fix its my-location asked for stops those location updates. */
    @Test
    fun leavingHomeBeforeAFixStopsItsLocationUpdates() {
        val a = home("9000050273")
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val home = dash(a) as DashboardFragment
        home.requireView().click(R.id.my_location)
        // With no new fix simulated after my_location, the dashboard fragment stays registered for
        // updates; switching to Sessions must unregister it.
        waitUntil { shadowOf(lm).locationUpdateListeners.contains(home) }
        a.window.decorView.click(R.id.menu_session)
        screen(a, SessionsFragment::class.java)
        assertFalse(shadowOf(lm).locationUpdateListeners.contains(home))
    }

    /** Cancelled right after typing, before the search is sent: the search goes with the dialog. */
    @Test
    fun aSearchCancelledBeforeItIsSentGoesWithTheDialog() {
        val a = home("9000050025")
        dash(a).requireView().click(R.id.iv_search_location)
        waitUntil { a.supportFragmentManager.fragments.any { it is GetLocationDialogFragment && it.view != null } }
        val search = a.supportFragmentManager.fragments.first { it is GetLocationDialogFragment }
        // The text is typed and the dialog cancelled at once, before any delay on the paused main
        // looper has elapsed.
        search.requireView().findViewById<EditText>(R.id.edt_location_text).setText("koramangala")
        search.requireView().click(R.id.tv_cancel)
        // Advancing the main looper by one second lets anything scheduled after typing come due
        // after the dialog has gone; nothing may re-add it or hide the dashboard.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertFalse(search.isAdded)
        assertTrue(dash(a).isVisible)
    }
}
