/*
 * Presenter lifecycle: attachView comes first, then viewIsReady, and detachView last.
 */
package com.lannoren.appmakerstorenative.gadgets.take_away.activity

interface TakeAwayActivityMvpPresenter {
    fun attachView(view: TakeAwayActivityView)
    fun onMainFragmentLoaded()
    fun viewIsReady()
    fun detachView()
}
