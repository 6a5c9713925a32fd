package com.galvania.travel_log

import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText as withText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performScrollToNode

fun ComposeTestRule.hasText(text: String): Boolean =
    onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

/** Scrolls the screen's outermost lazy list until an item with the text is composed. */
fun ComposeTestRule.scrollToText(text: String) {
    onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(withText(text))
}
