package org.melmevik.compose.layout
