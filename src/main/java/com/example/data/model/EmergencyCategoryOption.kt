/*
 * Describes one emergency report category and holds the fixed list of four choices in the order
 * ALL gives them. Each entry carries a short id, an emoji, a label, a fullTitle that is the emoji
 * followed by a space and the label, and a longer description of the situations it covers.
 */
package com.example.data.model

data class EmergencyCategoryOption(
    val id: String,
    val emoji: String,
    val label: String,
    val fullTitle: String,
    val description: String
) {
    companion object {
        /**
         * fullTitle is stored as its own string rather than built from emoji and label, so editing
         * one entry means keeping those three fields in step.
         */
        val ALL = listOf(
            EmergencyCategoryOption(
                id = "keamanan",
                emoji = "🚨",
                label = "Keamanan / Pencurian",
                fullTitle = "🚨 Keamanan / Pencurian",
                description = "Tindak kriminal, orang mencurigakan, atau pembobolan"
            ),
            EmergencyCategoryOption(
                id = "kebakaran",
                emoji = "🔥",
                label = "Kebakaran / Asap",
                fullTitle = "🔥 Kebakaran / Asap",
                description = "Muncul api, kepulan asap tebal, atau ledakan tabung"
            ),
            EmergencyCategoryOption(
                id = "medis",
                emoji = "🚑",
                label = "Darurat Medis / Ambulans",
                fullTitle = "🚑 Darurat Medis / Ambulans",
                description = "Warga pingsan, kecelakaan, atau butuh evakuasi medis"
            ),
            EmergencyCategoryOption(
                id = "bencana",
                emoji = "⚡",
                label = "Bencana / Bahaya Listrik",
                fullTitle = "⚡ Bencana / Bahaya Listrik",
                description = "Korsleting gardu/tiang listrik, pohon tumbang, banjir"
            )
        )
    }
}
