package com.galvania.travel_log.ui.albumdetail

// 슬라이더 값을 정수 인덱스로 바꿔 전달한다.
internal class JourneyIndexChange(
    private val onIndexChange: (Int) -> Unit
) : (Float) -> Unit {
    override fun invoke(value: Float) {
        // toInt truncates toward zero, so a slider value of 2.9 selects index 2.
        onIndexChange(value.toInt())
    }
}
