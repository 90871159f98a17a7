package com.amazon.mediatailorsdk

import org.w3c.dom.Element
import java.io.ByteArrayInputStream
import javax.xml.parsers.DocumentBuilderFactory

private fun parseXml(content: String): Element? = try {
    val factory = DocumentBuilderFactory.newInstance()
    factory.newDocumentBuilder().parse(ByteArrayInputStream(content.toByteArray())).documentElement
} catch (e: Exception) {
    null
}

/** Elements named [name]: the element itself when it has that name, else its descendants. */
private fun Element.elements(name: String): List<Element> {
    if (tagName == name) return listOf(this)
    val nodes = getElementsByTagName(name)
    return (0 until nodes.length).map { nodes.item(it) as Element }
}

private fun Element.childText(name: String): String? =
    elements(name).firstOrNull()?.textContent?.trim()?.takeIf { it.isNotEmpty() }

private fun Element.attr(name: String): String? = getAttribute(name).takeIf { it.isNotEmpty() }

/**
 * The first Verification of an "AdVerifications" extension, or null when there is none.
 */
internal fun adVerificationFromExtension(content: String): AdData.AdVerification? {
    val verification = parseXml(content)?.elements("Verification")?.firstOrNull() ?: return null
    val scripts = verification.elements("JavaScriptResource").map {
        AdData.JavaScriptResource(it.attr("apiFramework"), it.attr("browserOptional"), it.textContent.trim())
    }
    return AdData.AdVerification(
        verification.attr("vendor"),
        scripts.toTypedArray(),
        verification.childText("VerificationParameters")
    )
}

/**
 * The icons of an ad choices extension: its Icon elements, or, without any, its
 * IconClickFallbackImage elements. Null when the content isn't XML.
 */
internal fun adChoicesFromExtension(content: String): List<AdData.Icon>? {
    val root = parseXml(content) ?: return null
    val elements = root.elements("Icon").ifEmpty { root.elements("IconClickFallbackImage") }
    return elements.map {
        AdData.Icon(
            it.attr("program"),
            it.attr("width")?.toIntOrNull(),
            it.attr("height")?.toIntOrNull(),
            it.attr("xPosition"),
            it.attr("yPosition"),
            it.childText("StaticResource"),
            it.childText("IconClickThrough")
        )
    }
}
