/*
 * Checks, serializes, parses and merges note workspaces made of folders, notes and checklist
 * items, all bounded by the shared limits declared here. encodeWorkspace validates first, then
 * writes a JSON object tagged with a fixed format string and schema 1, and refuses output over the
 * byte cap. decodeWorkspace reverses this with strict UTF-8 and ends with the same validation, so
 * any workspace it returns passes validateWorkspace. mergeWorkspace maps imported folders onto
 * current ones, adds imported notes, and re-encodes the result so that a merge breaking any limit
 * throws instead of returning.
 */
package store.tastyplay.papernotes

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import java.util.Locale
import java.util.UUID

const val MAX_NOTES = 500
const val MAX_FOLDERS = 60
const val MAX_ITEMS = 200
const val MAX_BYTES = 12 * 1024 * 1024

fun newId(): String = UUID.randomUUID().toString()

/**
 * Accepts only the canonical 36-character hyphenated form, in either case: "ABC…" parses and its
 * lowercase matches UUID.toString, while a short form such as "1-1-1-1-1" parses but renders
 * zero-padded and fails; parse errors give false.
 */
fun validId(value: String): Boolean = try {
    UUID.fromString(value).toString() == value.lowercase(Locale.ROOT)
} catch (_: Exception) {
    false
}

/**
 * Each rule uses require, so the first broken rule throws IllegalArgumentException with its
 * message and later rules are not checked.
 */
fun validateWorkspace(w: Workspace) {
    require(w.revision in 0..9_000_000_000_000_000) { "Некорректная версия данных" }
    require(w.notes.size <= MAX_NOTES && w.folders.size <= MAX_FOLDERS) {
        "Не больше 500 заметок и 60 папок"
    }
    // Duplicate ids are found by comparing the size of the id set with the list size.
    require(w.notes.map(Note::id).toSet().size == w.notes.size) {
        "Повторяющиеся номера записей"
    }
    require(w.folders.map(Folder::id).toSet().size == w.folders.size) {
        "Повторяющиеся номера записей"
    }
    val folderIds = w.folders.map(Folder::id).toSet()
    w.folders.forEach {
        require(validId(it.id) && it.name.isNotBlank() && it.name.length <= 40 && it.color in 0..3) {
            "Некорректная папка"
        }
    }
    w.notes.forEach { note ->
        require(validId(note.id) && note.title.length <= 120 && note.text.length <= 20_000 && note.color in 0..3) {
            "Некорректная заметка"
        }
        // An empty folderId means the note belongs to no folder; any other value must name a
        // folder in this workspace.
        require(note.folderId.isEmpty() || note.folderId in folderIds) { "Не найдена папка заметки" }
        require(note.items.size <= MAX_ITEMS && note.items.map(CheckItem::id).toSet().size == note.items.size) {
            "Некорректный список"
        }
        note.items.forEach { item ->
            require(validId(item.id) && item.text.length <= 500) { "Некорректная строка списка" }
        }
        // createdAt must be positive and updatedAt cannot precede it; deletedAt only has to be
        // non-negative.
        require(note.createdAt > 0 && note.updatedAt >= note.createdAt && note.deletedAt >= 0) {
            "Некорректная дата заметки"
        }
    }
}

fun encodeWorkspace(w: Workspace): ByteArray {
    validateWorkspace(w)
    val folders = JSONArray()
    w.folders.forEach { folder ->
        folders.put(JSONObject().put("id", folder.id).put("name", folder.name).put("color", folder.color))
    }
    val notes = JSONArray()
    w.notes.forEach { note ->
        val items = JSONArray()
        note.items.forEach { item ->
            items.put(JSONObject().put("id", item.id).put("text", item.text).put("checked", item.checked))
        }
        notes.put(
            JSONObject()
                .put("id", note.id)
                .put("title", note.title)
                .put("text", note.text)
                .put("checklist", note.checklist)
                .put("items", items)
                .put("folderId", note.folderId)
                .put("color", note.color)
                .put("pinned", note.pinned)
                .put("archived", note.archived)
                .put("deletedAt", note.deletedAt)
                .put("createdAt", note.createdAt)
                .put("updatedAt", note.updatedAt)
        )
    }
    val bytes = JSONObject()
        .put("format", "papernotes-local-v1")
        .put("schema", 1)
        .put("revision", w.revision)
        .put("folders", folders)
        .put("notes", notes)
        .toString(2)
        .toByteArray(Charsets.UTF_8)
    // The cap is checked on the final bytes because two-space indentation and multi-byte UTF-8
    // characters make the size larger than the character count.
    require(bytes.size <= MAX_BYTES) { "Данные больше 12 МБ. Сохраните копию и освободите место в корзине" }
    return bytes
}

@Throws(CharacterCodingException::class, JSONException::class)
fun decodeWorkspace(bytes: ByteArray): Workspace {
    require(bytes.isNotEmpty() && bytes.size <= MAX_BYTES) { "Размер JSON-копии — до 12 МБ" }
    // REPORT makes malformed or unmappable bytes throw CharacterCodingException instead of being
    // silently replaced.
    val text = Charsets.UTF_8.newDecoder()
        .onMalformedInput(CodingErrorAction.REPORT)
        .onUnmappableCharacter(CodingErrorAction.REPORT)
        .decode(ByteBuffer.wrap(bytes))
        .toString()
    val json = JSONObject(text)
    // getString and getInt throw JSONException when a key is missing or has the wrong type, and
    // that happens before the require is evaluated.
    require(json.getString("format") == "papernotes-local-v1" && json.getInt("schema") == 1) {
        "Нужна JSON-копия этого приложения, версия формата 1"
    }
    val folderItems = json.getJSONArray("folders")
    val noteItems = json.getJSONArray("notes")
    // Counts are checked before any element is parsed, so an oversized array is rejected without
    // building objects; items get the same check per note before their loop.
    require(folderItems.length() <= MAX_FOLDERS && noteItems.length() <= MAX_NOTES) {
        "Не больше 500 заметок и 60 папок"
    }
    val folders = (0 until folderItems.length()).map { index ->
        val item = folderItems.getJSONObject(index)
        Folder(item.getString("id"), item.getString("name"), item.getInt("color"))
    }
    val notes = (0 until noteItems.length()).map { index ->
        val item = noteItems.getJSONObject(index)
        val itemsArray = item.getJSONArray("items")
        require(itemsArray.length() <= MAX_ITEMS) { "Не больше 200 строк списка" }
        val checkItems = (0 until itemsArray.length()).map { listIndex ->
            val line = itemsArray.getJSONObject(listIndex)
            CheckItem(line.getString("id"), line.getString("text"), line.getBoolean("checked"))
        }
        Note(
            id = item.getString("id"),
            title = item.getString("title"),
            text = item.getString("text"),
            checklist = item.getBoolean("checklist"),
            items = checkItems,
            folderId = item.getString("folderId"),
            color = item.getInt("color"),
            pinned = item.getBoolean("pinned"),
            archived = item.getBoolean("archived"),
            deletedAt = item.getLong("deletedAt"),
            createdAt = item.getLong("createdAt"),
            updatedAt = item.getLong("updatedAt")
        )
    }
    val workspace = Workspace(json.getLong("revision"), folders, notes)
    // Ids, lengths, colors, dates, duplicates and folder references are checked only here, after
    // every object has been built.
    validateWorkspace(workspace)
    return workspace
}

// Compares two notes ignoring their ids and creation/update times.
private fun sameContent(left: Note, right: Note): Boolean =
    left.copy(id = "", createdAt = 1, updatedAt = 1) == right.copy(id = "", createdAt = 1, updatedAt = 1)

/**
 * Only the imported workspace is validated on entry; current is trusted as given.
 */
fun mergeWorkspace(current: Workspace, imported: Workspace): MergeResult {
    validateWorkspace(imported)
    val folders = current.folders.toMutableList()
    val folderMap = mutableMapOf<String, String>()
    imported.folders.forEach { sourceFolder ->
        val sameId = folders.firstOrNull { it.id == sourceFolder.id }
        // A same-id folder counts as a match only when its name is identical; otherwise the first
        // case-insensitive name match is used. Example: imported A "Work", current A "Home" and B
        // "work", so A maps to B.
        val sameName = (sameId?.takeIf { it.name == sourceFolder.name })
            ?: folders.firstOrNull { it.name.equals(sourceFolder.name, true) }
        if (sameName != null) {
            folderMap[sourceFolder.id] = sameName.id
        } else {
            // An id collision with a different name gets a fresh id so existing folders keep their
            // identity.
            val target = if (sameId == null) sourceFolder else sourceFolder.copy(id = newId())
            folders += target
            folderMap[sourceFolder.id] = target.id
        }
    }
    val notes = current.notes.toMutableList()
    var added = 0
    var duplicates = 0
    var unchanged = 0
    imported.notes.forEach { sourceNote ->
        val converted = sourceNote.copy(folderId = if (sourceNote.folderId.isEmpty()) "" else folderMap.getValue(sourceNote.folderId))
        val sameId = notes.firstOrNull { it.id == converted.id }
        when {
            sameId == null -> {
                notes += converted
                added++
            }
            // Content equal to the same-id note, or to any existing note, counts as unchanged; a
            // differing same-id note is appended under a new id and counted as both added and
            // duplicate.
            sameContent(sameId, converted) -> unchanged++
            notes.any { sameContent(it, converted) } -> unchanged++
            else -> {
                notes += converted.copy(id = newId())
                added++
                duplicates++
            }
        }
    }
    val result = Workspace(current.revision + 1, folders, notes)
    // The encoded bytes are discarded; the call only makes the merge throw when the result breaks
    // validation or the size cap.
    encodeWorkspace(result)
    return MergeResult(result, added, duplicates, unchanged, folders.size - current.folders.size)
}
