/*
 * Holds one CCTV stream entry and the filter labels a camera list can be narrowed by. The
 * companion supplies the filter labels in display order and a built-in list of six cameras.
 * matchesFilter then decides membership by case-insensitive substring checks on each camera's
 * category rather than by exact equality, so a category string need not equal any filter label to
 * be selected.
 */
package com.example.data.model

/**
 * Represents a live view CCTV camera stream configuration.
 */
data class CctvCamera(
    val id: String,
    val name: String,
    val streamUrl: String,
    val category: String,
    val areaDescription: String = ""
) {
    companion object {
        const val FILTER_ALL = "Semua Titik"
        const val FILTER_RTRW = "Pemukiman RT/RW"
        const val FILTER_BALAI = "Balai Desa"
        const val FILTER_IBADAH = "Joglo & Masjid"

        /**
         * This order is the order the filter choices are offered in; FILTER_ALL comes first and
         * matches every camera.
         */
        val FILTER_CATEGORIES = listOf(
            FILTER_ALL,
            FILTER_RTRW,
            FILTER_BALAI,
            FILTER_IBADAH
        )

        /**
         * Default list of surveillance streaming points
         */
        fun defaultCameras(): List<CctvCamera> {
            // Two of the six entries use the category "Fasilitas Warga & Ibadah", which equals no
            // filter label and is reached under FILTER_IBADAH only through the substring checks in
            // matchesFilter.
            return listOf(
                CctvCamera(
                    id = "rt2rw3",
                    name = "Pos & Lingkungan RT 02 / RW 03",
                    streamUrl = "https://stream.example/live/play.html?id=rt2rw3",
                    category = FILTER_RTRW,
                    areaDescription = "Pantauan jalan utama & pos kamling RT 02 / RW 03"
                ),
                CctvCamera(
                    id = "balaidesa",
                    name = "Balai Desa (Halaman Utama)",
                    streamUrl = "https://stream.example/live/play.html?id=balaidesa",
                    category = FILTER_BALAI,
                    areaDescription = "Gerbang depan & halaman apel Balai Desa"
                ),
                CctvCamera(
                    id = "rt4rw2",
                    name = "Persimpangan RT 04 / RW 02",
                    streamUrl = "https://stream.example/live/play.html?id=rt4rw2",
                    category = FILTER_RTRW,
                    areaDescription = "Akses simpang empat pemukiman warga RT 04 / RW 02"
                ),
                CctvCamera(
                    id = "balaidesa2",
                    name = "Balai Desa 2 (Area Samping / Parkir)",
                    streamUrl = "https://stream.example/live/play.html?id=balaidesa2",
                    category = FILTER_BALAI,
                    areaDescription = "Area parkir kendaraan & sisi timur Balai Desa"
                ),
                CctvCamera(
                    id = "joglo",
                    name = "Pendopo / Joglo Warga",
                    streamUrl = "https://stream.example/live/play.html?id=joglo",
                    category = "Fasilitas Warga & Ibadah",
                    areaDescription = "Area berkumpul warga & aula Joglo Desa"
                ),
                CctvCamera(
                    id = "masjid_baitulmutaqin",
                    name = "Masjid Baitul Mutaqin",
                    streamUrl = "https://stream.example/live/play.html?id=masjid_baitulmutaqin",
                    category = "Fasilitas Warga & Ibadah",
                    areaDescription = "Halaman utama & tempat parkir Masjid Baitul Mutaqin"
                )
            )
        }
    }

    /**
     * Evaluates whether this CCTV camera matches the selected filter category.
     */
    fun matchesFilter(selectedFilter: String): Boolean {
        // Example: a camera with category "Fasilitas Warga & Ibadah" under FILTER_IBADAH fails the
        // "Joglo" and "Masjid" checks but passes on "Ibadah", so it is shown; the same camera
        // under FILTER_BALAI or FILTER_RTRW is hidden. Any filter string outside the four
        // constants falls to else and matches every camera, the same as FILTER_ALL.
        return when (selectedFilter) {
            FILTER_ALL -> true
            FILTER_BALAI -> category.contains("Balai Desa", ignoreCase = true)
            // Either substring is enough, so the label "Pemukiman RT/RW" passes both checks.
            FILTER_RTRW -> category.contains("RT/RW", ignoreCase = true) || category.contains("Pemukiman", ignoreCase = true)
            FILTER_IBADAH -> category.contains("Joglo", ignoreCase = true) || category.contains("Masjid", ignoreCase = true) || category.contains("Ibadah", ignoreCase = true) || category.contains("Fasilitas", ignoreCase = true)
            else -> true
        }
    }
}
