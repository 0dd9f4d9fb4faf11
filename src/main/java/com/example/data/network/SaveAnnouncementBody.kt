/*
 * Builds a new announcement from trimmed input, falling back to defaults when the category or
 * author is blank, and puts it at the head of the cached list. That list is stored before anything
 * is sent. The entry is then posted with the admin token as a save_announcement action, and the
 * updated list is returned only when that post succeeds.
 */
package com.example.data.network

import com.example.data.model.WargaAnnouncement

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.json.JSONObject

internal suspend fun SiagaRepository.saveAnnouncementBody(
    title: String,
    message: String,
    category: String,
    author: String
): Result<List<WargaAnnouncement>> {
    val timestamp = SimpleDateFormat("dd MMM yyyy, HH:mm 'WIB'", Locale("id", "ID"))
        .format(Date())
    val id = "info_" + System.currentTimeMillis()

    val newAnnouncement = WargaAnnouncement(
        id = id,
        title = title.trim(),
        message = message.trim(),
        category = category.trim().ifBlank { "Info Lingkungan" },
        author = author.trim().ifBlank { "Pengurus RT/RW" },
        createdAt = timestamp,
        isImportant = true
    )

    val currentList = getCachedAnnouncements().toMutableList()
    // Inserting at index 0 keeps the newest announcement first in both the cache and the result.
    currentList.add(0, newAnnouncement)

    saveCachedAnnouncements(currentList)

    val payload = JSONObject().apply {
        put("id", newAnnouncement.id)
        put("title", newAnnouncement.title)
        put("message", newAnnouncement.message)
        put("category", newAnnouncement.category)
        put("author", newAnnouncement.author)
        put("created_at", newAnnouncement.createdAt)
        // The admin token is sent inside the JSON body, next to the announcement fields.
        put("admin_token", getAdminToken())
    }

    postAdminAction("save_announcement", payload).onFailure { return Result.failure(it) }
    // The returned list is built locally, so it holds the new entry once the server took it.
    return Result.success(currentList)
}
