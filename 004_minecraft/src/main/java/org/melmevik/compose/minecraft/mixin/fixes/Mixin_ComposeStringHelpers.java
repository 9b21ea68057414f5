/*
 * Swaps Compose's text-boundary helpers for versions built on a `java.text.BreakIterator`
 * character instance, so break searches, word-gap searches and midpoints step by user-perceived
 * characters rather than single chars. No wrapper calls its original operation, and only
 * `isWhitespace` is taken from the target class.
 */
package org.melmevik.compose.minecraft.mixin.fixes;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import java.text.BreakIterator;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(targets = "androidx/compose/foundation/text/StringHelpers_skikoKt", remap = false)
public class Mixin_ComposeStringHelpers {
    @Shadow
    private static boolean isWhitespace(int c) {
        // This body is replaced by the target's own `isWhitespace` when the mixin applies, so it
        // never runs.
        throw new AssertionError();
    }

    /**
     * Each call builds a fresh iterator at the first boundary, so every caller walks from offset
     * 0.
     */
    private static BreakIterator polycompose$chars(String s) {
        BreakIterator it = BreakIterator.getCharacterInstance();
        it.setText(s);
        return it;
    }

    @WrapMethod(method = "findPrecedingBreak")
    private static int polycompose$findPrecedingBreak(String source, int index, Operation<Integer> original) {
        // Returns the last character boundary before index, or `BreakIterator.DONE` (-1) when
        // there is none.
        return polycompose$chars(source).preceding(index);
    }

    @WrapMethod(method = "findFollowingBreak")
    private static int polycompose$findFollowingBreak(String source, int index, Operation<Integer> original) {
        return polycompose$chars(source).following(index);
    }

    @WrapMethod(method = "canBeEmojiOrPictographic")
    private static boolean polycompose$canBeEmojiOrPictographic(String source, Operation<Boolean> original) {
        return source.codePoints().anyMatch((it) -> Character.isEmoji(it) || Character.isExtendedPictographic(it) || it == 0xFE0F);
    }

    @WrapMethod(method = "findNextNonWhitespaceSymbolsSubsequenceStartOffset")
    private static int polycompose$findNextNonWhitespaceSymbolsSubsequenceStartOffset(int beforeOffset, String source, Operation<Integer> original) {
        BreakIterator it = polycompose$chars(source);
        // This skips boundaries until one lies at or past `beforeOffset`. For "ab  cd" with
        // `beforeOffset` 1, it stops at boundary 1.
        int next = it.next();
        while (next < beforeOffset && next != -1) next = it.next();
        int current = next;
        next = it.next();
        while (next != -1 && next < source.length()) {
            // The result is the first boundary where whitespace gives way to non-whitespace. In
            // "ab  cd", the pairs at 1/2 and 2/3 fail and 3/4 (space, then 'c') matches, so the
            // result is 4.
            if (isWhitespace(source.codePointAt(current)) && !isWhitespace(source.codePointAt(next))) {
                return next;
            }
            current = next;
            next = it.next();
        }
        // If no such change is found before the end of the string, the last boundary visited is
        // returned.
        return current;
    }

    @WrapMethod(method = "midpointPositionWithUnicodeSymbols")
    private static int polycompose$midpointPositionWithUnicodeSymbols(String source, Operation<Integer> original) {
        // `middle` counts code points, but the loop advances `middle + 1` boundaries. For "abcd",
        // `middle` is 2, the boundaries are 1, 2 and 3, and the result is 3.
        int middle = (int) source.codePoints().count() / 2;
        BreakIterator it = polycompose$chars(source);
        int pos = 0;
        for (int i = 0; i <= middle; i++) {
            // When the text has too few boundaries, `next()` yields `BreakIterator.DONE`, so an
            // empty string returns -1.
            pos = it.next();
        }
        return pos;
    }
}
