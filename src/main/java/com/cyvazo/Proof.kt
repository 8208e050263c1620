package com.cyvazo

/**
 * ID proof kinds. name is the asset type sent with the upload, title the kind's display name,
 * label the name of its number and number that number's length.
 */
enum class Proof(val title: String, val label: String, val number: Int) {
    AADHAR_CARD("Aadhar Card", "Aadhar Number", 12),
    PAN_CARD("PAN Card", "PAN Number", 10),
    DRIVING_LICENCE("Driving Licence", "Licence Number", 15);

    companion object {
        /**
         * The title of the proof whose name is type, or "" for any other asset type.
         */
        fun getHeader(type: String?): String {
            return values().firstOrNull { it.name == type }?.title ?: ""
        }
    }
}
