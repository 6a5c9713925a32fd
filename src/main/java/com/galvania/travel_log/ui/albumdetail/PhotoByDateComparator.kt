package com.galvania.travel_log.ui.albumdetail

import com.galvania.travel_log.data.local.model.Photo

// 사진을 촬영 날짜 순으로 정렬한다.
class PhotoByDateComparator : Comparator<Photo> {
    /**
     * Photos with equal dates compare as 0, so a stable sort keeps their order.
     */
    override fun compare(a: Photo, b: Photo): Int = compareValues(a.date, b.date)
}
