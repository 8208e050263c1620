/*
 * Serializable record of title, type, url and id, with an isAdd flag.
 */
package com.cyvazo.models

import java.io.Serializable

class Asset : Serializable {
    var title: String = ""
    var type: String = ""
    var url: String = ""
    var id: String = ""
    var isAdd:Boolean = false
}
