/*
 * A Compose screen whose state the host drives and then reads back: a click counter, the field's
 * text, the list of submitted entries, the list's scroll state and the window bounds of three
 * named elements. Each of these is written by the composed UI as input arrives, so a host can aim
 * clicks at a recorded centre and check the counters afterwards. The bounds appear only after the
 * first layout pass, so at least one frame has to run before any entry can be read.
 */
package org.melmevik.compose.example

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.melmevik.compose.minecraft.screen.ComposeScreen

/** The example's own screen: a title, a button that counts clicks, a text field, and a list that scrolls. */
class ExampleScreen : ComposeScreen() {
    /**
     * Read by the button's label, so each increment recomposes that label and the new count shows
     * on the next frame.
     */
    var clicks by mutableIntStateOf(0)
    /**
     * The field shows only this value: each edit returns through onValueChange, so a dropped write
     * would leave the field unchanged.
     */
    var text by mutableStateOf("")
    /** What Enter submitted from the field, one entry a non-empty submit. */
    val submitted = mutableStateListOf<String>()
    /** Where the button, the field and the list sit, in window pixels (filled by the layout). */
    val bounds = HashMap<String, Rect>()
    /** The list's scroll state, read by the host after the wheel. */
    var listScroll: ScrollState? = null

    /**
     * This is assigned again on every composition, but rememberScrollState returns the same
     * instance each time, so a caller holding the reference sees the state the list scrolls.
     */
    @Composable
    override fun compose() {
        val white = TextStyle(color = Color.White, fontSize = 14.sp)
        val scroll = rememberScrollState()
        listScroll = scroll
        Column(Modifier.fillMaxSize().background(Color(0xFF1E2430)).padding(16.dp)) {
            BasicText("PolyCompose example host", style = white.copy(fontSize = 20.sp))
            // The place modifier comes after the top padding, so the recorded bounds leave out the
            // 12 dp gap, and their centre falls inside the clickable area.
            Box(
                Modifier.padding(top = 12.dp).place("button").background(Color(0xFF3A6EA5))
                    .clickable { clicks++ }.padding(horizontal = 12.dp, vertical = 6.dp),
            ) { BasicText("Clicked $clicks times", style = white) }
            // The onDone action appends only non-empty text but clears the field either way: Enter
            // on "Hi" adds one entry, and a second Enter on the empty field adds nothing.
            BasicTextField(
                value = text,
                onValueChange = { text = it },
                singleLine = true,
                textStyle = TextStyle(color = Color.Black, fontSize = 14.sp),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { if (text.isNotEmpty()) submitted += text; text = "" }),
                modifier = Modifier.padding(top = 12.dp).place("field").width(220.dp)
                    .background(Color(0xFFE8E8E8)).padding(6.dp),
            )
            BasicText("Submitted: ${submitted.joinToString()}", style = white, modifier = Modifier.padding(top = 8.dp))
            // A fixed 90 dp height cannot hold 12 padded rows, which gives verticalScroll a
            // positive range. Because place sits before verticalScroll, the bounds are the visible
            // viewport, not the scrolled content.
            Column(Modifier.padding(top = 12.dp).place("list").height(90.dp).width(220.dp)
                .background(Color(0xFF2E3A4E)).verticalScroll(scroll)) {
                repeat(12) { BasicText("List row $it", style = white, modifier = Modifier.padding(4.dp)) }
            }
        }
    }

    /**
     * Each positioning pass overwrites the entry. The map is a plain HashMap, not snapshot state,
     * so writing to it never triggers a recomposition.
     */
    private fun Modifier.place(name: String) = onGloballyPositioned { bounds[name] = it.boundsInWindow() }
}
