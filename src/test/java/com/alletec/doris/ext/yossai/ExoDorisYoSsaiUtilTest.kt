/*
 * Tests the helpers that pick an ad's AdChoices icon from its industry icons, convert it into a
 * VAST-style icon with a click-through and one fallback image, and print ad breaks as text. The
 * icon builder lists an HTML resource before the static one, so the conversion must pass over the
 * HTML resource to find the image URL. When the icon has no fallback images of its own, they are
 * read from the advert's Extensions XML instead. The break printout shortens long lists by leaving
 * out the middle.
 */
package com.alletec.doris.ext.yossai

import com.velnodex.admanagement.AdBreak
import com.velnodex.admanagement.Advert
import com.velnodex.admanagement.IconClickFallbackImage
import com.velnodex.admanagement.IndustryIcon
import com.velnodex.admanagement.Resource
import com.velnodex.admanagement.Resource.ResourceType.HTML
import com.velnodex.admanagement.Resource.ResourceType.STATIC
import com.velnodex.admanagement.VASTProperty
import com.velnodex.admanagement.XmlNode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ExoDorisYoSsaiUtilTest {
    /**
     * Wraps name/value pairs as VASTProperty attributes, the form in which icons and images carry
     * their width, height and timing.
     */
    private fun props(vararg p: Pair<String, String>) = p.map { VASTProperty(it.first, it.second) }
    private fun image(w: Int, h: Int, alt: String?, res: Resource?) =
        IconClickFallbackImage(props("width" to "$w", "height" to "$h"), alt, res)
    /**
     * Every icon built here is 20x10, shows for 5 s after a 1 s offset, and has the same
     * click-through page.
     */
    private fun icon(program: String, images: List<IconClickFallbackImage> = emptyList()) = IndustryIcon(
        props("program" to program, "width" to "20", "height" to "10", "duration" to "00:00:05", "offset" to "00:00:01"),
        listOf(Resource(HTML, "<p/>"), Resource(STATIC, "http://localhost/$program.png")), "http://localhost/why", images)

    @Test
    fun convertsTheAdChoicesIconWithItsLargestFallbackImageAndPrintsBreaks() {
        // The 900x900 image is the largest, but it has no alt text and only an HTML resource, so
        // the expected pick is the 300x250 one.
        val why = icon("GoogleWhyThisAd", listOf(
            image(120, 60, "small", Resource(STATIC, "http://localhost/s.png", "image/png")),
            image(300, 250, "big", Resource(STATIC, "http://localhost/b.png", "image/png")),
            image(900, 900, null, Resource(HTML, "<p/>"))))
        // The icon whose program is GoogleWhyThisAd wins over an earlier icon with another
        // program; the ad's times are in milliseconds.
        val ad = Advert("ad1", 1, 10_000, 15_000, industryIcons = listOf(icon("Other"), why))
        assertSame(why, ExoDorisYoSsaiUtil.getAdChoicesIcon(ad))

        val vast = ExoDorisYoSsaiUtil.convertAdChoices(why, ad)!!
        assertEquals(listOf(20, 10, 5_000L, 1_000L, "http://localhost/GoogleWhyThisAd.png", "http://localhost/why"),
            listOf(vast.width, vast.height, vast.durationMs, vast.offsetMs, vast.resourceUrl, vast.clickThrough!!.clickThroughUrl))
        assertEquals(listOf("big", "image/png", "http://localhost/b.png"),
            vast.clickFallbackImage!!.let { listOf(it.altText, it.creativeType, it.resourceUrl) })

        // toString prints break and ad times in seconds (a 10 000 ms start prints as 10.0), then
        // the number of ads, then each ad in turn.
        assertEquals("Break{id=b1, dur=15.0, start=10.0, pos=midroll, active=true, ads=1, " +
            "Ad{id=ad1, dur=15.0, start=10.0, active=true, seq=1}}", ExoDorisYoSsaiUtil.toString(AdBreak("b1", 10_000, "midroll", listOf(ad))))
        // The Int overload names a stream type, and 2 is expected to print as HLS.
        assertEquals("HLS", ExoDorisYoSsaiUtil.toString(2))
    }

    @Test
    fun fallsBackToTheFirstIconAndToTheAdvertsExtensionImages() {
        // An advert without industry icons has no AdChoices icon.
        assertNull(ExoDorisYoSsaiUtil.getAdChoicesIcon(Advert("ad", 1, 0, 1)))
        val first = icon("A")
        // Builds an extension Image node of w by w pixels with an optional AltText child and a
        // static PNG resource.
        val img = { w: String, alt: String? -> XmlNode("Image", mapOf("width" to w, "height" to w),
            children = listOfNotNull(alt?.let { XmlNode("AltText", innerText = it) },
                XmlNode("StaticResource", mapOf("creativeType" to "image/png"), "http://localhost/$w.png"))) }
        // Only the extension of type iconClickFallbackImages counts; its third Image has no size
        // and no resource.
        val ext = XmlNode("Extensions", children = listOf(
            XmlNode("Extension", mapOf("type" to "other"), children = listOf(XmlNode("x"))),
            XmlNode("Extension", mapOf("type" to "iconClickFallbackImages"), children = listOf(
                XmlNode("IconClickFallbackImages", mapOf("program" to "GoogleWhyThisAd"),
                    children = listOf(img("50", "a"), img("200", null), XmlNode("Image")))))))
        val ad = Advert("ad", 1, 0, 1, industryIcons = listOf(first, icon("B")), extensions = ext)
        // When no icon is a GoogleWhyThisAd icon, the first industry icon is picked.
        assertSame(first, ExoDorisYoSsaiUtil.getAdChoicesIcon(ad))
        // The chosen icon has no fallback images of its own, so the images come from the
        // extensions: 200x200 beats 50x50, and its missing alt text stays null.
        val fallback = ExoDorisYoSsaiUtil.convertAdChoices(first, ad)!!.clickFallbackImage!!
        assertEquals(listOf(200, null, "http://localhost/200.png"), listOf(fallback.width, fallback.altText, fallback.resourceUrl))
        // A null icon converts to null.
        assertNull(ExoDorisYoSsaiUtil.convertAdChoices(null, ad))
    }

    @Test
    fun summarisesTheMiddleOfLongBreakLists() {
        // Five empty breaks one minute apart, numbered b0 to b4.
        val breaks = (0 until 5).map { AdBreak("b$it", it * 60_000L, "midroll", emptyList()) }
        val text = ExoDorisYoSsaiUtil.toString(breaks)
        // Only the first two and last two breaks are printed in full.
        assertEquals(listOf("b0", "b1", "b3", "b4"), Regex("id=(b\\d)").findAll(text).map { it.groupValues[1] }.toList())
        // The left-out break b2, at 120 000 ms, is summarised as (start, duration) in seconds; its
        // duration is 0.0 because it holds no ads.
        assertEquals(true, text.contains("ignore 1 breaks [(120.0, 0.0)]"))
        // With three breaks, all are printed and nothing is left out.
        assertEquals(listOf("b0", "b1", "b2"), Regex("id=(b\\d)").findAll(ExoDorisYoSsaiUtil.toString(breaks.take(3))).map { it.groupValues[1] }.toList())
    }
}
