/*
 * Serializable shapes of a comment and its author as decoded from server JSON. A missing parentId
 * becomes null and missing replies become an empty list.
 */
package commentsmodel

import kotlinx.serialization.Serializable

@Serializable
class Author(val name: String)

/**
 * A comment as the server sends it: a comment of the landscape with its replies, or a reply,
 * which names the comment it answers in parentId.
 */
@Serializable
data class CommentItem(
    val id: String,
    val author: Author,
    val text: String,
    val parentId: String? = null,
    val replies: List<CommentItem> = emptyList(),
)
