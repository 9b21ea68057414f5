package org.melmevik.compose.node
