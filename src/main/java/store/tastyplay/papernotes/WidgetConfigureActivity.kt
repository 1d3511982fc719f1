package store.tastyplay.papernotes

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Picks the one note that a newly added home-screen widget shows.
 */
class WidgetConfigureActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Leaving without a choice cancels the widget.
        setResult(RESULT_CANCELED)
        val widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish()
            return
        }
        setContent {
            PaperTheme {
                // Notes in the trash are not offered; an unreadable data file offers none.
                val notes by produceState<List<Note>?>(null) {
                    value = withContext(Dispatchers.IO) { runCatching { NotesStore(this@WidgetConfigureActivity).load().notes }.getOrDefault(emptyList()) }.filter { it.deletedAt == 0L }
                }
                Surface(Modifier.fillMaxSize()) {
                    Column(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text("Заметка для виджета", style = MaterialTheme.typography.headlineSmall)
                        val items = notes
                        when {
                            items == null -> Text("Открываю данные…")
                            items.isEmpty() -> Text("Заметок пока нет. Создайте заметку в приложении.")
                            else -> LazyColumn { items(items.size) { index -> NoteItemContent(items, this@WidgetConfigureActivity, widgetId)(this, index) } }
                        }
                    }
                }
            }
        }
    }

    class NoteItemContent(private val items: List<Note>, private val activity: WidgetConfigureActivity, private val widgetId: Int) {
        @Composable
        operator fun invoke(scope: LazyItemScope, index: Int) {
            // Index must fall within items, or this throws.
            val note = items[index]

            // The click action is kept across recompositions and rebuilt only when the activity,
            // widget id or note changes.
            TextButton(
                onClick = remember(activity, widgetId, note) { NoteClickAction(activity, widgetId, note) },
                modifier = Modifier.fillMaxWidth()
            ) {
                NoteLabel(note)
            }
        }

    }
}

/**
 * Remembers the chosen note for the widget, draws it and hands the widget id back to the launcher.
 */
internal class NoteClickAction(
    private val activity: WidgetConfigureActivity,
    private val widgetId: Int,
    private val note: Note
) : () -> Unit {
    override fun invoke() {
        NoteWidget.choose(activity, widgetId, note.id)
        activity.setResult(Activity.RESULT_OK, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId))
        activity.finish()
    }
}

@Composable
internal fun NoteLabel(note: Note) {
    Column(Modifier.fillMaxWidth()) {
        Text(note.displayTitle(), style = MaterialTheme.typography.titleMedium)
        Text(note.plainContent().ifBlank { "Пустая запись" }, maxLines = 2, style = MaterialTheme.typography.bodySmall)
    }
}
