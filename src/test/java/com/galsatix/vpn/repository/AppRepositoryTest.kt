/*
 * Checks AppRepository's base-URL list: where it comes from when empty, and how updateUrlList
 * reorders and saves it. It also checks the first-start flag.
 */
package com.galsatix.vpn.repository

import com.jalderio.vpn.util.PrefersUtil
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppRepositoryTest {
    /**
     * AppRepository is a singleton that lives across tests in the JVM, so its list and current URL
     * are reset before each test.
     */
    @Before
    fun clear() {
        AppRepository.getUrlList().clear()
        AppRepository.seturl("")
    }

    @Test
    fun urlListComesFromSavedListElseDefaults() {
        // With nothing saved, the emptied list refills with four defaults, and the current URL is
        // the first of them.
        assertEquals(4, AppRepository.getUrlList().size)
        assertEquals(AppRepository.getUrlList()[0], AppRepository.geturl())
        AppRepository.getUrlList().clear()
        // The list is cleared again so the next read has to take the saved list.
        PrefersUtil.saveList("base_url_list", arrayListOf("https://saved.example/"))
        assertEquals(listOf("https://saved.example/"), AppRepository.getUrlList())
    }

    @Test
    fun updateUrlListPutsFailedLast() {
        AppRepository.updateUrlList(arrayListOf("A"), arrayListOf("A", "B", "C", "D"), arrayListOf("C"))
        // C, the failed entry, moves from third to last while the others keep their order; the
        // same order is saved under base_url_list.
        assertEquals(listOf("A", "B", "D", "C"), AppRepository.getUrlList())
        assertEquals(listOf("A", "B", "D", "C"), PrefersUtil.getList("base_url_list"))
        assertEquals(true, AppRepository.isFirstStartApp())
        AppRepository.setFirstStartApp(false)
        assertEquals(false, AppRepository.isFirstStartApp())
    }
}
