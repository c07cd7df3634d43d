/*
 * Formats a packed color int as hex; 0x80FF0000 gives "#FF0000".
 */
package com.ixtafen.policy.util

object PolicyColorUtil {

    /**
     * "#RRGGBB", alpha dropped.
     */
    fun transferColor(color: Int): String = "#%06X".format(color and 0xFFFFFF)
}
