package commentsmodel

import commentserver.CommentServer
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import platform.AppThreads

/**
 * more tells whether another page follows these comments.
 */
@Serializable
class CommentPage(val comments: List<CommentItem>, val more: Boolean)

/**
 * Talks to the comments server. Each answer arrives later, on the main thread.
 */
object CommentsClient {
    private val json = Json { ignoreUnknownKeys = true }

    fun load(landscape: String, offset: Int, callback: (CommentPage) -> Unit) {
        // Both the server call and the decoding run inside the posted block, so load returns
        // before either happens.
        AppThreads.mainThread().post { callback(json.decodeFromString(CommentServer.get(landscape, offset))) }
    }

    fun post(landscape: String, parentId: String?, author: String, text: String, callback: (CommentItem) -> Unit) {
        AppThreads.mainThread().post { callback(json.decodeFromString(CommentServer.post(landscape, parentId, author, text))) }
    }
}
