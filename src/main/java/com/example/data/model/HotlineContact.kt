/*
 * Holds one emergency contact entry and a built-in directory of six such entries. Each entry
 * carries a display name, role text, a phone string as written for display, a digits-only WhatsApp
 * number and a badge label. PublicPollResponse carries a list of these entries alongside active
 * alerts, cameras and announcements.
 */
package com.example.data.model

/**
 * Fields are stored exactly as given, with no format check: the defaults keep dashes in phone but
 * digits only in whatsapp, so code that builds a WhatsApp target should use whatsapp, not phone. A
 * contact built without a badge gets the default label, and copy() can change single fields.
 */
data class HotlineContact(
    val id: String,
    val name: String,                 // Nama Instansi / Personil (e.g., "Pos Ronda Desa", "Polsek", "Klinik PKM")
    val roleDescription: String,       // Deskripsi & Kategori (e.g., "Kepolisian Jaga", "Tim Medis Ambulans")
    val phone: String,                // Nomor Panggilan Langsung (e.g., "123")
    val whatsapp: String,             // Nomor WhatsApp Langsung (format internasional)
    val badge: String = "SIAGA 24 JAM" // Label Badge Prioritas (e.g., "POLRI", "MEDIS", "BPBD")
) {
    companion object {
        /**
         * Builds a new read-only list of six contacts on every call, with ids hotline_1 to
         * hotline_6 in that order. Every entry sets its own badge, so the constructor default is
         * not used here.
         */
        fun defaultHotlines() = listOf(
            HotlineContact(
                id = "hotline_1",
                name = "Pos Ronda Induk & Linmas Desa",
                roleDescription = "Komando Utama Keamanan & Patroli Lingkungan",
                phone = "0812-3456-7890",
                whatsapp = "6281234567890",
                badge = "POS INDUK 24 JAM"
            ),
            HotlineContact(
                id = "hotline_2",
                name = "Kepolisian / Bhabinkamtibmas",
                roleDescription = "Layanan Darurat Kepolisian & Petugas Pembina Desa",
                phone = "110",
                whatsapp = "6281398765432",
                badge = "POLRI 24 JAM"
            ),
            HotlineContact(
                id = "hotline_3",
                name = "Ambulans Desa & Medis Darurat",
                roleDescription = "Evakuasi Pasien Gawat Darurat & Bidan Desa Siaga",
                phone = "119",
                whatsapp = "6281122334455",
                badge = "MEDIS 24 JAM"
            ),
            HotlineContact(
                id = "hotline_4",
                name = "Pemadam Kebakaran / Damkar",
                roleDescription = "Unit Respon Cepat Pemadam Kebakaran & Penyelamatan",
                phone = "113",
                whatsapp = "6281122334455",
                badge = "DAMKAR 24 JAM"
            ),
            HotlineContact(
                id = "hotline_5",
                name = "Babinsa / Koramil TNI",
                roleDescription = "Bintara Pembina Desa & Koordinasi Keamanan Wilayah",
                phone = "0812-8899-7766",
                whatsapp = "6281288997766",
                badge = "TNI SIAGA"
            ),
            HotlineContact(
                id = "hotline_6",
                name = "Gangguan Listrik PLN & BPBD",
                roleDescription = "Penanganan Tiang Listrik Padam, Korsleting & Bencana",
                phone = "123",
                whatsapp = "6285711223344",
                badge = "PLN & BPBD"
            )
        )
    }
}
