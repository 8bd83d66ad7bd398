package xyz.allavel.unzip

import android.os.Environment
import android.widget.Toast
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.io.File

@Composable
fun SettingsDialog(onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    val customPasswords = remember { mutableStateOf(Prefs.customPasswords(ctx)) }
    var input by remember { mutableStateOf("") }
    var builtins by remember { mutableStateOf(Prefs.includeBuiltin(ctx)) }
    var nested by remember { mutableStateOf(Prefs.nested(ctx)) }
    var outDir by remember { mutableStateOf(Prefs.outDirPath(ctx)) }
    var picking by remember { mutableStateOf(false) }
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxWidth(0.94f), shape = RoundedCornerShape(20.dp)) {
            Column(Modifier.verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("设置", fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
                Text("自定义密码（先于内置密码尝试）", fontWeight = FontWeight.Medium)
                customPasswords.value.forEach { password ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        SettingsPasswordLabel(password)
                        Spacer(Modifier.weight(1f))
                        SettingsDeleteButton(ctx, password, customPasswords)
                    }
                }
                OutlinedTextField(input, { input = it }, Modifier.fillMaxWidth(), label = { Text("添加密码，每行一个") })
                Button(onClick = {
                    val added = Prefs.addCustomPasswords(ctx, input)
                    customPasswords.value = Prefs.customPasswords(ctx)
                    input = ""
                    Toast.makeText(ctx, "已添加 $added 个密码", Toast.LENGTH_SHORT).show()
                }, enabled = input.isNotBlank()) { Text("添加密码") }
                SwitchRow("使用内置密码", builtins) { builtins = it; Prefs.setIncludeBuiltin(ctx, it) }
                SwitchRow("自动解压内层压缩包", nested) { nested = it; Prefs.setNested(ctx, it) }
                Text("保存位置", fontWeight = FontWeight.Medium)
                Text(outDir, fontSize = 12.sp)
                Row {
                    TextButton(onClick = { picking = !picking }) { Text("更改保存位置") }
                    TextButton(onClick = { Prefs.resetOutDir(ctx); outDir = Prefs.outDirPath(ctx); picking = false }) { Text("恢复默认") }
                }
                if (picking) OutputFolderPicker(File(outDir)) { outDir = it.absolutePath; picking = false }
                TextButton(onClick = onDismiss) { Text("完成") }
            }
        }
    }
}

@Composable
private fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        Modifier.fillMaxWidth().toggleable(checked, role = Role.Switch, onValueChange = onChange),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, Modifier.weight(1f))
        Switch(checked, onCheckedChange = null)
    }
}

@Composable
fun OutputFolderCreateLabel() {
    Text("创建")
}

/** Storage roots and their subfolders; a folder is checked for writing before it is kept. */
@Composable
private fun OutputFolderPicker(start: File, onSelected: (File) -> Unit) {
    val ctx = LocalContext.current
    val roots = remember { runCatching { OutputFolders.roots(ctx) }.getOrDefault(emptyList()) }
    val current = remember {
        mutableStateOf(start.takeIf { it.isDirectory } ?: roots.firstOrNull() ?: Environment.getExternalStorageDirectory())
    }
    val error = remember { mutableStateOf<String?>(null) }
    val revision = remember { mutableStateOf(0) }
    val newFolder = remember { mutableStateOf(false) }
    val folderName = remember { mutableStateOf("") }
    val children = remember(current.value, revision.value) { runCatching { OutputFolders.children(current.value) } }
    val folders = children.getOrDefault(emptyList())
    Column {
        Row(Modifier.horizontalScroll(rememberScrollState())) {
            roots.forEachIndexed { index, root ->
                TextButton(onClick = OutputFolderNavigateAction(root, current, error)) { OutputFolderTextItem(index)(this) }
            }
            val parent = current.value.parentFile
            if (parent != null && current.value !in roots) {
                TextButton(onClick = OutputFolderNavigateAction(parent, current, error)) { Text("上一级", fontSize = 12.sp) }
            }
        }
        Text(current.value.absolutePath, fontSize = 12.sp)
        LazyColumn(Modifier.heightIn(max = 280.dp)) {
            if (folders.isEmpty()) item { OutputFolderChildHint(children)(this) }
            items(
                folders.size,
                key = OutputFolderItemKeyAt({ (it as File).absolutePath }, folders),
                contentType = OutputFolderItemContentTypeAt(OutputFolderNullContentType, folders),
            ) { OutputFolderItemContent(folders, current, error)(this, it) }
        }
        if (newFolder.value) {
            OutlinedTextField(folderName.value, { folderName.value = it }, Modifier.fillMaxWidth(), label = { Text("新文件夹名称") })
            OutputFolderCreateButton(current, folderName, revision, newFolder, error)
        } else {
            TextButton(onClick = { folderName.value = ""; newFolder.value = true }) { Text("新建文件夹") }
        }
        error.value?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 12.sp) }
        Button(onClick = {
            runCatching { OutputFolders.select(ctx, current.value) }
                .onSuccess { onSelected(File(Prefs.outDirPath(ctx))) }
                .onFailure { error.value = it.message ?: "此目录无法写入" }
        }) { Text("选择此目录") }
    }
}
