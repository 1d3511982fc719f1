/*
 * Draws one row of a folder picker as a full-width text button for items[index], so index must
 * fall within items. Tapping the row passes that folder's id to onChoose.
 */
package store.tastyplay.papernotes

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal class FolderPickerItemContent(
    private val items: List<Folder>,
    private val onChoose: (String) -> Unit,
    private val current: String,
) {
    @Composable
    public fun LazyItemScope.invoke(index: Int) {
        val folder = items[index]
        TextButton(
            onClick = { onChoose(folder.id) },
            modifier = Modifier.fillMaxWidth(),
        ) {
            // A row whose id equals current gets a check mark before its name, for example "✓
            // Work"; other rows show the bare name.
            Text((if (current == folder.id) "✓ " else "") + folder.name)
        }
    }
}
