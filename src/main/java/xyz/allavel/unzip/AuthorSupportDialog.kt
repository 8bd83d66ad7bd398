/*
 * Shows a modal support dialog with an appreciation QR code image that the user can save to a
 * location of their choice, plus a button that opens the project link from CommunityLinks. Saving
 * goes through a system create-document picker. The chosen URI is written by
 * AuthorSupport.saveCode on the IO dispatcher, and a toast reports success or failure. A local
 * saving flag is set around that write and drives the save button's enabled state and label.
 */
package xyz.allavel.unzip

import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Favorite
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The caller owns visibility: onDismiss is invoked by both the dialog's dismiss request and the
 * close icon, and the caller is expected to stop composing this dialog in response.
 */
@Composable
fun AuthorSupportDialog(onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Caps the dialog height at the screen height minus 72dp, but never below 180dp. For example,
    // an 800dp screen gives 728dp, while a 200dp screen would give 128dp and is raised to 180dp.
    // Content taller than the cap scrolls inside the column instead of overflowing.
    val availableHeight = (
        LocalConfiguration.current.screenHeightDp - 72
        ).coerceAtLeast(180)
        .dp
    // True only while a save is in progress, so the save button cannot launch a second picker or
    // write at the same time.
    var saving by remember { mutableStateOf(false) }
    // The picker result is a null URI when the user cancels, and in that case nothing is written
    // and no toast appears. The suggested PNG file name is passed in at launch time from the save
    // button.
    val pick = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("image/png")
    ) { uri ->
        if (uri != null) scope.launch {
            saving = true
            // runCatching turns any exception from the write into a failed Result. Because of
            // that, the line after it always runs, so saving is cleared and a toast is shown even
            // when the write throws.
            val saved = withContext(Dispatchers.IO) {
                runCatching { AuthorSupport.saveCode(ctx, uri) }
            }
            // Runs after withContext returns, so the state change happens back on the scope's
            // dispatcher rather than on the IO thread.
            saving = false
            // The long toast tells the user either that the code was saved and can be chosen from
            // their photos when scanning, or that the save failed and they should try another
            // location.
            Toast.makeText(
                ctx,
                if (saved.isSuccess) "赞赏码已保存，可在微信扫一扫中选择图片"
                else "保存失败，请换个位置重试",
                Toast.LENGTH_LONG
            ).show()
        }
    }
    // The accent colour is picked per theme, a lighter amber in dark mode and a darker one in
    // light mode, so the small caption and save-button text stay readable on the surface.
    val amber = if (isSystemInDarkTheme()) Color(0xFFE3BA7D) else Color(0xFF946D39)

    Dialog(onDismissRequest = onDismiss) {
        Surface(
            shape = RoundedCornerShape(24.dp),
            color = MaterialTheme.colorScheme.surface,
            tonalElevation = 0.dp,
        ) {
            // The Box lets the close button sit on top of the scrolling column at the top-end
            // corner, so it stays in place while the content scrolls under it.
            Box(Modifier.fillMaxWidth().heightIn(max = availableHeight)) {
                // The scroll modifier comes before the padding, so the padding is part of the
                // scrolled content and not a fixed inset around it.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 24.dp)
                        .padding(top = 32.dp, bottom = 20.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        "谢谢你的支持",
                        color = MaterialTheme.colorScheme.onSurface,
                        fontSize = 21.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    Spacer(Modifier.height(12.dp))
                    Text(
                        "如果这个工具帮你省了些时间，\n随心给予一点鼓励。",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 13.sp,
                        textAlign = TextAlign.Center,
                        lineHeight = 23.sp
                    )
                    Spacer(Modifier.height(18.dp))
                    // The width is the available width but no more than 264dp, and aspectRatio(1f)
                    // makes the height equal to it. On a wide dialog this gives a 264dp square,
                    // and the 6dp padding leaves a white frame around the code inside the rounded
                    // border.
                    Image(
                        painter = painterResource(R.drawable.author_support),
                        contentDescription = "作者的微信赞赏码",
                        modifier = Modifier
                            .widthIn(max = 264.dp)
                            .fillMaxWidth()
                            .aspectRatio(1f)
                            .background(Color.White, RoundedCornerShape(16.dp))
                            .border(1.dp, Color(0xFFEEE8DE), RoundedCornerShape(16.dp))
                            .padding(6.dp),
                        contentScale = ContentScale.Fit
                    )
                    Spacer(Modifier.height(12.dp))
                    Text("微信扫一扫 · 金额随心", color = amber, fontSize = 12.sp)
                    // Disabled while saving is true, and the label switches to a progress message
                    // until the write finishes.
                    TextButton(
                        onClick = { pick.launch("作者微信赞赏码.png") },
                        enabled = !saving
                    ) {
                        Text(
                            if (saving) "正在保存…" else "保存赞赏码",
                            color = amber,
                            fontSize = 13.sp
                        )
                    }
                    Spacer(Modifier.height(15.dp))
                    HorizontalDivider(
                        color = MaterialTheme.colorScheme
                            .outlineVariant
                            .copy(alpha = 0.45f)
                    )
                    Spacer(Modifier.height(14.dp))
                    Text(
                        "觉得好用的话，帮忙点个 Star 吧！\n作者跪谢！",
                        color = MaterialTheme.colorScheme.onSurface,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium,
                        textAlign = TextAlign.Center,
                        lineHeight = 21.sp
                    )
                    Spacer(Modifier.height(8.dp))
                    // Opens the URL constant from CommunityLinks using the current context. This
                    // button does not dismiss the dialog.
                    Button(
                        onClick = {
                            CommunityLinks.open(
                                ctx,
                                CommunityLinks.GITHUB_URL
                            )
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 48.dp),
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color(0xFF2F6BFF),
                            contentColor = Color.White
                        )
                    ) {
                        Icon(
                            Icons.Outlined.Favorite,
                            null,
                            modifier = Modifier.size(18.dp)
                        )
                        Spacer(Modifier.width(8.dp))
                        Text("支持并前往 GitHub 点 Star")
                    }
                }
                // A fixed 48dp touch target placed at the top-end of the Box. It calls the same
                // onDismiss as an outside tap or back press.
                IconButton(
                    onClick = onDismiss,
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .size(48.dp)
                ) {
                    Icon(
                        Icons.Outlined.Close,
                        "关闭",
                        tint = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
        }
    }
}
