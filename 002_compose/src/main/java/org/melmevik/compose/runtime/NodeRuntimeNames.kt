package org.melmevik.compose.runtime
