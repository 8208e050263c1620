/*
 * Runs a support chat: it renders messages with a Markwon instance, lists them through a
 * SupportChatAdapter, and talks to the support API through this fragment's response callbacks.
 * onActivityCreated builds the Markwon instance before setUpRv, because the adapter receives it
 * when it is constructed, and only then starts the session request. Session starts and chosen
 * commands both reply through onResponseComplete, which edits conversationList and commandList in
 * place and sends the adapter matching remove and insert notifications. The code counts the
 * commands as one extra row placed after all conversations, and each command is sent with the
 * sessionID kept from the latest reply.
 */
package com.cyvazo.activities.home.helpdesk

import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.StyleSpan
import android.text.style.URLSpan
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.cyvazo.R
import com.cyvazo.activities.dialogfragment.SupportDialogFragment
import com.cyvazo.adpters.SupportChatAdapter
import com.cyvazo.interfaces.ChatOptionSelectListeners
import com.cyvazo.models.response.helpdesk.Command
import com.cyvazo.models.response.helpdesk.Conversation
import com.cyvazo.models.response.helpdesk.ResSupportConversation
import com.cyvazo.retrofit.APICall
import com.cyvazo.retrofit.OnApiResponseListener
import com.cyvazo.utils.BundleCode
import com.cyvazo.utils.SlideInUpAnimator
import io.noties.markwon.AbstractMarkwonPlugin
import io.noties.markwon.Markwon
import io.noties.markwon.MarkwonConfiguration
import io.noties.markwon.MarkwonSpansFactory
import io.noties.markwon.MarkwonVisitor
import io.noties.markwon.core.MarkwonTheme
import org.commonmark.node.Link
import org.commonmark.node.SoftLineBreak

class SupportChatFragment : HelpDeskBaseFragment(), OnApiResponseListener<ResSupportConversation>,
    ChatOptionSelectListeners {
    /**
     * Null until setUpRv runs; every notify call goes through a safe call on it.
     */
    private var supportAdapter: SupportChatAdapter? = null
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.frg_help_desk, container, false)
    }

    private var markDownObj: Markwon? = null
    /**
     * The same list instances are handed to the adapter, and each change here is followed by a
     * notify call for the affected positions.
     */
    var conversationList = arrayListOf<Conversation>()
    var commandList = arrayListOf<Command>()
    /**
     * Empty until the first reply; a reply carrying a different ID is treated as a new session,
     * and the current value is sent with every command.
     */
    var sessionID = ""
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        initializeMarkDownObj()
        clickListeners()
        setUpRv()
        initializeSupportChatAPI()
    }

    private fun initializeMarkDownObj() {
        markDownObj = Markwon.builder(context!!)
            .usePlugin(object : AbstractMarkwonPlugin() {
                override fun configureTheme(builder: MarkwonTheme.Builder) {
                    builder.linkColor(Color.parseColor("#343434"))
                }

                override fun configureSpansFactory(builder: MarkwonSpansFactory.Builder) {
                    // Links get an underline and a bold style on top of the default link spans.
                    builder.appendFactory(
                        Link::class.java
                    ) { _, _ ->
                        arrayOf(
                            UnderlineSpan(),
                            StyleSpan(Typeface.BOLD)
                        )
                    }
                }

                override fun configureConfiguration(builder: MarkwonConfiguration.Builder) {
                    // Finds the first URLSpan in the clicked TextView whose URL equals the clicked
                    // link, ignoring case, and passes the link and that span's visible text to
                    // startWeb; for a message containing [Reset](link) the second argument is
                    // "Reset", and it is empty when no span matches.
                    builder.linkResolver { view, link ->
                        val widget = view as TextView
                        val spannable =widget.text as SpannableString
                        val textViewText = widget.text.toString()
                        var span: URLSpan? = null
                        //To get the link Text
                        val spans: Array<out URLSpan> = spannable.getSpans(0, textViewText.length, URLSpan::class.java)
                        val text = widget.text as Spanned
                        for (urlSpan in spans)
                            if (urlSpan.url.equals(link, true)) {
                                span = urlSpan
                                break
                            }

                        startWeb(
                            link,
                            if (span != null)
                                text.subSequence(
                                    text.getSpanStart(span),
                                    text.getSpanEnd(span)
                                ).toString() else ""
                        )
                    }
                }

                override fun configureVisitor(builder: MarkwonVisitor.Builder) {
                    // A single newline in the markdown source would otherwise render as a space;
                    // this turns it into a line break.
                    builder.on(
                        SoftLineBreak::class.java
                    ) { visitor, _ -> visitor.forceNewLine() }
                }
            })
            .build()
    }

    /**
     * Shows the progress overlay until a reply hides it.
     */
    private fun initializeSupportChatAPI() {
        view?.findViewById<RelativeLayout>(R.id.progress)?.visibility = View.VISIBLE
        conversationList.clear()
        commandList.clear()
        api?.initializeSupportSession(this, javaClass)
    }

    private fun setUpRv() {
        supportAdapter = SupportChatAdapter(
            context,
            conversationList,
            commandList,
            this, markDownObj
        )
        view?.findViewById<RecyclerView>(R.id.rv_chat_support)?.adapter = supportAdapter
        view?.findViewById<RecyclerView>(R.id.rv_chat_support)?.itemAnimator = SlideInUpAnimator()
    }

    private fun clickListeners() {
        view?.findViewById<ImageView>(R.id.ic_back)?.setOnClickListener {
            activity?.onBackPressed()
        }
    }

    override fun onResponseComplete(resSupportConversation: ResSupportConversation?, requestCode: Int) {
        // Replies that arrive while the fragment is not visible are ignored.
        if (isVisible) {
            var size = 0
            // An item count above the conversation count means the command row is shown at index
            // conversationList.size, so that row is removed before the commands are cleared.
            if ((supportAdapter?.itemCount ?: 0) > conversationList.size) {
                commandList.clear()
                supportAdapter?.notifyItemRemoved(conversationList.size)
            } else {
                commandList.clear()
            }
            var displayedConvoIndex = 0
            resSupportConversation?.let {
                // A new session ID with PROCESS_COMMAND_SUPPORT wipes the history, so insertion
                // starts at 0. Any other case appends after the existing items.
                if (sessionID != resSupportConversation.sessionId) {
                    // A null session ID is stored as an empty string.
                    sessionID = resSupportConversation.sessionId ?: ""
                    if (requestCode == APICall.PROCESS_COMMAND_SUPPORT) {
                        size = conversationList.size
                        conversationList.clear()
                        supportAdapter?.notifyItemRangeRemoved(0, size)
                        size = 0
                    } else size = conversationList.size

                } else size = conversationList.size



                resSupportConversation.conversations?.let { list -> conversationList.addAll(list) }
                resSupportConversation.commands?.let { list -> commandList.addAll(list) }
                // Scroll target: the last conversation when there are no commands, otherwise the
                // command row after it.
                displayedConvoIndex =
                    if (commandList.isEmpty()) conversationList.size - 1 else conversationList.size
            }

            // Rows added after the first size: the new conversations, and the option row when
            // there are commands.
            val validSize = if (commandList.isEmpty()) conversationList.size - size else conversationList.size + 1 - size
            // With 3 conversations and the command row shown, a same-session reply with 2
            // conversations and some commands removes row 3, keeps size = 3, grows the list to 5,
            // inserts 5 + 1 - 3 = 3 rows at position 3 and scrolls to 5, the command row.
            supportAdapter?.notifyItemRangeInserted(size, validSize)
            view?.findViewById<RecyclerView>(R.id.rv_chat_support)?.scrollToPosition(displayedConvoIndex)
            view?.findViewById<RelativeLayout>(R.id.progress)?.visibility = View.GONE
        }
    }

    override fun onResponseError(errorMessage: String, requestCode: Int, responseCode: Int) {
        // Shows the message through errorToast and hides the progress overlay; the lists are left
        // unchanged.
        errorToast(errorMessage)
        view?.findViewById<RelativeLayout>(R.id.progress)?.visibility = View.GONE
    }

    override fun onCommandSelected(command: Command, position: Int) {
        view?.findViewById<RelativeLayout>(R.id.progress)?.visibility = View.VISIBLE
        // This command also opens the feedback dialog, but it is still sent to the API like any
        // other command.
        if (command.name == "FEEDBACK_NOT_SATISFIED_COMMAND")
            openSupportDialog()
        api?.performCommandOnSupport(command.id, sessionID, this, javaClass)
    }

    private fun openSupportDialog() {
        val supportDialogFragment = SupportDialogFragment()
        val bundle = Bundle()
        bundle.putString("title", getString(R.string.support))
        // Prefills the dialog's comment with every conversation's conversationTypeString,
        // separated by blank lines.
        bundle.putString(BundleCode.EXTRA_COMMENT, conversationList.map { it.conversationTypeString }.joinToString("\n\n"))
        supportDialogFragment.arguments = bundle
        supportDialogFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomDialogActivityTheme)
        // Shown through the child fragment manager under the tag "dialog".
        supportDialogFragment.show(childFragmentManager.beginTransaction(), "dialog")
    }
}
