package com.cyvazo

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import androidx.core.os.bundleOf
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.cyvazo.activities.dialogfragment.SupportDialogFragment
import com.cyvazo.activities.home.HomeActivity
import com.cyvazo.activities.home.helpdesk.HelpDeskAct
import com.cyvazo.activities.home.settings.IssueFragment
import com.cyvazo.activities.home.wallet.WalletFragment
import com.cyvazo.activities.imageslider.ImageSliderAct
import com.cyvazo.utils.MyPrefs
import com.cyvazo.utils.MyPrefsImpl
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class HelpdeskTest : AppTest() {

    private fun tap(v: View) = assertTrue(v.performClick())

    /** The issue form: the kind picked, the box or power bank id typed, the description picked and a photo taken. */
    private fun fillIssue(host: Activity, form: DialogFragment, kind: String, id: String, description: String): View {
        val fv = form.requireView()
        tap(fv.findViewById(R.id.issue_type))
        tap(sheet(form), kind)
        fv.findViewById<EditText>(R.id.powerbox_id_input_edittext).setText(id)
        tap(fv.findViewById(R.id.issue_description))
        tap(sheet(form), description)
        photo(host, form)
        return fv
    }

    /** The last sheet a dialog fragment shows (pickers, photo source). */
    private fun sheet(host: Fragment): View {
        waitUntil { host.childFragmentManager.fragments.lastOrNull() is DialogFragment }
        return (host.childFragmentManager.fragments.last() as DialogFragment).dialog!!.window!!.decorView
    }

    /** Adds a photo as the user does with the camera: source sheet, camera, the picture taken. */
    private fun photo(act: Activity, form: DialogFragment) {
        shadowOf(act.application).grantPermissions(Manifest.permission.CAMERA)
        tap(form.requireView().findViewById(R.id.iv_add_image))
        tap(sheet(form).findViewById(R.id.camera))
        var cam: Intent? = null
        waitUntil { cam = shadowOf(act).nextStartedActivityForResult?.intent; cam?.action == MediaStore.ACTION_IMAGE_CAPTURE }
        val shot = Intent().putExtra("data", Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888))
        shadowOf(act).receiveResult(cam, Activity.RESULT_OK, shot)
        waitUntil { form.requireView().findViewById<View>(R.id.iv_store_image).isShown }
    }

    /** The helpdesk API as its agents use it (Basic auth). */
    private fun hd(path: String, method: String = "GET", body: ByteArray? = null, type: String = "application/json"): JsonObject {
        val c = URL(server.helpdeskUrl() + path).openConnection() as HttpURLConnection
        c.requestMethod = method
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("app@cyvazo.test/token:local".toByteArray()))
        c.setRequestProperty("Content-Type", type)
        if (body != null) c.apply { doOutput = true }.outputStream.use { it.write(body) }
        return JsonParser.parseString(c.inputStream.bufferedReader().readText()).asJsonObject
    }

    private fun fdId() = MyPrefsImpl(RuntimeEnvironment.getApplication()).get(MyPrefs.Key.FRESHDESKID)

    /** The logged-in user's helpdesk tickets, newest first. */
    private fun tickets() = hd("users/${fdId()}/tickets/requested.json")["tickets"].asJsonArray

    private fun home(mobile: String): HomeActivity {
        logIn(mobile)
        return Robolectric.buildActivity(HomeActivity::class.java).setup().get()
    }

    private fun chat(home: HomeActivity): HelpDeskAct {
        home.findViewById<View>(R.id.menu_support).performClick()
        // The window is attached before the chat's first call goes out: the stand-in answers within the
        // lifecycle steps, sooner than a device draws its first frame (the chat drops answers to a hidden screen).
        return Robolectric.buildActivity(HelpDeskAct::class.java, started(home, HelpDeskAct::class.java))
            .create().visible().start().resume().get()
    }

    @Test
    fun chatStartsOffersCommandsAndAnswers() {
        val root = chat(home("9100000001")).window.decorView
        waitUntil { texts(root).contains("What is my balance?") }
        assertTrue(texts(root).toString(), texts(root).contains("Hi Asha, how can we help you today?"))
        tap(root, "What is my balance?")
        waitUntil { texts(root).contains("Your wallet balance is Rs 0 and your security deposit is Rs 0.") }
        tap(root, "Yes, thanks")
        waitUntil { texts(root).contains("Glad we could help, Asha!") }
        assertTrue(texts(root).contains("Back to the menu") && !texts(root).contains("Where is my rental?"))
    }

    /** "Not satisfied" opens the ticket form over the chat; the ticket carries the transcript and the photo. */
    @Test
    fun notSatisfiedRaisesATicketWithTranscriptAndPhoto() {
        val act = chat(home("9100000002"))
        val root = act.window.decorView
        waitUntil { texts(root).contains("Something else") }
        tap(root, "Something else")
        waitUntil { texts(root).contains("No, I need more help") }
        tap(root, "No, I need more help")
        waitUntil { texts(root).contains("Back to the menu") }
        val form = act.supportFragmentManager.fragments[0].childFragmentManager.findFragmentByTag("dialog") as DialogFragment
        val fv = fillIssue(act, form, "Power Bank", "PB778", "Cable broken")
        tap(fv.findViewById(R.id.iv_store_image))
        assertEquals(1, started(act, ImageSliderAct::class.java).getStringArrayListExtra(ImageSliderAct.IMAGEPATHKEY)!!.size)
        tap(fv.findViewById(R.id.submit))
        waitUntil { form.dialog == null }
        assertEquals("Your issue has been reported", ShadowToast.getTextOfLatestToast())
        val ticket = tickets()[0].asJsonObject
        assertEquals("Power Bank:Cable broken", ticket["subject"].asString)
        val comments = hd("tickets/${ticket["id"].asString}/comments.json")["comments"].asJsonArray.map { it.asJsonObject }
        assertEquals(1, comments.single { it["body"].asString == "See images" }["attachments"].asJsonArray.size())
        assertTrue(comments.any { it["body"].asString.startsWith("Support: Hi Asha") && it["body"].asString.contains("Me: Something else") })
    }

    /** The dashboard's report card: the form, a box issue with a photo, the ticket under the user's helpdesk user. */
    @Test
    fun reportAnIssueWithPhotoCreatesTheTicket() {
        val home = home("9100000003")
        waitUntil { home.findViewById<View>(R.id.report_issue)?.isShown == true && fdId().isNotEmpty() }
        tap(home.findViewById(R.id.report_issue))
        waitUntil { home.supportFragmentManager.findFragmentByTag(home.getString(R.string.dialog)) != null }
        val form = home.supportFragmentManager.findFragmentByTag(home.getString(R.string.dialog)) as DialogFragment
        val fv = fillIssue(home, form, "Cyvazo Box", "CYB100001", "Offline")
        tap(fv.findViewById(R.id.submit))
        waitUntil { form.dialog == null }
        assertEquals("Your issue has been reported", ShadowToast.getTextOfLatestToast())
        val ticket = tickets().single().asJsonObject
        assertEquals("Cyvazo Box:Offline", ticket["subject"].asString)
        assertTrue(ticket["custom_fields"].toString(), ticket["custom_fields"].toString().contains("\"CYB100001\""))
        val comments = hd("tickets/${ticket["id"].asString}/comments.json")["comments"].asJsonArray.map { it.asJsonObject }
        assertEquals(1, comments.single { it["body"].asString == "See images" }["attachments"].asJsonArray.size())
    }

    /** Settings, Issues: 22 tickets page in, the oldest opens with its comments, its photo views, a comment is added. */
    @Test
    fun ticketsListPagesDetailCommentsAndImages() {
        val home = home("9100000004")
        waitUntil { fdId().isNotEmpty() }
        val token = hd("uploads.json?filename=cable.png", "POST", byteArrayOf(1, 2, 3), "application/octet-stream")["upload"].asJsonObject["token"].asString
        fun ticket(subject: String, comment: String) = hd("tickets.json", "POST", """{"ticket":{"subject":"$subject","description":"It stopped",
            "requester_id":${fdId()},$comment}}""".toByteArray())
        ticket("Power Bank:Cable broken", """"comment":{"body":"See images","uploads":["$token"]}""")
        repeat(21) { ticket("Cyvazo Box:Offline $it", """"status":"solved"""") }
        tap(home.findViewById(R.id.menu_settings))
        waitUntil { home.findViewById<View>(R.id.tv_issues)?.isShown == true }
        tap(home.findViewById(R.id.tv_issues))
        waitUntil { home.findViewById<RecyclerView>(R.id.issues_list)?.adapter?.itemCount == 20 }
        val list = home.findViewById<RecyclerView>(R.id.issues_list)
        assertTrue(texts(list).toString(), texts(list).containsAll(listOf("Cyvazo Box issue", "Offline 20", "Resolved")))
        list.scrollBy(0, 100000)
        waitUntil { list.adapter!!.itemCount == 22 }
        list.scrollBy(0, 100000)
        waitUntil { texts(list).contains("Power Bank issue") }
        tap(list, "Power Bank issue")
        waitUntil { (home.findViewById<RecyclerView>(R.id.rv_issue_comments)?.adapter?.itemCount ?: 0) == 2 }
        val detail = home.findViewById<View>(R.id.nested_scroll_issue_details)
        waitUntil { texts(detail).containsAll(listOf("Power Bank issue", "Cable broken", "It stopped", "See images", "You")) }
        tap(detail.findViewById(R.id.iv_store_image))
        val viewer = Robolectric.buildActivity(ImageSliderAct::class.java, started(home, ImageSliderAct::class.java)).setup().get()
        assertEquals(1, viewer.findViewById<ViewPager>(R.id.vp_image_slider).adapter!!.count)
        home.findViewById<EditText>(R.id.edt_message).setText("Still broken")
        tap(home.findViewById(R.id.tv_send))
        waitUntil { texts(detail).contains("Still broken") }
        val ticketId = tickets().last().asJsonObject["id"].asString
        val last = hd("tickets/$ticketId/comments.json")["comments"].asJsonArray.last().asJsonObject
        assertEquals("Still broken", last["body"].asString)
        assertEquals(fdId(), last["author_id"].asString)
    }

    /**
     * The form's refund mode. No screen sets its "isRefundOnly" argument, so the test opens the form over the chat as
     * the chat opens it, with that argument: a request is raised, and a second one is refused while the first is open.
     */
    @Test
    fun refundRequestIsRaisedOnceWhileOpen() {
        val act = chat(home("9100000005"))
        waitUntil { texts(act.window.decorView).contains("Something else") && fdId().isNotEmpty() }
        fun refund() = SupportDialogFragment().apply {
            arguments = bundleOf("title" to "Support", "isRefundOnly" to true)
            setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomDialogActivityTheme)
            show(act.supportFragmentManager.fragments[0].childFragmentManager, "dialog")
            waitUntil { view != null }
            assertTrue(texts(requireView()).containsAll(listOf("Support", "Refund Activation Fees")))
            requireView().findViewById<EditText>(R.id.desc_input_edittext).setText("Please refund my activation fee")
            tap(requireView().findViewById(R.id.submit))
        }
        val first = refund()
        waitUntil { first.dialog == null }
        assertEquals("Your refund request has been submitted", ShadowToast.getTextOfLatestToast())
        assertEquals("Delete Account", tickets().single().asJsonObject["subject"].asString)
        refund()
        waitUntil { ShadowDialog.getLatestDialog()?.window?.decorView?.let { texts(it) }?.contains("A request is already open. Please contact support at ${act.getString(R.string.support_number)}.") == true }
        assertEquals(1, tickets().size())
    }

    /** Each answer tells the chat's list just the rows it adds, so the list draws the rows the chat holds. */
    @Test
    fun chatAnswersAddTheirOwnRows() {
        val root = chat(home("9100002801")).window.decorView
        waitUntil { texts(root).contains("What is my balance?") }
        val adapter = root.findViewById<RecyclerView>(R.id.rv_chat_support).adapter!!
        var rows = adapter.itemCount
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) { rows += itemCount }
            override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) { rows -= itemCount }
        })
        tap(root, "What is my balance?")
        waitUntil { texts(root).contains("Yes, thanks") }
        tap(root, "Yes, thanks")
        waitUntil { texts(root).contains("Back to the menu") }
        assertEquals(adapter.itemCount, rows)
    }

    /** Settings, Issues, as the user opens them; the list shown, or (with [wait] false) just opened and not yet answered. */
    private fun issues(home: HomeActivity, wait: Boolean = true): RecyclerView {
        tap(home.findViewById(R.id.menu_settings))
        waitUntil { home.findViewById<View>(R.id.tv_issues)?.isShown == true }
        tap(home.findViewById(R.id.tv_issues))
        home.supportFragmentManager.executePendingTransactions()
        if (wait) waitUntil { (home.findViewById<RecyclerView>(R.id.issues_list)?.adapter?.itemCount ?: 0) > 0 }
        return home.findViewById(R.id.issues_list)
    }

    private fun newTicket(comments: String = "") = hd(if (comments.isEmpty()) "tickets.json" else "imports/tickets.json", "POST",
        """{"ticket":{"subject":"Power Bank:Cable broken","description":"It stopped","requester_id":${fdId()},"comments":[$comments]}}""".toByteArray())

    private fun comments(home: HomeActivity) = home.findViewById<RecyclerView>(R.id.rv_issue_comments)?.adapter?.itemCount ?: 0

    /** 60 comments come in pages of 50: scrolling at the bottom again while page 2 is out asks for it once. */
    @Test
    fun ticketCommentsPageOnceWhileAPageIsOut() {
        val home = home("9100000006")
        waitUntil { fdId().isNotEmpty() }
        newTicket((1..59).joinToString(",") { """{"body":"Note $it"}""" })
        tap(issues(home), "Power Bank issue")
        waitUntil { comments(home) == 50 }
        val scroll = home.findViewById<NestedScrollView>(R.id.nested_scroll_issue_details)
        val bottom = scroll.getChildAt(0).measuredHeight - scroll.measuredHeight
        assertTrue(bottom > 0)
        listOf(bottom, bottom - 1, bottom).forEach { scroll.scrollTo(0, it) }
        waitUntil { comments(home) >= 60 }
        settle()
        assertEquals(60, comments(home))
    }

    /** Leaving a ticket (back) before its comments, or a comment just sent, have answered. */
    @Test
    fun leavingATicketBeforeItsAnswers() {
        val home = home("9100000007")
        waitUntil { fdId().isNotEmpty() }
        val ticketId = newTicket()["ticket"].asJsonObject["id"].asString
        val list = issues(home)
        tap(list, "Power Bank issue")
        home.supportFragmentManager.executePendingTransactions()
        home.onBackPressed()
        home.supportFragmentManager.executePendingTransactions()
        settle()
        tap(list, "Power Bank issue")
        waitUntil { comments(home) == 1 }
        home.findViewById<EditText>(R.id.edt_message).setText("Still broken")
        tap(home.findViewById(R.id.tv_send))
        home.onBackPressed()
        home.supportFragmentManager.executePendingTransactions()
        settle()
        assertTrue(topFragment(home) is IssueFragment)
        assertEquals("Still broken", hd("tickets/$ticketId/comments.json")["comments"].asJsonArray.last().asJsonObject["body"].asString)
    }

    /** Leaving Issues through the menu before its list has answered: the answer finds no screen to fill. */
    @Test
    fun leavingIssuesBeforeTheListAnswers() {
        val home = home("9100000008")
        waitUntil { fdId().isNotEmpty() }
        issues(home, wait = false)
        tap(home.findViewById(R.id.menu_wallet))
        home.supportFragmentManager.executePendingTransactions()
        settle()
        assertTrue(topFragment(home) is WalletFragment)
    }

    /** A pull to refresh empties the shown list at once: a scroll before page 1 is back binds no row that is gone. */
    @Test
    fun refreshingTicketsThenScrollingBeforeTheAnswer() {
        val home = home("9100000009")
        waitUntil { fdId().isNotEmpty() }
        repeat(21) { newTicket() }
        val list = issues(home)
        waitUntil { list.adapter!!.itemCount == 20 }
        (topFragment(home) as IssueFragment).onRefreshListener.onRefresh()
        list.scrollBy(0, 100000)
        waitUntil { list.adapter!!.itemCount == 20 }
    }

    /** The dashboard's report card, its form shown. */
    private fun reportForm(home: HomeActivity): DialogFragment {
        waitUntil { home.findViewById<View>(R.id.report_issue)?.isShown == true && fdId().isNotEmpty() }
        tap(home.findViewById(R.id.report_issue))
        waitUntil { home.supportFragmentManager.findFragmentByTag(home.getString(R.string.dialog))?.view != null }
        return home.supportFragmentManager.findFragmentByTag(home.getString(R.string.dialog)) as DialogFragment
    }

    /** While [block] runs the helpdesk refuses the app's calls, as after its credentials have changed. */
    private fun helpdeskRefusing(block: () -> Unit) {
        val login = System.getProperty("native.freshdeskCredentials")
        System.setProperty("native.freshdeskCredentials", "$login-changed")
        try { block() } finally { System.setProperty("native.freshdeskCredentials", login) }
    }

    /**
     * Submits the filled form: its photo is uploaded, then the helpdesk refuses the ticket (its answer on the
     * photo is in before the app hears of it); the user submits again and the ticket is raised with the photo once.
     */
    private fun submitAgainAfterARefusedTicket(form: DialogFragment, fv: View) {
        tap(fv.findViewById(R.id.submit))
        val helpdesk = (Class.forName("com.cyvazo.retrofit.ZenDeskAPI").getDeclaredField("retrofit").apply { isAccessible = true }
            .get(null) as retrofit2.Retrofit).callFactory() as okhttp3.OkHttpClient
        while (helpdesk.dispatcher().runningCallsCount() + helpdesk.dispatcher().queuedCallsCount() > 0) Thread.sleep(20)
        helpdeskRefusing { waitUntil { fv.findViewById<View>(R.id.progress).visibility == View.GONE } }
        assertEquals(0, tickets().size())
        tap(fv.findViewById(R.id.submit))
        waitUntil { form.dialog == null }
        val ticket = tickets()[0].asJsonObject
        val comments = hd("tickets/${ticket["id"].asString}/comments.json")["comments"].asJsonArray.map { it.asJsonObject }
        assertEquals(1, comments.single { it["body"].asString == "See images" }["attachments"].asJsonArray.size())
    }

    @Test
    fun aReportSubmittedAgainAfterARefusalCarriesItsPhotoOnce() {
        val home = home("9100002506")
        val form = reportForm(home)
        submitAgainAfterARefusedTicket(form, fillIssue(home, form, "Cyvazo Box", "CYB100001", "Offline"))
    }

    @Test
    fun aSupportTicketSubmittedAgainAfterARefusalCarriesItsPhotoOnce() {
        val act = chat(home("9100002507"))
        val root = act.window.decorView
        waitUntil { texts(root).contains("Something else") && fdId().isNotEmpty() }
        tap(root, "Something else")
        waitUntil { texts(root).contains("No, I need more help") }
        tap(root, "No, I need more help")
        waitUntil { texts(root).contains("Back to the menu") }
        val form = act.supportFragmentManager.fragments[0].childFragmentManager.findFragmentByTag("dialog") as DialogFragment
        submitAgainAfterARefusedTicket(form, fillIssue(act, form, "Power Bank", "PB778", "Cable broken"))
    }

    /** The report form closed while the helpdesk refuses its photo: the refusal comes to a closed form. */
    @Test
    fun aReportClosedWhileItsPhotoIsRefused() {
        val home = home("9100002508")
        val form = reportForm(home)
        val fv = fillIssue(home, form, "Cyvazo Box", "CYB100001", "Offline")
        helpdeskRefusing {
            tap(fv.findViewById(R.id.submit))
            form.dismiss()
            home.supportFragmentManager.executePendingTransactions()
            settle()
        }
        assertTrue(form.view == null && home.supportFragmentManager.findFragmentByTag(home.getString(R.string.dialog)) == null)
        assertEquals(0, tickets().size())
    }

    /** A photo picked from the gallery whose provider gives no file is copied and added to the form. */
    @Test
    fun aPickedPhotoWithoutAFileIsAdded() {
        val home = home("9100002509")
        val form = reportForm(home)
        tap(form.requireView().findViewById(R.id.iv_add_image))
        tap(sheet(form).findViewById(R.id.gallery))
        shadowOf(home).receiveResult(shadowOf(home).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().setData(pickedDocument()))
        waitUntil { form.requireView().findViewById<View>(R.id.iv_store_image)?.isShown == true }
    }
}
