/*
 * Pairs a name id with a mutable tally, starting at zero.
 */
package org.melmevik.compose.profile

internal class NameCount(val nameId: Int) {
    var count = 0
}
