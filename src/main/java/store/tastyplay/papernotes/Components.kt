/*
 * Provides the note app's Compose building blocks: note cards with action menus, the folder list,
 * pickers and dialogs for folders and colours, and the backup screen. Each composable keeps only
 * transient UI state, such as whether a menu or dialog is open or what has been typed, and reports
 * every change through callbacks. An `enabled` or `ready` flag greys out actions while the caller
 * is busy. Across the file, `deletedAt == 0L` marks a note that is not in the trash, and folder
 * counts skip archived and trashed notes.
 */
package store.tastyplay.papernotes

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CreateNewFolder
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.FileUpload
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.NoteAdd
import androidx.compose.material.icons.outlined.Notes
import androidx.compose.material.icons.outlined.Save
import androidx.compose.material.icons.outlined.Star
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * Placeholder card with a notes icon, a title and a body text, shown when a list has nothing to
 * display.
 */
@Composable fun EmptyCard(title: String, body: String) {
 Card(Modifier.fillMaxWidth()) { Column(Modifier.padding(20.dp)) { Icon(Icons.Outlined.Notes,null,Modifier.size(38.dp)); Text(title, Modifier.padding(top=12.dp), style=MaterialTheme.typography.titleLarge); Text(body,Modifier.padding(top=8.dp)) } } }

/**
 * The card's background is `PaperColors[note.color]`, so `note.color` must be a valid index into
 * that list. The layout is a header row (label, title, pin star, menu), then a content preview and
 * a footer line.
 */
@Composable fun NoteCard(note: Note, folderName: String?, enabled:Boolean, onOpen:()->Unit,onPin:()->Unit,onArchive:()->Unit,onTrash:()->Unit,onRestore:()->Unit,onErase:()->Unit){
 // Whether the overflow menu is open; it is local to this card and is not keyed by the note.
 var menu by remember{mutableStateOf(false)}
 // Notes in the trash can't be opened
 Card(Modifier.fillMaxWidth().clickable(enabled&&note.deletedAt==0L,onClick=onOpen),colors=CardDefaults.cardColors(PaperColors[note.color])){
  Column(Modifier.padding(start=16.dp,top=12.dp,end=8.dp,bottom=14.dp)){
   Row(verticalAlignment=Alignment.Top){
    // The label joins the note kind and the folder name, falling back to the no-folder text when
    // `folderName` is null. Titles longer than two lines are cut with an ellipsis.
    Column(Modifier.weight(1f)){ Text((if(note.checklist)"СПИСОК" else "ЗАМЕТКА")+" · "+(folderName?:"Без папки"),style=MaterialTheme.typography.labelSmall); Text(note.displayTitle(),fontWeight=FontWeight.SemiBold,maxLines=2,overflow=TextOverflow.Ellipsis,style=MaterialTheme.typography.titleMedium) }
    if(note.pinned) Icon(Icons.Outlined.Star,"Закреплено",Modifier.size(20.dp).padding(top=2.dp))
    // The menu button's content description includes the note title, so a screen reader can tell
    // apart the buttons of different cards.
    Box{ IconButton(onClick={menu=true},enabled=enabled){Icon(Icons.Outlined.MoreVert,"Действия: ${note.displayTitle()}")}
     // A note with `deletedAt > 0L` gets restore and permanent-erase actions. Any other note gets
     // pin, archive and trash, with the labels flipped to match its current pinned and archived
     // flags. Every item closes the menu before running its callback.
     DropdownMenu(menu,{menu=false}){ if(note.deletedAt>0L){DropdownMenuItem(text={Text("Восстановить")},onClick={menu=false;onRestore()});DropdownMenuItem(text={Text("Удалить навсегда")},onClick={menu=false;onErase()})}else{DropdownMenuItem(text={Text(if(note.pinned)"Открепить" else "Закрепить")},onClick={menu=false;onPin()});DropdownMenuItem(text={Text(if(note.archived)"Вернуть из архива" else "В архив")},onClick={menu=false;onArchive()});DropdownMenuItem(text={Text("В корзину")},onClick={menu=false;onTrash()})} } } }
   // Previews at most four lines of the plain content and shows a placeholder when that content is
   // blank or only whitespace.
   Text(note.plainContent().ifBlank{"Пустая запись"},Modifier.padding(end=8.dp,bottom=10.dp),maxLines=4,overflow=TextOverflow.Ellipsis,style=MaterialTheme.typography.bodyMedium)
   // For checklists the footer counts ticked items before the date. For example, 2 checked out of
   // 5 items gives "Готово 2 из 5 · " plus the date label; ordinary notes show only the date.
   Text(if(note.checklist){"Готово ${note.items.count{it.checked}} из ${note.items.size} · ${dateLabel(note.updatedAt)}"}else dateLabel(note.updatedAt),style=MaterialTheme.typography.labelSmall) } } }

// At most 60 folders can be created
@Composable fun FoldersScreen(workspace:Workspace,enabled:Boolean,onOpen:(String?)->Unit,onNew:()->Unit,onEdit:(Folder)->Unit,onDelete:(Folder)->Unit){ Column(Modifier.fillMaxSize()){ Row(Modifier.fillMaxWidth().padding(horizontal=16.dp),Arrangement.SpaceBetween,Alignment.Top){ Text("Свои папки",Modifier.padding(vertical=12.dp),style=MaterialTheme.typography.titleLarge); TextButton(onNew,enabled=enabled&&workspace.folders.size<MAX_FOLDERS){Icon(Icons.Outlined.CreateNewFolder,null);Text("Папка")} }
 // The first two rows pass `null` to `onOpen` for all notes and `""` for folderless notes. This
 // matches the convention used by `FolderPicker`.
 LazyColumn(contentPadding=PaddingValues(16.dp),verticalArrangement=Arrangement.spacedBy(12.dp)){ item{OutlinedButton({onOpen(null)},Modifier.fillMaxWidth(),enabled){Icon(Icons.Outlined.NoteAdd,null);Text("Все заметки",Modifier.padding(start=8.dp))}}
 // Counts notes with an empty `folderId` that are neither archived nor trashed, so a folderless
 // note sitting in the archive is left out.
 item{OutlinedButton({onOpen("")},Modifier.fillMaxWidth(),enabled){Text("Без папки: ${workspace.notes.count{it.folderId==""&&!it.archived&&it.deletedAt==0L}}")}}
 // Shown only when there are no folders. The "all notes" and "no folder" rows above it still
 // appear.
 if(workspace.folders.isEmpty()) item{EmptyCard("Папок пока нет","Можно создать до 60 цветных папок и разложить заметки без потери краткой смысловой сетки.")}
 // Rows are keyed by folder id, so their state follows the folder when the list changes. Each row
 // counts its notes with the same filter as the no-folder row, scanning every note once per
 // folder. Edit and delete hand the whole `Folder` to the caller.
 items(workspace.folders,key={it.id}){f->Card(Modifier.fillMaxWidth().clickable(enabled){onOpen(f.id)},colors=CardDefaults.cardColors(PaperColors[f.color])){Row(Modifier.padding(14.dp),verticalAlignment=Alignment.CenterVertically){Column(Modifier.weight(1f)){Text(f.name,fontWeight=FontWeight.SemiBold);Text("Заметок: ${workspace.notes.count{it.folderId==f.id&&!it.archived&&it.deletedAt==0L}}")};IconButton(onClick={onEdit(f)},enabled=enabled){Icon(Icons.Outlined.Edit,"Переименовать папку ${f.name}")};IconButton(onClick={onDelete(f)},enabled=enabled){Icon(Icons.Outlined.Delete,"Удалить папку ${f.name}")}}}}
 // Footer stating that deleting a folder leaves its notes in place without a folder.
 item{Text("Удаление папки не удаляет заметки: они останутся без папки.",style=MaterialTheme.typography.bodySmall,color=MaterialTheme.colorScheme.onSurfaceVariant)} } } }

// A null choice means all folders, an empty id means notes without a folder
@Composable fun FolderPicker(folders:List<Folder>,showAllFolders:Boolean,selectedId:String?,onChoose:(String?)->Unit,onDismiss:()->Unit)=AlertDialog(onDismiss,{TextButton(onDismiss){Text("Закрыть")}},title={Text("Папка")},text={LazyColumn(Modifier.heightIn(max=350.dp)){if(showAllFolders)item{TextButton({onChoose(null)},Modifier.fillMaxWidth()){Text((if(selectedId==null)"✓ " else "")+"Все папки")}};item{TextButton({onChoose("")},Modifier.fillMaxWidth()){Text((if(selectedId=="") "✓ " else "")+"Без папки")}};items(folders,key={it.id}){f->TextButton({onChoose(f.id)},Modifier.fillMaxWidth()){Text((if(selectedId==f.id)"✓ " else "")+f.name)}}}})

/**
 * A colour is stored as its index into PaperColors. The chips are labelled from 1, so index 0
 * shows "1", and the selected chip gets a check mark.
 */
@Composable fun ColorPicker(selected:Int,onSelect:(Int)->Unit,enabled:Boolean=true)=Row(Modifier.fillMaxWidth(),Arrangement.spacedBy(6.dp),Alignment.Top){
 // One chip per entry in `PaperColors`. Each chip has weight 1f, so all chips share the row width
 // equally, and each chip's leading swatch is filled with that colour.
 PaperColors.forEachIndexed{i,c->FilterChip(selected==i,{onSelect(i)},{Text(if(selected==i)"✓ ${i+1}" else "${i+1}")},Modifier.weight(1f),enabled,leadingIcon={Box(Modifier.size(14.dp).background(c))})}}

/**
 * Name and colour state is keyed on `folder?.id`, so opening the dialog for another folder, or for
 * a new one, resets the fields. `nameTaken` compares the trimmed input with other folders' names,
 * ignoring case and skipping the folder being edited. For example, with an existing "Work", typing
 * " work " counts as taken, while re-saving "Work" on that same folder does not. Input is cut to
 * 40 characters. Save stays disabled while the name is blank or taken, and `onSave` receives the
 * name exactly as typed.
 */
@Composable fun FolderDialog(folder:Folder?,existing:List<Folder>,onDismiss:()->Unit,onSave:(String,Int)->Unit){ var name by remember(folder?.id){mutableStateOf(folder?.name.orEmpty())}; var color by remember(folder?.id){mutableIntStateOf(folder?.color?:0)}; val nameTaken=existing.any{it.id!=folder?.id&&it.name.equals(name.trim(),true)}; AlertDialog(onDismiss,{TextButton({onSave(name,color)},enabled=name.isNotBlank()&&!nameTaken){Text("Сохранить")}},dismissButton={TextButton(onDismiss){Text("Отмена")}},title={Text(if(folder==null)"Новая папка" else "Изменить папку")},text={Column{OutlinedTextField(name,{name=it.take(40)},label={Text("Название папки")},isError=nameTaken,singleLine=true);Text(if(nameTaken)"Такая папка уже есть" else "Цвет папки",Modifier.padding(vertical=12.dp),color=if(nameTaken)MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface);ColorPicker(color,{color=it})}}) }

/**
 * Export, import, the example filler and the licence button all wait for `ready`. `showLicense`
 * controls the licence dialog drawn after the list.
 */
@Composable fun BackupScreen(workspace:Workspace,ready:Boolean,onExport:()->Unit,onImport:()->Unit,onExamples:()->Unit) { var showLicense by remember{mutableStateOf(false)}
 // The context is read here in composition, so the licence dialog can open the asset file from it.
 val context=LocalContext.current
 LazyColumn(contentPadding=PaddingValues(18.dp),verticalArrangement=Arrangement.spacedBy(16.dp)){
 // These totals use the full lists, so archived and trashed notes are included in the note count.
 item{Text("Данные остаются у вас",fontWeight=FontWeight.Bold,style=MaterialTheme.typography.headlineSmall);Text("Заметок: ${workspace.notes.size} · папок: ${workspace.folders.size}",Modifier.padding(top=8.dp))}
 // Export and import only call back to the caller; choosing the file and writing or reading the
 // JSON happen elsewhere.
 item{Card{Column(Modifier.padding(18.dp)){Text("JSON-копия всего блокнота",style=MaterialTheme.typography.titleMedium);Text("Сохраняет папки, текст, списки, цвета, закрепление, архив и корзину. Вы сами выбираете папку Android.",Modifier.padding(vertical=10.dp));Button(onExport,Modifier.fillMaxWidth(),enabled=ready){Icon(Icons.Outlined.Save,null);Text("Сохранить копию",Modifier.padding(start=8.dp))};OutlinedButton(onImport,Modifier.fillMaxWidth().padding(top=8.dp),enabled=ready){Icon(Icons.Outlined.FileUpload,null);Text("Загрузить копию",Modifier.padding(start=8.dp))}}}}
 item{Column{Text("Короткий старт",fontWeight=FontWeight.SemiBold);Text("Создайте папки по 2–4 слова и закрепляйте только то, что нужно видеть первым.",style=MaterialTheme.typography.bodyMedium)}}
 item{Column{Text("Списки",fontWeight=FontWeight.SemiBold);Text("Выполненные пункты не исчезают автоматически: это убрало бы факт выполнения из записи.",style=MaterialTheme.typography.bodyMedium)}}
 item{Column{Text("Архив и корзина",fontWeight=FontWeight.SemiBold);Text("Архив убирает запись из основного списка, из корзины её можно восстановить или удалить навсегда.",style=MaterialTheme.typography.bodyMedium)}}
 item{Column{Text("Удаление и обновления",fontWeight=FontWeight.SemiBold);Text("Удаление стирает текст на этом устройстве и помещает запись в корзину. Сервисных серверов у приложения нет.",style=MaterialTheme.typography.bodyMedium)}}
 item{Column{Text("Доступность",fontWeight=FontWeight.SemiBold);Text("Используйте обычные кнопки Android/TalkBack. Скрытые поясняющие тексты есть у иконок; важные цвета дополнены формой и размером.",style=MaterialTheme.typography.bodyMedium)}}
 item{OutlinedButton(onExamples,Modifier.fillMaxWidth(),enabled=ready){Icon(Icons.Outlined.NoteAdd,null);Text("Заполнить примерами",Modifier.padding(start=8.dp))}}
 // Opening the licence only flips `showLicense`; the text itself is loaded inside the dialog.
 item{Text("Связь: contact@mail.example",style=MaterialTheme.typography.bodySmall); Text("AndroidX, Material Components, Kotlin и kotlinx.coroutines: Apache License 2.0.", Modifier.padding(top=8.dp), style=MaterialTheme.typography.bodySmall); TextButton({showLicense=true},enabled=ready){Text("Лицензия Apache")}}}
 // The licence text is read once from the app assets
 if(showLicense) AlertDialog({showLicense=false},{TextButton({showLicense=false}){Text("Понятно")}},title={Text("Лицензия Apache 2.0")},text={val s=remember{context.assets.open("Apache-2.0.txt").bufferedReader().use{it.readText()}};Text(s,Modifier.heightIn(max=400.dp).verticalScroll(rememberScrollState()),style=MaterialTheme.typography.bodySmall)})}
