/*
 * Replaces Compose's Skiko text helpers for cursor breaks and emoji detection with versions built
 * on java.text.BreakIterator grapheme boundaries and ICU emoji properties. No wrapper calls its
 * original operation, and polycompose$chars builds a fresh iterator for each call.
 */
package org.melmevik.compose.minecraft.mixin.fixes;

import com.ibm.icu.lang.UCharacter;
import com.ibm.icu.lang.UProperty;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import java.text.BreakIterator;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(targets = "androidx.compose.foundation.text.StringHelpers_skikoKt", remap = false)
public class Mixin_ComposeStringHelpers {
    /**
     * Shadow of the target's own whitespace test; Mixin links calls to the target method, so this
     * body does not run.
     */
    @Shadow
    private static boolean isWhitespace(int codePoint) {
        throw new AssertionError();
    }

    private static BreakIterator polycompose$chars(String text) {
        BreakIterator it = BreakIterator.getCharacterInstance();
        it.setText(text);
        return it;
    }

    @WrapMethod(method = "findPrecedingBreak")
    private static int polycompose$findPrecedingBreak(String text, int index, Operation<Integer> original) {
        // Returns the last boundary before index, or -1 (DONE) when index is the start of the
        // text.
        return polycompose$chars(text).preceding(index);
    }

    @WrapMethod(method = "findFollowingBreak")
    private static int polycompose$findFollowingBreak(String text, int index, Operation<Integer> original) {
        return polycompose$chars(text).following(index);
    }

    @WrapMethod(method = "canBeEmojiOrPictographic")
    private static boolean polycompose$canBeEmojiOrPictographic(String text, Operation<Boolean> original) {
        // True if any code point has the Emoji or Extended_Pictographic property, or is U+FE0F,
        // the emoji variation selector.
        return text.codePoints().anyMatch(cp -> UCharacter.hasBinaryProperty(cp, UProperty.EMOJI)
            || UCharacter.hasBinaryProperty(cp, UProperty.EXTENDED_PICTOGRAPHIC) || cp == 0xFE0F);
    }

    @WrapMethod(method = "findNextNonWhitespaceSymbolsSubsequenceStartOffset")
    private static int polycompose$findNextNonWhitespaceSymbolsSubsequenceStartOffset(int offset, String text, Operation<Integer> original) {
        BreakIterator it = polycompose$chars(text);
        int next = it.next();
        // Advances to the first boundary at or after offset.
        while (next < offset && next != -1) {
            next = it.next();
        }

        int current = next;
        next = it.next();
        // Returns the first boundary where a whitespace cluster is followed by a non-whitespace
        // one, e.g. "a b" with offset 0 returns 2; otherwise returns the last boundary reached.
        while (next != -1 && next < text.length()) {
            if (isWhitespace(text.codePointAt(current)) && !isWhitespace(text.codePointAt(next))) {
                return next;
            }

            current = next;
            next = it.next();
        }
        return current;
    }

    @WrapMethod(method = "midpointPositionWithUnicodeSymbols")
    private static int polycompose$midpointPositionWithUnicodeSymbols(String text, Operation<Integer> original) {
        int half = (int) text.codePoints().count() / 2;
        BreakIterator it = polycompose$chars(text);
        int pos = 0;
        // Takes half+1 boundary steps: "abcd" gives half 2 and returns 3, while an empty string
        // returns -1 (DONE).
        for (int i = 0; i <= half; i++) pos = it.next();
        return pos;
    }
}
