/*
 * Turns each ad event into either an outgoing event or a state change, through callbacks the
 * caller passes in, so AdManager keeps no state of its own. Loaded, impression and click events
 * are sent through toAdEvent. Started, buffering, completed and skipped events set State.Ad
 * values. On completed and skipped, the break ends when isLastAd says the event's ad is the last
 * one.
 */
package io.pritenix.sdk.ad

import io.pritenix.sdk.model.Event
import io.pritenix.sdk.model.toAdEvent
import io.pritenix.sdk.stateMachine.timeSync.model.State

class AdManager {

    fun processAdEvent(adEvent: DzAdEvent, sendEvent: (Event) -> Unit, adBreakFinished: () -> Unit, onAdSkipped: () -> Unit, setState: (State) -> Unit) {
        when (adEvent.type) {
            DzAdEventType.LOADED -> {
                sendEvent(Event.Type.MediaLoadedAd.toAdEvent())
            }
            DzAdEventType.IMPRESSION -> {
                sendEvent(Event.Type.AdImpression.toAdEvent())
            }
            // When the last ad completes, the states are set in the order COMPLETED, then
            // Break.ENDED, and only then is adBreakFinished called.
            DzAdEventType.COMPLETED -> {
                setState(State.Ad.COMPLETED)
                // A null ad skips the last-ad check, so the break stays open.
                adEvent.ad?.let {
                    if (isLastAd(it)) {
                        setState(State.Ad.Break.ENDED)
                        adBreakFinished()
                    }
                }
            }
            DzAdEventType.STARTED -> setState(State.Ad.PLAYING)
            DzAdEventType.SKIPPED -> {
                // The SKIPPED state sends the skip event, and the break may end from it.
                setState(State.Ad.SKIPPED)
                adEvent.ad?.let {
                    if (isLastAd(it)) {
                        setState(State.Ad.Break.ENDED)
                        adBreakFinished()
                    }
                }
                // This runs after any break-end handling, so on a last ad the break has ended
                // before the skip callback runs.
                onAdSkipped()
            }
            DzAdEventType.AD_BUFFERING -> setState(State.Ad.BUFFERING)
            DzAdEventType.CLICKED -> {
                sendEvent(Event.Type.AdClick.toAdEvent())
            }

            else -> {
            }
        }
    }

}
