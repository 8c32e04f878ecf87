/*
 * Test helpers that flatten a view hierarchy depth first, parent before children, to find views by
 * type or by shown text.
 */
package net.renvezo.galaxysettingstools

import android.view.View
import android.view.ViewGroup

/** Every view under this one, itself first. */
fun View.tree(): List<View> =
    listOf(this) + ((this as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { group.getChildAt(it).tree() } } ?: emptyList())

/**
 * Throws NoSuchElementException when no view of type T is in the tree.
 */
inline fun <reified T : View> View.first(): T = tree().filterIsInstance<T>().first()

fun View.shows(text: CharSequence): Boolean = tree().any { it is android.widget.TextView && it.text.toString() == text.toString() }
