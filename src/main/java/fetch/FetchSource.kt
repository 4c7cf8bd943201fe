package fetch

/** Whether data is read from the local store or fetched again. */
enum class FetchSource { CACHE, REMOTE }
