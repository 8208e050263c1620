/*
 * Renders a support chat as conversation messages, followed by one extra row of selectable
 * commands when commandList is non-empty. getItemCount and getItemViewType together decide each
 * row's kind: positions inside conversationList are system or user messages, and the position just
 * past the list is the option row. Message rows show text through Markwon when an instance is
 * given, otherwise as plain text. Selecting a command reports the command and its index to
 * chatOptionSelectListeners.
 */
package com.cyvazo.adpters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.android.flexbox.FlexboxLayoutManager
import com.cyvazo.R
import com.cyvazo.interfaces.ChatOptionSelectListeners
import com.cyvazo.models.response.helpdesk.Command
import com.cyvazo.models.response.helpdesk.Conversation

import io.noties.markwon.Markwon

class SupportChatAdapter(
    private val context: Context?,
    private var conversationList: ArrayList<Conversation>,
    var commandList: ArrayList<Command>,
    var chatOptionSelectListeners: ChatOptionSelectListeners,
    private  val markDownObj : Markwon?

) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * View type ids returned by getItemViewType and matched in onCreateViewHolder.
     */
    private val VIEW_TYPE_SUPPORT = 1
    private val VIEW_TYPE_USER = 2
    private val VIEW_TYPE_OPTION = 3

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Any view type other than support or user gets the option layout.
        return if (viewType == VIEW_TYPE_SUPPORT) {
            SupportViewHolder(LayoutInflater.from(context).inflate(R.layout.row_support_chat, parent, false))
        } else if (viewType == VIEW_TYPE_USER) {
            UserViewHolder(LayoutInflater.from(context).inflate(R.layout.row_user_chat, parent, false))
        } else{
            OptionViewHolder(LayoutInflater.from(context).inflate(R.layout.row_support_chat_option_list, parent, false))
        }
    }

    override fun getItemCount(): Int {
       // For example, 4 conversations and 2 commands give 5 rows, with position 4 as the option
       // row.
       return if(commandList.isNotEmpty()){
           conversationList.size+1
       }else{
           conversationList.size
       }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when(holder){
            is SupportViewHolder-> holder.bind(position)
            is UserViewHolder ->holder.bind(position)
            is OptionViewHolder->holder.bind(position)
        }
    }

    override fun getItemViewType(position: Int): Int {

        // Positions at or past the conversation count are the option row. A conversationType of
        // exactly "SYSTEM" marks a support message, and any other value marks a user message.
        return if(position>=conversationList.size){
            VIEW_TYPE_OPTION
        }else if (conversationList[position].conversationType == "SYSTEM") {
            VIEW_TYPE_SUPPORT
        } else {
            VIEW_TYPE_USER
        }
    }

    private inner class SupportViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal var tvSupportMessage: TextView = itemView.findViewById(R.id.tv_support_message_text)

        internal fun bind(position: Int) {

            // A null message leaves the row empty. Markdown is rendered when a Markwon instance was
            // given, otherwise the plain string is shown.
            tvSupportMessage.text = ""
            conversationList[position].message?.let {
                if (markDownObj != null) {
                    markDownObj.setMarkdown(tvSupportMessage, it)
                }else{
                    tvSupportMessage.text = it
                }
            }
        }

    }

    private inner class UserViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal var tvUserMessage: TextView = itemView.findViewById(R.id.tv_user_message_text)

        internal fun bind(position: Int) {

            // Clearing first stops a recycled row from keeping the previous message when this one
            // is null.
            tvUserMessage.text = ""
            conversationList[position].message?.let {

                if (markDownObj != null) {
                    markDownObj.setMarkdown(tvUserMessage, it)
                }else {
                    tvUserMessage.text = it
                }
            }


        }
    }

    inner class OptionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal var rvChatOptions: RecyclerView = itemView.findViewById(R.id.rv_chat_options)

        internal fun bind(position: Int) {


            // A new layout manager and adapter are built on every bind, so the option row always
            // reflects the current commandList.
            rvChatOptions.layoutManager = FlexboxLayoutManager(context)

            rvChatOptions.adapter = BaseAdapter(
                R.layout.row_chat_options,
                commandList,
                { viewHolder, itemModel ->
                          viewHolder.itemView.apply{
                              findViewById<TextView>(R.id.tv_option_text).text = itemModel.response
                          }
                },
                R.id.cv_option_main,
                onItemClick = { _, selectedIndex ->
                    chatOptionSelectListeners.onCommandSelected(commandList[selectedIndex], selectedIndex)
                }
            )


        }
    }

}
