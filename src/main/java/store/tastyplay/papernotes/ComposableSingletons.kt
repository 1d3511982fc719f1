/*
 * Holds fixed pieces of Compose UI as lambdas stored once in an object, so a screen can pass the
 * same instance into a slot on every recomposition instead of building a new lambda each time.
 * Each value's receiver type matches the slot it fills: RowScope for button content, LazyItemScope
 * for list items, ColumnScope for card bodies, and no receiver for plain labels and titles. Three
 * list cards are built in two steps: a ColumnScope body value, then a LazyItemScope value that
 * wraps that body in a Card. None of the values holds state; each only emits text, an icon or a
 * card.
 */
package store.tastyplay.papernotes

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Silences unused-declaration warnings for the members of this object.
 */
@Suppress("unused")
object ComposableSingletons {
    internal val restoreLabel: @Composable () -> Unit = {
        Text("Восстановить")
    }

    internal val eraseForeverLabel: @Composable () -> Unit = {
        Text("Удалить навсегда")
    }

    internal val trashLabel: @Composable () -> Unit = {
        Text("В корзину")
    }

    /**
     * The icon is emitted first, so it sits to the left of the text in the row. The null content
     * description keeps the icon out of accessibility readout, and the text beside it names the
     * action.
     */
    internal val createButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Outlined.Add, null)
        Text("Создать")
    }

    internal val allNotesButtonContent: @Composable RowScope.() -> Unit = {
        Text("Все заметки")
    }

    /**
     * Passes a title string and a body string to EmptyCard. Any padding or styling comes from
     * EmptyCard, not from this lambda.
     */
    internal val foldersIntroCard: @Composable LazyItemScope.() -> Unit = {
        EmptyCard(
            "Порядок без спешки",
            "Создайте папки под свои задачи: идеи, работа, дом. Название и цвет можно поменять."
        )
    }

    internal val openButtonContent: @Composable RowScope.() -> Unit = {
        Text("Открыть")
    }

    internal val editButtonContent: @Composable RowScope.() -> Unit = {
        Text("Изменить")
    }

    internal val deleteFolderButtonContent: @Composable RowScope.() -> Unit = {
        Text("Удалить папку")
    }

    /**
     * The folder count in this hint is display text only; nothing in this object checks it.
     */
    internal val deleteFolderHint: @Composable LazyItemScope.() -> Unit = {
        Text(
            "Удаление папки сохраняет её заметки. До 60 папок.",
            style = MaterialTheme.typography.bodySmall
        )
    }

    internal val closeButtonContent: @Composable RowScope.() -> Unit = {
        Text("Закрыть")
    }

    internal val chooseFolderTitle: @Composable () -> Unit = {
        Text("Выберите папку")
    }

    internal val saveButtonContent: @Composable RowScope.() -> Unit = {
        Text("Сохранить")
    }

    internal val cancelButtonContent: @Composable RowScope.() -> Unit = {
        Text("Отмена")
    }

    /**
     * The character limit appears only in the label text; this value does not cut or check what is
     * typed.
     */
    internal val folderNameLabel: @Composable () -> Unit = {
        Text("Название · до 40 знаков")
    }

    internal val saveJsonButtonContent: @Composable RowScope.() -> Unit = {
        Text("Сохранить JSON-копию")
    }

    internal val importJsonButtonContent: @Composable RowScope.() -> Unit = {
        Text("Добавить из JSON-копии")
    }

    internal val importHint: @Composable LazyItemScope.() -> Unit = {
        Text(
            "При переносе текущие заметки не перезаписываются. Совпадения пропускаются, разные версии с одним номером остаются отдельными заметками. До добавления показываются числа записей."
        )
    }

    /**
     * Card already lays out its content as a column. The inner Column exists to apply 18 dp of
     * padding to both texts together.
     */
    internal val noteExportCardContent: @Composable ColumnScope.() -> Unit = {
        Column(Modifier.padding(18.dp)) {
            Text("Заметка отдельно", style = MaterialTheme.typography.titleMedium)
            Text(
                "Откройте запись → меню «Действия». TXT и Markdown сохраняют текст, PDF — страницы для просмотра и печати. Внешние файлы не меняются при последующей правке заметки."
            )
        }
    }

    /**
     * Passes the stored body lambda directly as Card's content, so the body value is shared rather
     * than rebuilt on each recomposition. The widget and saving cards below follow the same
     * pattern.
     */
    internal val noteExportCard: @Composable LazyItemScope.() -> Unit = {
        Card(content = noteExportCardContent)
    }

    internal val widgetCardContent: @Composable ColumnScope.() -> Unit = {
        Column(Modifier.padding(18.dp)) {
            Text("Виджет выбранной заметки", style = MaterialTheme.typography.titleMedium)
            Text(
                "Главный экран Android → Виджеты → Заметки по папкам. Выберите одну запись. Виджет показывает начало текста и открывает полную заметку по нажатию. Для смены записи добавьте новый виджет. Другие люди могут увидеть текст на вашем экране."
            )
        }
    }

    internal val widgetCard: @Composable LazyItemScope.() -> Unit = {
        Card(content = widgetCardContent)
    }

    internal val savingCardContent: @Composable ColumnScope.() -> Unit = {
        Column(Modifier.padding(18.dp)) {
            Text(
                "Как устроено сохранение",
                style = MaterialTheme.typography.titleMedium
            )
            Text(
                "Правки сохраняются автоматически с короткой задержкой. Статус показывает завершённую запись. «Готово» дожидается сохранения; при ошибке закрытие редактора остаётся доступным после успешного повтора. При переходе приложения в фон выполняется запись текущих правок."
            )
            // The 10 dp top padding separates this second paragraph from the first, which has no
            // padding of its own.
            Text(
                "При ошибке чтения исходный файл сохраняется и не заменяется пустым. При нехватке памяти статус сообщает, что изменения не сохранены. Сохраните внешнюю копию до удаления приложения или смены телефона.",
                modifier = Modifier.padding(top = 10.dp)
            )
        }
    }

    internal val savingCard: @Composable LazyItemScope.() -> Unit = {
        Card(content = savingCardContent)
    }

    /**
     * The counts and sizes in this text are description only; no limit is enforced here.
     */
    internal val limitsText: @Composable LazyItemScope.() -> Unit = {
        Text("До 500 заметок вместе с архивом и корзиной, 60 папок, 20 000 знаков текста или 200 строк списка по 500 знаков; файл данных до 12 МБ. Корзина очищается только по вашему действию. Нет облака, синхронизации, изображений, напоминаний, пароля или шифрования файла самим приложением. Используйте блокировку устройства для защиты доступа.")
    }

    internal val addExampleButtonContent: @Composable RowScope.() -> Unit = {
        Text("Добавить выдуманный пример")
    }

    /**
     * Takes a RowScope receiver like the other button contents, so it can be passed straight into
     * a button's content slot.
     */
    internal val openLicenceButtonContent: @Composable RowScope.() -> Unit = {
        Text("Открыть лицензию Apache 2.0")
    }

    /**
     * This has the same label as closeButtonContent above, but it is a separate
     * instance. Editing one does not change the other.
     */
    internal val licenceCloseButtonContent: @Composable RowScope.() -> Unit = {
        Text("Закрыть")
    }

    /**
     * Has no receiver, so it fits title slots that take a plain composable, in the same way as
     * chooseFolderTitle.
     */
    internal val licenceTitle: @Composable () -> Unit = {
        Text("Apache License 2.0")
    }
}
