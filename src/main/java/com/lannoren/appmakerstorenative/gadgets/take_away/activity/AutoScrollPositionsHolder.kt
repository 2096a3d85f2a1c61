/*
 * Keeps one item id per category id in a process-wide map. Setting a category again replaces its
 * id, and an unknown category gives null.
 */
package com.lannoren.appmakerstorenative.gadgets.take_away.activity

// The item last opened from each category (key: category id), scrolled to when the category shows again.
object AutoScrollPositionsHolder {
    private val ids = HashMap<Long, Long>()

    fun getIdForCategory(categoryId: Long): Long? = ids[categoryId]

    fun setIdForCategory(categoryId: Long, itemId: Long) {
        ids[categoryId] = itemId
    }
}
