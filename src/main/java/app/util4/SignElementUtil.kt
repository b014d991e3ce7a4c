package app.util4

import android.os.Build
import app.meet3.SignatureFileService
import app.model.PageElement
import app.model.SignatureElement
import app.model.SignatureRequest
import app.util3.FormTemplates
import b2.h_2
import com.am.svg.SVGTextareaElement
import java.util.ArrayList
import java.util.stream.Collectors

object SignElementUtil {
    @JvmStatic
    fun getSignableElements(signee: SignatureRequest): List<SignatureElement>? {
        val elements = signee.elements
        return if (!elements.isEmpty()) {
            // Streams need API 24; older devices use the Kotlin filter, and both give the same
            // result.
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
        elements.forEach { item ->
            if (item.canSign() && item.svgTagType != 90) {
                service.updateSignatureElement2(item, item.svgTag, true, null)
            } else {
                // text areas get their value resolved before the tag is stored
                if (item.svgTagType == 90) {
                    val element = PageElement().apply {
                        this.pageId = item.currentSignaturePage
                        this.elementId = item.id
                        // The tag is parsed and the first child is taken as a text area; if
                        // anything throws, the unmodified tag is stored instead.
                        try {
                            val result = h_2.f(item.svgTag)
                            val textElement = (result.b()[0] as SVGTextareaElement).V1().also {
                                it.E1(
                                    FormTemplates.resolveValue(
                                        it.id,
                                        it.b1(),
                                        item.id
                                    )
                                )
                            }
                            this.svgTag = textElement.K0()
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

    private fun isSignable(it: SignatureElement): Boolean {
        return it.isReadonly || it.canSign()
    }
}
