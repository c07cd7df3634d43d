/*
 * Maps a numeric ad network id to a short lowercase platform name, so 3 gives "gdt" and 7 gives
 * "ks", and the mapping is one fixed when expression with no state.
 */
package com.brarevia.flutter_gromore_plugin

object Utils {

        fun convertNetworkPlatformName(id: Int): String {
            // The ids -2 and -3 come back as their own digits in string form, and any id without a
            // branch, such as 0 or 10, gives "unknown", so a String is returned for every input.
            return when (id) {
                -1 -> {
                    "custom"
                }
                1 -> {
                    "pangle"
                }
                4 -> {
                    "mt"
                }
                3 -> {
                    "gdt"
                }
                6 -> {
                    "baidu"
                }
                2 -> {
                    "admob"
                }
                5 -> {
                    "unity"
                }
                8 -> {
                    "sigmob"
                }
                9 -> {
                    "klevin"
                }
                7 -> {
                    "ks"
                }
                -2 -> {
                    "-2"
                }
                -3 -> {
                    "-3"
                }
                else -> {
                    "unknown"
                }
            }
        }

}
