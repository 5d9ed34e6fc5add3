/*
 * Routes Fragment view creation and destruction to doCreateView and doDestroy, and offers helpers
 * that act on the host activity's title and options menu.
 */
package ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import rs.core.p

/**
 * The frame of a card screen: its view comes from doCreateView, doDestroy runs when it goes, and
 * its activity passes the back key to doBackPressed.
 */
abstract class BaseCardFragment : Fragment() {
    /**
     * Tag for the doDestroy log line; setLogTag lets a subclass use its own name.
     */
    private var logTag = "BaseCardFragment"

    fun setLogTag(tag: String) {
        logTag = tag
    }

    fun setHasMenu(hasMenu: Boolean) = setHasOptionsMenu(hasMenu)

    /**
     * requireActivity throws when the fragment is not attached, and setTitle does the same.
     */
    fun invalidateMenu() = requireActivity().invalidateOptionsMenu()

    fun setTitle(title: String?) {
        requireActivity().title = title
    }

    abstract fun doCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        doCreateView(inflater, container, savedInstanceState)

    override fun onDestroy() {
        // Subclass cleanup runs before the framework's own onDestroy.
        doDestroy()
        super.onDestroy()
    }

    open fun doDestroy() {
        p(logTag, "doDestroy")
    }

    /** True when the back key was used up here. */
    open fun doBackPressed(): Boolean = false
}
