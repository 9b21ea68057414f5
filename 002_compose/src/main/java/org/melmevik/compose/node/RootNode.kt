/*
 * Tree root that reports its own changes, so attach never counts it untracked.
 */
package org.melmevik.compose.node

public class RootNode : PolyNode() {
    override val tracksChanges: Boolean get() = true
}
