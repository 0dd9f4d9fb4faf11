/*
 * Holds one announcement for residents and, through its companion, supplies a built-in starter
 * list plus ready-made title, message and category triples. A template becomes an announcement
 * only once an id and createdAt are supplied, since the constructor gives those two no defaults.
 */
package com.example.data.model

/**
 * Only id, title, message and createdAt must be passed; category, author and isImportant fall back
 * to defaults, so an announcement built without isImportant is flagged important.
 */
data class WargaAnnouncement(
    val id: String,
    val title: String,
    val message: String,
    val category: String = "INFO PENTING", // "KEGIATAN WARGA", "INFO LISTRIK & FASILITAS", "KEAMANAN PORTAL", etc.
    val author: String = "Pengurus RT/RW",
    val createdAt: String,
    val isImportant: Boolean = true
) {
    /**
     * QUICK_TEMPLATES is created once with the companion, while defaultAnnouncements builds new
     * objects on each call.
     */
    companion object {
        /**
         * The single seed entry puts a text label in createdAt instead of a time value, so any
         * code that parses createdAt must cope with non-time strings.
         */
        fun defaultAnnouncements(): List<WargaAnnouncement> {
            return listOf(
                WargaAnnouncement(
                    id = "info_default_1",
                    title = "Penutupan Portal Malam & Ronda Terpadu",
                    message = "Portal akses samping ditutup pukul 23.00 WIB. Seluruh tamu/kurir malam wajib melapor di Pos Ronda Induk. Segera tekan Panic Button jika melihat aktivitas mencurigakan.",
                    category = "KEAMANAN RT/RW",
                    author = "Pengurus RT/RW & Pos Ronda",
                    createdAt = "Aktif 24 Jam",
                    isImportant = true
                )
            )
        }

        // Quick templates as (title, message, category)
        val QUICK_TEMPLATES = listOf(
            Triple("⚡ Pemadaman Listrik Pukul 13.00", "Diberitahukan kepada warga bahwa akan ada pemeliharaan jaringan listrik hari ini pukul 13.00 - 15.00 WIB. Mohon antisipasi perangkat elektronik Anda.", "INFO LISTRIK & FASILITAS"),
            Triple("🚧 Penutupan Portal Gang B", "Portal gang B ditutup mulai pukul 22.30 WIB. Akses keluar-masuk malam hari satu pintu melalui Pos Ronda Induk RT/RW.", "KEAMANAN PORTAL"),
            Triple("🧹 Kerja Bakti Minggu Pagi", "Mari bersama mengikuti kerja bakti pembersihan saluran air & perapihan lampu jalan lingkungan pada hari Minggu pukul 07.00 WIB.", "KEGIATAN WARGA")
        )
    }
}
