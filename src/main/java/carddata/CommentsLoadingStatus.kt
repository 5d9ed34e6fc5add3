/*
 * FooterViewAdapter shows a progress bar for LOADING and a load-more button for MORE; COMPLETE
 * shows neither.
 */
package carddata

/**
 * Where the comment list stands: a page is loading, more pages wait on the server, or all are in.
 */
enum class CommentsLoadingStatus {
    LOADING,
    MORE,
    COMPLETE
}
