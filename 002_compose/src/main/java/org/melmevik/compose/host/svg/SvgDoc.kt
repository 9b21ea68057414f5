package org.melmevik.compose.host.svg

import java.io.StringReader
import javax.xml.parsers.DocumentBuilder
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element
import org.xml.sax.ErrorHandler
import org.xml.sax.InputSource
import org.xml.sax.SAXParseException

/**
 * Parsed SVG document: id index plus CSS cascade resolution (presentation attributes, `<style>` rules and inline
 * styles) for each element.
 */
class SvgDoc(val root: Element) {
    val ids = HashMap<String, Element>()
    /**
     * Per-element caches are never cleared and have no locking, so an SvgDoc is meant for use on
     * one thread at a time.
     */
    private val propCache = HashMap<Element, Map<String, String>>()
    private val styleCache = HashMap<Element, SvgStyle>()

    init {
        index(root)
    }

    private fun index(el: Element) {
        // putIfAbsent keeps the first element in document order when an id is repeated.
        el.getAttribute("id").takeIf { it.isNotEmpty() }?.let { ids.putIfAbsent(it, el) }
        for (c in children(el)) index(c)
    }

    /** True when [el] is in the SVG namespace (an element without a namespace is treated as SVG too). */
    fun isSvg(el: Element): Boolean = el.namespaceURI == null || el.namespaceURI == SVG_NS

    private class Decl(val name: String, val value: String, val important: Boolean)

    private class Compound(val tag: String?, val id: String?, val classes: List<String>)

    private class Rule(val parts: List<Compound>, val child: List<Boolean>, val specificity: Int, val order: Int, val decls: List<Decl>)

    /**
     * Full CSS cascade for [el]: shorthand attributes < matched class rules (by specificity) < inline `style`; a
     * property declared `!important` anywhere in the class rules or inline style overrides any non-important one
     * (important declarations keep their normal-origin ordering among themselves).
     */
    fun props(el: Element): Map<String, String> = propCache.getOrPut(el) {
        val map = HashMap<String, String>()
        val attrs = el.attributes
        for (i in 0 until attrs.length) {
            val a = attrs.item(i)
            // presentation attributes (no namespace); the `style` attribute is parsed separately below
            if (a.namespaceURI == null && a.nodeName != "style") {
                // cssValue drops values with a malformed var() reference
                cssValue(a.nodeValue)?.let { map[a.localName ?: a.nodeName] = it }
            }
        }
        val normal = ArrayList<Decl>()
        val important = ArrayList<Decl>()
        fun push(d: Decl) = (if (d.important) important else normal).add(d)
        for (rule in rules.takeIf { it.isNotEmpty() }.orEmpty()) {
            if (matches(el, rule)) for (d in rule.decls) push(d)
        }
        /**
         * Pushed after the class rules, so inline declarations win at equal importance.
         */
        el.getAttribute("style").takeIf { it.isNotEmpty() }?.let { for (d in declarations(it)) push(d) }
        /**
         * Normal declarations are applied first and important ones after them. Each list is
         * already in cascade order: matched rules by specificity, then the inline style.
         */
        for (d in normal) map[d.name] = d.value
        for (d in important) map[d.name] = d.value
        map
    }

    private fun declarations(text: String): List<Decl> {
        val out = ArrayList<Decl>()
        for (decl in text.split(';')) {
            val k = decl.indexOf(':')
            // Skips pieces with no colon or with nothing before it, including the empty piece
            // after a trailing `;`.
            if (k <= 0) continue
            val name = decl.substring(0, k).trim().lowercase()
            var raw = decl.substring(k + 1).trim()
            val important = raw.endsWith("!important", ignoreCase = true)
            // Ten is the length of "!important". `red !important` leaves "red ", and cssValue
            // trims it.
            if (important) raw = raw.dropLast(10)
            if (name.isNotEmpty()) cssValue(raw)?.let { out.add(Decl(name, it, important)) }
        }
        return out
    }

    /**
     * Built once at construction, after the init block has filled ids; props reads this list, so
     * props must not run from an initializer placed above it.
     */
    private val rules: List<Rule> = collectRules()

    private fun collectRules(): List<Rule> {
        val sheets = ArrayList<String>()
        fun walk(el: Element) {
            if (el.localName == "style" && isSvg(el)) {
                val type = el.getAttribute("type")
                if (type.isEmpty() || type == "text/css") sheets.add(el.textContent.orEmpty())
            }
            for (c in children(el)) walk(c)
        }
        walk(root)
        val out = ArrayList<Rule>()
        for (sheet in sheets) parseSheet(sheet, out)
        // props applies rules in list order, so a later entry wins. Ties in specificity keep
        // source order across all `<style>` elements, because order is the running size of the
        // shared output list.
        out.sortWith(compareBy<Rule> { it.specificity }.thenBy { it.order })
        return out
    }

    /** Minimal stylesheet scan: brace-matched blocks with selector preludes; at-rule blocks (`@media` etc.) are skipped whole, `/* */` comments ignored. */
    private fun parseSheet(raw: String, out: MutableList<Rule>) {
        // Comments are removed before brace matching, so braces inside comments are not counted.
        val text = COMMENT.replace(raw, "")
        var i = 0
        while (i < text.length) {
            val open = text.indexOf('{', i)
            if (open < 0) return
            // only the text after the last `;` (e.g. after an `@import ...;`) is this block's selector list
            var prelude = text.substring(i, open).trim()
            val semi = prelude.lastIndexOf(';')
            if (semi >= 0) prelude = prelude.substring(semi + 1).trim()
            // match braces (nested at-rules, `@media { a { } }`)
            var depth = 1
            var j = open + 1
            while (j < text.length && depth > 0) {
                when (text[j]) {
                    '{' -> depth++
                    '}' -> depth--
                }
                j++
            }
            i = j
            // Checked after i has moved past the whole brace-matched block, so an at-rule's nested
            // rules are skipped with it.
            if (prelude.startsWith("@")) continue
            // j - 1 leaves out the closing brace. maxOf keeps the range valid when `{` is the last
            // character of the sheet.
            val decls = declarations(text.substring(open + 1, maxOf(j - 1, open + 1)))
            if (decls.isEmpty()) continue
            for (selector in prelude.split(',')) {
                val parsed = parseSelector(selector) ?: continue
                out.add(Rule(parsed.first, parsed.second, specificity(parsed.first), out.size, decls))
            }
        }
    }

    /**
     * Ids weigh 10000, classes 100 and tags 1, e.g. `#a .b c` = 10000 + 100 + 1 = 10101. The
     * weights stay ordered up to 99 classes per selector.
     */
    private fun specificity(parts: List<Compound>): Int =
        parts.sumOf { (if (it.id != null) 10_000 else 0) + it.classes.size * 100 + (if (it.tag != null) 1 else 0) }

    /** Simple-selector chain, descendant (` `) and child (`>`) combinators only; null for unsupported syntax. */
    private fun parseSelector(raw: String): Pair<List<Compound>, List<Boolean>>? {
        val t = raw.trim()
        if (t.isEmpty()) return null
        val parts = ArrayList<Compound>()
        val child = ArrayList<Boolean>()
        var pendingChild = false
        var i = 0
        fun ident(): String {
            val s = i
            while (i < t.length && (t[i].isLetterOrDigit() || t[i] == '-' || t[i] == '_')) i++
            return t.substring(s, i)
        }
        while (i < t.length) {
            if (t[i].isWhitespace()) { i++; continue }
            if (t[i] == '>') {
                if (parts.isEmpty()) return null
                pendingChild = true
                i++
                continue
            }
            var tag: String? = null
            var id: String? = null
            val classes = ArrayList<String>()
            val start = i
            if (t[i] == '*') {
                i++ // universal selector: matches any element, specificity 0
            } else {
                if (t[i].isLetter() || t[i] == '_') tag = ident()
            }
            while (i < t.length && !t[i].isWhitespace() && t[i] != '>') when (t[i]) {
                '#' -> { i++; val n = ident(); if (n.isEmpty() || id != null) return null; id = n }
                '.' -> { i++; val n = ident(); if (n.isEmpty()) return null; classes.add(n) }
                else -> return null
            }
            if (i == start) return null
            // child[k] is true when parts[k] and parts[k + 1] are joined by `>`, so child always
            // has one fewer entry than parts.
            if (parts.isNotEmpty()) child.add(pendingChild)
            pendingChild = false
            parts.add(Compound(tag, id, classes))
        }
        // A trailing `>` with no compound after it makes the selector invalid.
        return if (parts.isNotEmpty() && !pendingChild) parts to child else null
    }

    /**
     * Matching starts at the last compound, the element the rule applies to, and works leftward
     * through the ancestors.
     */
    private fun matches(el: Element, rule: Rule): Boolean = matchFrom(el, rule, rule.parts.size - 1)

    /** True when compound [index] matches [el] and the parts before it match [el]'s ancestors. */
    private fun matchFrom(el: Element, rule: Rule, index: Int): Boolean {
        if (!matchesCompound(el, rule.parts[index])) return false
        if (index == 0) return true
        var parent = el.parentNode as? Element
        // A child combinator tests only the direct parent. A descendant combinator tries every
        // ancestor in turn, retrying the earlier parts from each one.
        if (rule.child[index - 1]) return parent != null && matchFrom(parent, rule, index - 1)
        while (parent != null) {
            if (matchFrom(parent, rule, index - 1)) return true
            parent = parent.parentNode as? Element
        }
        return false
    }

    private fun matchesCompound(el: Element, c: Compound): Boolean {
        if (c.tag != null && el.localName != c.tag) return false
        if (c.id != null && el.getAttribute("id") != c.id) return false
        if (c.classes.isNotEmpty()) {
            // Leading whitespace yields an empty first entry, which never equals a class name
            // because parsed names are non-empty.
            val have = el.getAttribute("class").split(WHITESPACE)
            if (c.classes.any { it !in have }) return false
        }
        return true
    }

    /** Resolved `href`/`xlink:href`, local fragment ref only ("" / external URLs return null). */
    fun href(el: Element): Element? {
        val ref = el.getAttributeNS(XLINK_NS, "href").ifEmpty { el.getAttribute("href") }.trim()
        return if (ref.startsWith("#")) ids[ref.substring(1)] else null
    }

    fun styleOf(el: Element): SvgStyle = styleCache.getOrPut(el) {
        // parent's style already includes its own ancestors AND itself, so only overlay this element's own props
        val parent = el.parentNode as? Element
        // Recurses up the ancestor chain, so each ancestor's style is resolved and cached once.
        derive(parent?.let { styleOf(it) } ?: SvgStyle(), el)
    }

    /** Overlays [el]'s own presentation properties (attrs + class rules + inline style) onto an already-resolved [parent] cascade. */
    fun derive(parent: SvgStyle, el: Element): SvgStyle {
        val p = props(el)
        // The parent's cached instance itself is returned here, so a style returned from styleOf
        // or derive may be shared with an ancestor and must not be modified in place.
        if (p.isEmpty()) return parent // no own properties at all — every field is identical to the already-resolved parent
        val s = parent.copy()
        p["color"]?.let { SvgColor.parse(it, parent.color)?.let { c -> s.color = c } }
        p["fill"]?.let { if (validPaint(it)) s.fill = it }
        p["stroke"]?.let { if (validPaint(it)) s.stroke = it }
        p["fill-opacity"]?.let { opacity(it)?.let { v -> s.fillOpacity = v } }
        p["stroke-opacity"]?.let { opacity(it)?.let { v -> s.strokeOpacity = v } }
        // any other value (e.g. "inherit") keeps the parent's rule
        when (p["fill-rule"]) { "evenodd" -> s.fillEvenOdd = true; "nonzero" -> s.fillEvenOdd = false }
        when (p["clip-rule"]) { "evenodd" -> s.clipEvenOdd = true; "nonzero" -> s.clipEvenOdd = false }
        // only a valid length replaces the inherited stroke width
        p["stroke-width"]?.let { if (length(it) != null) s.strokeWidth = it }
        when (p["stroke-linecap"]) { "butt" -> s.cap = 0; "round" -> s.cap = 1; "square" -> s.cap = 2 }
        when (p["stroke-linejoin"]) {
            // "miter-clip"/"arcs" are mapped to plain miter
            "miter", "miter-clip", "arcs" -> s.join = 0; "round" -> s.join = 1; "bevel" -> s.join = 2
        }
        // A miter limit below 1, or one that is not a number, keeps the inherited value.
        p["stroke-miterlimit"]?.toFloatOrNull()?.takeIf { it >= 1f }?.let { s.miterLimit = it }
        // "inherit" keeps the parent's dash array, same as the property not being set
        p["stroke-dasharray"]?.let { if (it != "inherit") s.dashArray = it }
        p["stroke-dashoffset"]?.let { if (length(it) != null) s.dashOffset = it }
        when (p["visibility"]) {
            "hidden", "collapse" -> s.visible = false
            "visible" -> s.visible = true
        }
        when (p["color-interpolation-filters"]) {
            "linearRGB" -> s.linearFilters = true
            "sRGB", "auto" -> s.linearFilters = false
        }
        p["font-size"]?.let { fontSize(it, parent.fontSize)?.let { v -> s.fontSize = v } }
        when (p["text-anchor"]) { "start" -> s.anchor = 0; "middle" -> s.anchor = 1; "end" -> s.anchor = 2 }
        p["font-family"]?.takeIf { it.isNotEmpty() && it != "inherit" }?.let { s.family = it }
        return s
    }

    /** CSS `font-size` resolution: absolute keywords, lengths, and `smaller`/`larger`/`%`/`em`/`ex` relative to the inherited [parent] size; unknown units or negative sizes give null. */
    private fun fontSize(v: String, parent: Float): Float? {
        // The relative keywords scale the inherited size, e.g. with a parent of 16: smaller gives
        // 13.33 and larger gives 19.2.
        val keyword: Float? = when (v) {
            "xx-small" -> 9f
            "x-small" -> 10f
            "small" -> 13f
            "medium" -> 16f
            "large" -> 18f
            "x-large" -> 24f
            "xx-large" -> 32f
            "smaller" -> parent / 1.2f
            "larger" -> parent * 1.2f
            else -> null
        }
        if (keyword != null) return keyword
        // Examples: "12pt" gives 15, "2mm" gives about 7.09, and "150%" with a parent of 16 gives
        // 24.
        val (n, unit) = length(v) ?: return null
        return when (unit) {
            "", "px" -> n
            "pt" -> n * 1.25f // at 90 dpi: 1pt = 1.25px
            "pc" -> n * 15f
            "mm" -> n * 90f / 25.4f
            "cm" -> n * 90f / 2.54f
            "in" -> n * 90f
            "%" -> n / 100f * parent
            "em" -> n * parent
            "ex" -> n * parent / 2f // approximation: xHeight ~ fontSize / 2 (no font metric lookup otherwise here)
            else -> null
        }?.takeIf { it >= 0f }
    }

    /** `none`/`url(#id)`/a real parseable color are valid SVG `fill`/`stroke` paint values; anything else is treated as an invalid declaration (never applied down the cascade). */
    private fun validPaint(v: String): Boolean = v == "none" || v.startsWith("url(") || SvgColor.parse(v, 0) != null

    companion object {
        const val SVG_NS = "http://www.w3.org/2000/svg"
        const val XLINK_NS = "http://www.w3.org/1999/xlink"

        private val COMMENT = Regex("/\\*.*?\\*/", RegexOption.DOT_MATCHES_ALL)
        private val WHITESPACE = Regex("\\s+")

        // `var(--custom-name, FALLBACK...)` — the fallback (group 1) may itself contain commas (e.g. a nested
        // var() reference), so capture everything up to the final `)`.
        private val VAR = Regex("^var\\(\\s*--[^,)]*(?:,\\s*(.*))?\\)$")

        // number (group 1) with an optional unit (group 2)
        private val LENGTH = Regex("^([-+]?(?:\\d+\\.?\\d*|\\.\\d+)(?:[eE][-+]?\\d+)?)\\s*(px|pt|pc|mm|cm|in|em|ex|%)?$")

        // `url(#id)` reference, id in group 1
        private val URL_REF = Regex("url\\(\\s*['\"]?#([^)'\"]+)['\"]?\\s*\\)")

        /**
         * Custom properties themselves aren't resolved: a `var(--name, fallback)` reference is replaced by its
         * fallback, and by `black` when the fallback is missing or can't be resolved. A malformed `var()` gives
         * null. Every other value passes through trimmed.
         */
        private fun cssValue(raw: String): String? {
            val v = raw.trim()
            if (!v.startsWith("var(")) return v
            val m = VAR.find(v) ?: return null // malformed var() — drop rather than guess
            val fallback = m.groupValues[1].trim()
            // `var(--a, var(--b, red))` resolves to red. `var(--a)`, an empty fallback, and a
            // fallback that is itself a malformed var() all give black.
            return fallback.takeIf { it.isNotEmpty() }?.let { cssValue(it) } ?: "black"
        }

        fun children(el: Element): List<Element> {
            val out = ArrayList<Element>()
            var n = el.firstChild
            while (n != null) {
                if (n is Element) out.add(n)
                n = n.nextSibling
            }
            return out
        }

        /** Opacity as a number or percentage, clamped to 0..1; null when unparseable. */
        fun opacity(v: String): Float? {
            // "50%" gives 0.5, "1.5" is clamped to 1, and "-3" is clamped to 0.
            val f = if (v.endsWith('%')) v.dropLast(1).toFloatOrNull()?.let { it / 100f } else v.toFloatOrNull()
            return f?.coerceIn(0f, 1f)
        }

        /** Number and unit ("" when none) of a CSS length; null when [v] isn't one. */
        fun length(v: String): Pair<Float, String>? {
            val m = LENGTH.find(v.trim()) ?: return null
            // The regex admits only valid numbers, so toFloat cannot throw. For example,
            // "-2.5e1em" gives (-25, "em").
            return m.groupValues[1].toFloat() to m.groupValues[2]
        }

        /** Id referenced by a `url(#id)` value, or null. */
        fun urlRef(v: String?): String? {
            if (v == null) return null
            return URL_REF.find(v)?.groupValues?.get(1)
        }

        fun parse(svg: String): SvgDoc? {
            // A byte order mark or whitespace before an XML declaration is a fatal parse error, so
            // both are stripped first.
            val text = svg.trimStart('\uFEFF', ' ', '\t', '\r', '\n')
            // Fatal errors propagate as SAXParseException; errors and warnings are ignored by the
            // handler below.
            val doc = builders.get().parse(InputSource(StringReader(text)))
            val root = doc.documentElement ?: return null
            // localName is set only because the factory is namespace-aware; the root is accepted
            // by local name alone.
            if (root.localName != "svg") return null
            return SvgDoc(root)
        }

        // Internal DOCTYPE entities are expanded; external entities and DTDs are never loaded. The factory is
        // configured once, and each thread gets its own builder from it.
        private val factory: DocumentBuilderFactory by lazy {
            DocumentBuilderFactory.newInstance().apply {
                isNamespaceAware = true
                isValidating = false
                isXIncludeAware = false
                isExpandEntityReferences = true
                // A parser implementation that does not support a feature throws; runCatching lets
                // configuration continue with the rest.
                runCatching { setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true) }
                runCatching { setFeature("http://xml.org/sax/features/external-general-entities", false) }
                runCatching { setFeature("http://xml.org/sax/features/external-parameter-entities", false) }
                runCatching { setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false) }
            }
        }

        /**
         * DocumentBuilder is not thread-safe, so each thread gets its own.
         */
        private val builders: ThreadLocal<DocumentBuilder> = ThreadLocal.withInitial {
            // DocumentBuilderFactory is not thread-safe either, so creating builders from the
            // shared factory is serialised.
            val builder = synchronized(factory) { factory.newDocumentBuilder() }
            // Any external entity or DTD resolves to empty input instead of being fetched.
            builder.setEntityResolver { _, _ -> InputSource(StringReader("")) }
            builder.setErrorHandler(object : ErrorHandler {
                override fun warning(e: SAXParseException) = Unit
                override fun error(e: SAXParseException) = Unit
                override fun fatalError(e: SAXParseException) = throw e
            })
            builder
        }
    }
}
