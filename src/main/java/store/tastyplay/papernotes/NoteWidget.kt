package store.tastyplay.papernotes

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews

/**
 * Home-screen widget of one chosen note: its title and the start of its text; a tap opens the note.
 */
class NoteWidget : AppWidgetProvider() {
    override fun onUpdate(context: Context, manager: AppWidgetManager, appWidgetIds: IntArray) =
        draw(context, manager, appWidgetIds)

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        prefs(context).edit().apply { appWidgetIds.forEach { remove(it.toString()) } }.apply()
    }

    companion object {
        private fun prefs(context: Context) = context.getSharedPreferences("note-widgets", Context.MODE_PRIVATE)

        fun choose(context: Context, widgetId: Int, noteId: String) {
            prefs(context).edit().putString(widgetId.toString(), noteId).commit()
            draw(context, AppWidgetManager.getInstance(context), intArrayOf(widgetId))
        }

        /** Redraws every placed widget from the stored notes. */
        fun updateAll(context: Context) {
            val manager = AppWidgetManager.getInstance(context)
            draw(context, manager, manager.getAppWidgetIds(ComponentName(context, NoteWidget::class.java)))
        }

        private fun draw(context: Context, manager: AppWidgetManager, ids: IntArray) {
            if (ids.isEmpty()) return
            // An unreadable data file shows the notes as unavailable; the file itself is left alone.
            val notes = runCatching { NotesStore(context).load().notes }.getOrDefault(emptyList())
            ids.forEach { id ->
                val noteId = prefs(context).getString(id.toString(), null)
                val note = notes.firstOrNull { it.id == noteId && it.deletedAt == 0L }
                val views = RemoteViews(context.packageName, R.layout.note_widget)
                views.setTextViewText(R.id.widget_title, note?.displayTitle() ?: "Заметка недоступна")
                views.setTextViewText(R.id.widget_text, note?.plainContent()?.take(400)?.ifBlank { "Пустая запись" } ?: "Удалена или в корзине")
                // MainActivity says so itself when the note is gone.
                if (noteId != null) {
                    val open = Intent(context, MainActivity::class.java).putExtra("noteId", noteId).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    views.setOnClickPendingIntent(R.id.widget_root, PendingIntent.getActivity(context, id, open, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
                }
                manager.updateAppWidget(id, views)
            }
        }
    }
}
