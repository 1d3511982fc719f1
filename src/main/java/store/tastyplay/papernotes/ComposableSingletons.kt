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
 * Each member is a composable lambda created once with the object, so every caller gets the same
 * instance rather than a new lambda on each composition.
 */
@Suppress("unused")
object ComposableSingletons {
    internal val `lambda$_1954223744`: @Composable () -> Unit = {
        Text("Восстановить")
    }

    internal val `lambda$739228585`: @Composable () -> Unit = {
        Text("Удалить навсегда")
    }

    internal val `lambda$690349855`: @Composable () -> Unit = {
        Text("В корзину")
    }

    /**
     * The icon passes null as its content description, so accessibility services skip it and read
     * only the text beside it.
     */
    internal val `lambda$_1033409483`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Outlined.Add, null)
        Text("Создать")
    }

    internal val `lambda$_1091848656`: @Composable RowScope.() -> Unit = {
        Text("Все заметки")
    }

    internal val `lambda$1730365671`: @Composable LazyItemScope.() -> Unit = {
        EmptyCard(
            "Порядок без спешки",
            "Создайте папки под свои задачи: идеи, работа, дом. Название и цвет можно поменять."
        )
    }

    internal val `lambda$969802658`: @Composable RowScope.() -> Unit = {
        Text("Открыть")
    }

    internal val `lambda$_450707943`: @Composable RowScope.() -> Unit = {
        Text("Изменить")
    }

    internal val `lambda$_2069034534`: @Composable RowScope.() -> Unit = {
        Text("Удалить папку")
    }

    internal val `lambda$1833612458`: @Composable LazyItemScope.() -> Unit = {
        Text(
            "Удаление папки сохраняет её заметки. До 60 папок.",
            style = MaterialTheme.typography.bodySmall
        )
    }

    internal val `lambda$_156913688`: @Composable RowScope.() -> Unit = {
        Text("Закрыть")
    }

    internal val `lambda$_1688386495`: @Composable () -> Unit = {
        Text("Выберите папку")
    }

    internal val `lambda$1165199572`: @Composable RowScope.() -> Unit = {
        Text("Сохранить")
    }

    internal val `lambda$_885209326`: @Composable RowScope.() -> Unit = {
        Text("Отмена")
    }

    internal val `lambda$_490241860`: @Composable () -> Unit = {
        Text("Название · до 40 знаков")
    }

    internal val `lambda$53592709`: @Composable RowScope.() -> Unit = {
        Text("Сохранить JSON-копию")
    }

    internal val `lambda$_4045561`: @Composable RowScope.() -> Unit = {
        Text("Добавить из JSON-копии")
    }

    internal val `lambda$2098471662`: @Composable LazyItemScope.() -> Unit = {
        Text(
            "При переносе текущие заметки не перезаписываются. Совпадения пропускаются, разные версии с одним номером остаются отдельными заметками. До добавления показываются числа записей."
        )
    }

    /**
     * This is a ColumnScope lambda because Card's content slot takes one. The 18.dp padding sits
     * on the inner Column to inset the text from the card edge.
     */
    internal val `lambda$_1624410975`: @Composable ColumnScope.() -> Unit = {
        Column(Modifier.padding(18.dp)) {
            Text("Заметка отдельно", style = MaterialTheme.typography.titleMedium)
            Text(
                "Откройте запись → меню «Действия». TXT и Markdown сохраняют текст, PDF — страницы для просмотра и печати. Внешние файлы не меняются при последующей правке заметки."
            )
        }
    }

    /**
     * This passes the shared lambda held above rather than an inline block, so the card content
     * reuses that single instance.
     */
    internal val `lambda$1690448047`: @Composable LazyItemScope.() -> Unit = {
        Card(content = `lambda$_1624410975`)
    }

    internal val `lambda$_2032434590`: @Composable ColumnScope.() -> Unit = {
        Column(Modifier.padding(18.dp)) {
            Text("Виджет выбранной заметки", style = MaterialTheme.typography.titleMedium)
            Text(
                "Главный экран Android → Виджеты → Заметки по папкам. Выберите одну запись. Виджет показывает начало текста и открывает полную заметку по нажатию. Для смены записи добавьте новый виджет. Другие люди могут увидеть текст на вашем экране."
            )
        }
    }

    internal val `lambda$1282424432`: @Composable LazyItemScope.() -> Unit = {
        Card(content = `lambda$_2032434590`)
    }

    internal val `lambda$1854509091`: @Composable ColumnScope.() -> Unit = {
        Column(Modifier.padding(18.dp)) {
            Text(
                "Как устроено сохранение",
                style = MaterialTheme.typography.titleMedium
            )
            Text(
                "Правки сохраняются автоматически с короткой задержкой. Статус показывает завершённую запись. «Готово» дожидается сохранения; при ошибке закрытие редактора остаётся доступным после успешного повтора. При переходе приложения в фон выполняется запись текущих правок."
            )
            // The top padding of 10.dp separates this paragraph from the one above inside the same
            // Column.
            Text(
                "При ошибке чтения исходный файл сохраняется и не заменяется пустым. При нехватке памяти статус сообщает, что изменения не сохранены. Сохраните внешнюю копию до удаления приложения или смены телефона.",
                modifier = Modifier.padding(top = 10.dp)
            )
        }
    }

    internal val `lambda$874400817`: @Composable LazyItemScope.() -> Unit = {
        Card(content = `lambda$1854509091`)
    }

    /**
     * The limits in this text, like the 60 folders and 40 characters in other strings here, are
     * display text only. Changing a limit anywhere else leaves these strings stale until they are
     * edited too.
     */
    internal val `lambda$466377202`: @Composable LazyItemScope.() -> Unit = {
        Text("До 500 заметок вместе с архивом и корзиной, 60 папок, 20 000 знаков текста или 200 строк списка по 500 знаков; файл данных до 12 МБ. Корзина очищается только по вашему действию. Нет облака, синхронизации, изображений, напоминаний, пароля или шифрования файла самим приложением. Используйте блокировку устройства для защиты доступа.")
    }

    internal val `lambda$_1454248027`: @Composable RowScope.() -> Unit = {
        Text("Добавить выдуманный пример")
    }

    internal val `lambda$_1198817935`: @Composable RowScope.() -> Unit = {
        Text("Открыть лицензию Apache 2.0")
    }

    /**
     * This has the same label as the lambda at the "Закрыть" entry above, but it is a separate
     * instance. Editing one does not change the other.
     */
    internal val `lambda$_1939745832`: @Composable RowScope.() -> Unit = {
        Text("Закрыть")
    }

    internal val `lambda$303588337`: @Composable () -> Unit = {
        Text("Apache License 2.0")
    }
}
