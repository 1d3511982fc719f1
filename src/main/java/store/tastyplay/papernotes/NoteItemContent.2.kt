package store.tastyplay.papernotes

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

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
