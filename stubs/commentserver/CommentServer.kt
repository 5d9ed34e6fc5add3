// Stands in for the comments server: keeps each landscape's comments in memory and answers in its JSON.
package commentserver

import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

object CommentServer {
    const val PAGE_SIZE = 10

    @Serializable
    private class Author(val name: String)

    @Serializable
    private class Comment(val id: String, val author: Author, val text: String, val parentId: String?, val replies: MutableList<Comment> = ArrayList())

    @Serializable
    private class Page(val comments: List<Comment>, val more: Boolean)

    // Newest first, replies inside the comment they answer
    private val landscapes = HashMap<String, MutableList<Comment>>()
    private var lastId = 0xffff

    /**
     * A page of the landscape's comments, starting at offset.
     */
    @Synchronized
    fun get(landscape: String, offset: Int): String {
        val comments = landscapes[landscape].orEmpty()
        return Json.encodeToString(Page(comments.drop(offset).take(PAGE_SIZE), comments.size > offset + PAGE_SIZE))
    }

    /**
     * Adds a comment, or a reply when parentId names a comment or one of its replies. Answers
     * with what was stored.
     */
    @Synchronized
    fun post(landscape: String, parentId: String?, author: String, text: String): String {
        val comments = landscapes.getOrPut(landscape) { ArrayList() }
        val root = comments.find { it.id == parentId || it.replies.any { r -> r.id == parentId } }
        val comment = Comment((++lastId).toString(16), Author(author), text, root?.id)
        if (root != null) root.replies.add(comment) else comments.add(0, comment)
        return Json.encodeToString(comment)
    }

    @Synchronized
    fun clear() {
        landscapes.clear()
    }
}
