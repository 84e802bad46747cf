/*
 * Collects comment threads from a flow and sends each one to a channel, suspending until the
 * channel accepts it.
 */
package commentary

import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.flow.FlowCollector

class StateForwarder(private val channel: SendChannel<CommentaryThread>) :
    FlowCollector<CommentaryThread> {
    override suspend fun emit(commentMap: CommentaryThread) = emitState(commentMap)

    private suspend fun emitState(commentMap: CommentaryThread) {
        channel.send(commentMap)
    }
}
