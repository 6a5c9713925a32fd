/*
 * Runs the app under Robolectric: it puts two albums in the database and launches the activity. It
 * waits for both titles on the list, then taps one and waits for the detail screen's texts.
 */
package com.galvania.travel_log

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.galvania.travel_log.data.local.model.Album
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val appRule = AppRule()
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun listShowsTheAlbumsAndATapOpensOne() {
        // Inserted before start, so the list's first load already sees both albums.
        runBlocking {
            appRule.dao.insertAlbum(Album(title = "부산 바다", startDate = LocalDate.of(2024, 7, 1), endDate = LocalDate.of(2024, 7, 3)))
            appRule.dao.insertAlbum(Album(title = "제주 한 바퀴", startDate = LocalDate.of(2025, 5, 2), endDate = LocalDate.of(2025, 5, 2)))
        }
        appRule.start()

        compose.waitUntil(5_000) { compose.hasText("부산 바다") && compose.hasText("제주 한 바퀴") }
        compose.onNodeWithText("부산 바다").performClick()

        // waitUntil fails the test if the text is still absent after 5,000 ms.
        compose.waitUntil(5_000) { compose.hasText("3일") }
        compose.onNodeWithText("여행 기간").assertExists()
    }
}
