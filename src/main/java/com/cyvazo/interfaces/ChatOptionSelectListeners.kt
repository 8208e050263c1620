/*
 * Callback reporting which command was picked, together with its list position.
 */
package com.cyvazo.interfaces

import com.cyvazo.models.response.helpdesk.Command

interface ChatOptionSelectListeners {
    fun onCommandSelected(command: Command, position: Int)
}
