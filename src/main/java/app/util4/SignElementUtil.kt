/*
 * Filters and stores the signature elements of a signing request. getSignableElements keeps the
 * read-only elements and those that can be signed. processElements saves each element's SVG tag
 * through a SignatureFileService. Text-area tags are rewritten first, so their value passes
 * through FormTemplates.resolveFieldValue.
 */
package app.util4

import android.os.Build
import app.annotation.element.TextAreaElement
import app.annotation.parser.SvgParser
import app.meet3.SignatureFileService
import app.model.PageElement
import app.model.SignatureElement
import app.model.SignatureRequest
import app.util3.FormTemplates
import java.util.ArrayList
import java.util.stream.Collectors

object SignElementUtil {
    @JvmStatic
    fun getSignableElements(signee: SignatureRequest): List<SignatureElement>? {
        val elements = signee.elements
        // An empty element list yields null rather than an empty list, while a non-empty list can
        // still filter down to empty. Both branches apply the same isSignable test; the stream
        // path runs only on API 24 and above.
        return if (!elements.isEmpty()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                elements.stream()
                    .filter{ it: SignatureElement ->
                        isSignable(it)
                    }.collect(Collectors.toList())
            } else {
                elements.filter { it: SignatureElement ->
                    isSignable(it)
                }
            }
        } else {
            null
        }
    }

    @JvmStatic
    fun processElements(elements: List<SignatureElement>) {
        val pageElemList: MutableList<PageElement> = ArrayList()
        val service = SignatureFileService()
        // Signable elements of any tag type other than 90 keep their tag unchanged. Type 90 takes
        // the text path whether or not it can be signed, and any other element is skipped.
        elements.forEach { item ->
            if (item.canSign() && item.svgTagType != 90) {
                service.updateSignatureElement2(item, item.svgTag, true, null)
            } else {
                // text areas get their value resolved before the tag is stored
                if (item.svgTagType == 90) {
                    val element = PageElement().apply {
                        this.pageId = item.currentSignaturePage
                        this.elementId = item.id
                        // The tag is parsed, and its first element is cast to TextAreaElement,
                        // cloned and given a resolved value. Any failure in these steps, such as
                        // an empty parse result or a different element type, keeps the original
                        // tag.
                        try {
                            val result = SvgParser.parse(item.svgTag)
                            val textElement = ((result.elements[0] as TextAreaElement).cloneElement() as TextAreaElement).also {
                                it.setValue(
                                    FormTemplates.resolveFieldValue(
                                        it.elementId,
                                        it.value,
                                        item.id
                                    )
                                )
                            }
                            this.svgTag = textElement.toSvgString()
                        } catch (e: Exception) {
                            this.svgTag = item.svgTag
                        }

                        this.type = item.svgTagType
                    }
                    pageElemList.add(element)

                    service.updateSignatureElement2(item, element.svgTag, true, null)
                }
            }
        }
    }

    /**
     * Also true for read-only elements, so getSignableElements returns them alongside the ones the
     * user can sign.
     */
    private fun isSignable(it: SignatureElement): Boolean {
        return it.isReadonly || it.canSign()
    }
}
