/*
 * Backs an uploader page with Compose state. On creation it loads the profile fields and follow
 * status, then the first page of videos. All video loading goes through loadVideos, whether it
 * comes from a sort change or from loadMore, and a reset cancels the job still running. For the
 * Oldest sort it computes the last page from the total count, then walks page numbers down toward
 * 1, reversing each page, so it pages the same way as the other sorts. The fetching, loading and
 * hasMore flags gate every non-reset call.
 */
package com.selrovia.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * UP 主页：基本信息 + 按排序分页加载投稿。
 *
 * "最早"排序先取第一页拿到总数，算出最后一页，从那里取、逆序后接着往回翻，
 * 这样它和其他排序一样能一直加载下去。
 * 代价是第一页会多拿一次接口，以换到总页数。
 */
class UpVm(private val repo: BiliRepository, private val mid: String) : ViewModel() {
    var name by mutableStateOf("")
    var face by mutableStateOf("")
    var sign by mutableStateOf("")
    var items by mutableStateOf<List<VideoItem>>(emptyList())
    var loading by mutableStateOf(true)
    var error by mutableStateOf<String?>(null)
    var hasMore by mutableStateOf(false)
    var sort by mutableStateOf(UpSort.Newest)
    /** 当前已看到的第几页——最早排序靠它倒着往回翻。 */
    private var page = 1
    /** 防连点：正在请求时，再触底也不能叠一次。 */
    private var fetching = false
    private var totalCount = 0
    private var job: Job? = null
    var following by mutableStateOf(false)

    init {
        viewModelScope.launch {
            try {
                val info = repo.upInfo(mid)
                name = info.str("name")
                face = info.str("face").httpsify()
                sign = info.str("sign")
                // Follow status is only queried when mid parses to a positive number; otherwise
                // following stays false.
                mid.toLongOrNull()?.takeIf { it > 0 }?.let { following = repo.follows(it) }
            } catch (e: Exception) {
                error = e.message
            }
            // Runs even when the profile request failed, and the reset clears that error, so
            // videos can still show.
            loadVideos(reset = true)
        }
    }

    fun changeSort(next: UpSort) {
        // Picking the current sort again returns early, so loaded items are not thrown away.
        if (sort == next) return
        sort = next
        loadVideos(reset = true)
    }

    /**
     * 各排序复用同一个分页游标（page）和同一个 [loadMore]。
     * 只有"最早"需要自己多一步：第一次加载时先拿一次第一页，才知道总页数，
     * 然后改成从最后一页开始。
     */
    fun loadVideos(reset: Boolean) {
        // fetching 拦的是"重复请求"，hasMore 拦的是"已经到头"；reset 不受这两者限制。
        if (!reset && (!hasMore || fetching || loading)) return
        // Set before the coroutine starts, so a second bottom-reached call arriving right after is
        // rejected.
        fetching = true
        if (reset) { loading = true; error = null; page = 1; items = emptyList() }
        // A reset (a new sort) cancels the load still running for the old one.
        job?.cancel()
        job = viewModelScope.launch {
            try {
                if (sort == UpSort.Oldest) {
                    if (reset) {
                        // 第一页同时拿总页数，靠它才知道"最早"从哪页开始。
                        val first = repo.upVideos(mid, 1, sort.apiOrder)
                        totalCount = first.third
                        // 61 videos gives (61 + 29) / 30 = 3 pages; 0 videos gives 0, raised to 1.
                        val last = ((totalCount + 29) / 30).coerceAtLeast(1) // 按每页 30 条算出最后一页
                        // With a single page, the first response is reused instead of fetching
                        // page 1 twice.
                        val res = if (last == 1) first else repo.upVideos(mid, last, sort.apiOrder)
                        // Each page is reversed before use, so the list runs opposite to the order
                        // the API returns for this order value.
                        items = res.first.reversed()
                        page = last
                        hasMore = last > 1
                    } else {
                        // 往回翻：从已有最老的那页往新的方向取，一直到第 1 页。
                        val next = page - 1
                        // Page 1 was already appended, so nothing older remains.
                        if (next < 1) {
                            hasMore = false
                        } else {
                            val (list, _, _) = repo.upVideos(mid, next, sort.apiOrder)
                            items = items + list.reversed()
                            page = next
                            hasMore = next > 1
                        }
                    }
                } else {
                    // 其他排序：正常往下翻页。
                    val target = if (reset) 1 else page + 1
                    // Reset starts again at page 1; otherwise the page after the last one loaded.
                    val (list, more, total) = repo.upVideos(mid, target, sort.apiOrder)
                    totalCount = total
                    items = if (reset) list else items + list
                    page = target
                    hasMore = more
                }
            } catch (e: CancellationException) {
                // Replaced by a reset, which owns the flags now.
                throw e
            } catch (e: Exception) {
                error = e.message
            }
            // Cleared on both success and error, so later loadMore calls are not blocked; an error
            // leaves hasMore as it was.
            loading = false
            fetching = false
        }
    }

    /** 加载下一页——同样防了并发。 */
    fun loadMore() = loadVideos(reset = false)
}
