// Stand-in for Settings' LoadingViewController: it shows the loading view, the content or the empty
// view of a list.
package com.android.settings.widget

import android.view.View

class LoadingViewController(
    private val mLoadingView: View,
    private val mContentView: View,
    private val mEmptyView: View,
) {
    fun handleLoadingContainer(done: Boolean, animate: Boolean, force: Boolean) {
        mLoadingView.visibility = if (done) View.GONE else View.VISIBLE
        mContentView.visibility = if (done) View.VISIBLE else View.GONE
        mEmptyView.visibility = View.GONE
    }

    fun showEmpty() {
        mLoadingView.visibility = View.GONE
        mContentView.visibility = View.GONE
        mEmptyView.visibility = View.VISIBLE
    }
}
