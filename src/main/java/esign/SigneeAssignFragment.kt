/*
 * Lets the user assign signees to the form fields and signature elements of a document shown in a
 * page viewer. onViewCreated unwraps the file from the arguments into signatureFile, which must be
 * set before canShowPageMenu, onClick or reassignSignee read it. If no signee has elements yet and
 * a page has unfilled fields, it offers to turn those fields into elements. Choosing a signee goes
 * through a signee-list screen launched for a result, and onSignatureResult branches on the
 * returned "type": conversion (startSigning, then createSignatureElements, then
 * saveSigneeElements) or reassignment (reassignSignee). The AnnotationState singleton holds the
 * shared shapes, current shape and mode, which prepareSignees resets before each step.
 */
package esign

import android.content.Intent
import android.graphics.Color
import android.graphics.RectF
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.View

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.gson.Gson
import com.belrazo.binder.ui.common.MXStackActivity
import com.belrazo.binder.ui.pageview.PageViewFragment
import com.belrazo.binder.ui.vo.BinderFileVO
import com.belrazo.binder.ui.vo.BinderSigneeVO
import com.belrazo.util.Log

import app.annotation.AnnotationState
import app.chat.item.PdfFormData
import app.kit.ApplicationDelegate
import app.model.SignDocument
import app.model.Element
import app.model.PageElement
import app.model.SignatureElement
import app.model.SignatureRequest
import app.model.SigneeElements
import app.res.IdRes
import app.res.IntRes
import app.res.LayoutRes
import app.res.StringRes
import app.util2.StringUtil
import app.util4.ActorNameUtils
import app.util4.FormFieldSvgUtil
import app.util4.SignElementUtil
import app.util4.SnackbarUtils

import org.parceler.Parcels
import app.meet3.ResultListener
import app.meet3.SignatureFileService

import java.util.ArrayList
import java.util.UUID

/**
 * Open so that subclasses can override canShowPageMenu, onBackClicked, onSigneesChanged and
 * onSignatureLoaded.
 */
open class SigneeAssignFragment : PageViewFragment() {
    /**
     * Assigned in onViewCreated. Reading it before then throws
     * UninitializedPropertyAccessException.
     */
    protected lateinit var signatureFile: SignDocument
    /**
     * Registered while the fragment is being constructed, as the Activity Result API requires it
     * to be done before the fragment starts. Both the convert flow and the reassign flow launch
     * through it, and every result lands in onSignatureResult.
     */
    private val createSignatureLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult(), ::onSignatureResult)

    /**
     * Runs as two server calls in a chain. It first creates the page elements in one batch, and
     * only when that succeeds does it link their new ids to the signee through saveSigneeElements.
     * If the first call fails, the user sees only a failure snackbar.
     */
    private fun createSignatureElements(file: SignDocument, elements: List<PageElement>, signee: SignatureRequest) {
        SignatureFileService().batchUpdatePageElements(file, elements, null, null,
            object : ResultListener<List<PageElement>> {
                override fun onSuccess(createdElements: List<PageElement>?) {
                    val signeeElementsList = ArrayList<SigneeElements>()
                    saveSigneeElements(file, signeeElementsList.also {
                        it.add(
                            SigneeElements().also { signeeElements ->
                                signeeElements.orderNumber = signee.orderNumber
                                signeeElements.userId = signee.actor.userId
                                signeeElements.signeeId = signee.id
                                // Stores the server-assigned ids of the created elements. If the
                                // callback returns null, the list of elements is null as well.
                                signeeElements.elements = createdElements?.map { element -> element.elementId }
                            })
                    }, signee)
                }

                override fun onError2(errorCode: Int, message: String?) {
                    SnackbarUtils.showWithOffset(
                        bottomLayout,
                        StringRes.update_failed,
                        -1,
                        bottomLayout.height
                    )
                }
            })
    }

    /**
     * Builds an intent for a container activity that hosts SigneeListFragment with a bundle of
     * arguments. onSignatureResult reads the same key names ("BinderSigneeVO", "element_id",
     * "type") back from the returned intent.
     */
    private fun createSignatureIntent(
        fileVO: BinderFileVO?,
        selectElementId: String?,
        binderSignee: SignatureRequest?,
        type: String?
    ): Intent {
        val intent = Intent(
            requireActivity(),
            MXStackActivity::class.java
        )
        intent.putExtra(
            "primary_fragment_clazz",
            SigneeListFragment::class.java.name
        )
        val bundle = Bundle()
        bundle.putParcelable("BinderFileVO", Parcels.wrap(fileVO))
        // showConvertDialog passes an empty string, so in the convert flow the bundle has no
        // "element_id" key at all.
        if (!StringUtil.isEmpty(selectElementId)) {
            bundle.putString("element_id", selectElementId)
        }
        bundle.putString("type", type)
        // When there is no signee, the bundle has no "BinderSigneeVO" entry. Otherwise the signee
        // is copied into a BinderSigneeVO so that Parceler can wrap it.
        if (binderSignee != null) {
            bundle.putParcelable("BinderSigneeVO", Parcels.wrap(BinderSigneeVO().also {
                it.copyFrom(binderSignee)
            }))
        }
        intent.putExtra("primary_fragment_args", bundle)
        return intent
    }

    /**
     * Returns true if any value has non-empty text. A null fieldSpecific or a null values list
     * gives false.
     */
    private fun hasFilledValue(fieldSpecific: PdfFormData.FieldSpecific?): Boolean {
        return fieldSpecific?.values?.any { !StringUtil.isEmpty(it.value) } ?: false
    }

    /**
     * Returns true only when the screen is not in edit mode, no signee owns any elements yet, and
     * at least one page has an unfilled text, choice, checkbox or radio field in its first
     * section.
     */
    private fun needsFormFilling(file: SignDocument?): Boolean {
        // If the arguments are missing, this check is false, so the method goes on to look at the
        // file.
        if (this.getArguments()?.getBoolean("e_sign_is_edit", false) == true) {
            return false
        }
        if (file != null) {
            // Once any signee has at least one element, the fields count as already converted and
            // the dialog is not offered.
            val signeeWithElements = file.orderedSignees.firstOrNull {
                (it.elementsCount) > 0
            }
            if (signeeWithElements != null) {
                return false
            }
            return file.pages.any {
                // Each page's card JSON is parsed on its own, and only the fields of section 0 are
                // looked at.
                val pdf = Gson().fromJson(it.card, PdfFormData::class.java)
                val unfilledField = pdf?.formPage?.sections?.get(0)?.fields?.find { field ->
                    (field.type == FormFieldSvgUtil.FormFieldType.FORM_FIELD_TYPE_SINGLE_TEXT.label
                            || field.type == FormFieldSvgUtil.FormFieldType.FORM_FIELD_TYPE_MULTILINE_TEXT.label
                            || field.type == FormFieldSvgUtil.FormFieldType.FORM_FIELD_TYPE_CHOICE.label
                            || field.type == FormFieldSvgUtil.FormFieldType.FORM_FIELD_TYPE_CHECKBOX.label
                            || field.type == FormFieldSvgUtil.FormFieldType.FORM_FIELD_TYPE_RADIO_BUTTON.label)
                            && (field.fieldSpecific?.checked == null && !hasFilledValue(field.fieldSpecific))
                }
                unfilledField != null
            }
        }
        return false
    }

    /**
     * Selects the signee in the strip, gives it a colour and makes it the current shape. It then
     * builds one element for each unfilled field on every page and sends them all to
     * createSignatureElements.
     */
    private fun startSigning(file: SignDocument, signee: SignatureRequest) {
        val indexOf = file.orderedSignees.indexOf(signee)
        pageAdapter.setSelectedPosition(indexOf)
        if (fillColors == null) {
            fillColors =
                ApplicationDelegate.getContext().resources.getStringArray(IntRes.signee_colors)
        }
        val colors = fillColors
        // The colour is picked round-robin by the signee's position. With 5 colours, the signee at
        // index 7 gets colors[7 % 5] = colors[2].
        val parseColor: Int = Color.parseColor(colors[indexOf % colors.size])
        // The parsed colour int is stored in pendingCount and passed to setMaxLines, and the
        // signee's initials go in message.
        signee.pendingCount = parseColor
        signee.message = ActorNameUtils.getInitials(signee.actor)
        AnnotationState.getInstance().setCurrentShape(signee)
        AnnotationState.getInstance().setMaxLines(parseColor)

        // A custom snackbar view is raised by the height of bottomLayout so that it sits above
        // that bar.
        val view = layoutInflater.inflate(LayoutRes.snackbar_layout, null)
        val layout = bottomLayout
        SnackbarUtils.showWithCustomView(layout, 0, layout.height, view)

        val pages = file.pages
        val elements = ArrayList<PageElement>()
        for (page in pages) {
            if (page.hasCard()) {
                val formData = Gson().fromJson(page.card, PdfFormData::class.java)
                // Fields go top to bottom; fields on the same row go left to right
                val sortedFields = formData?.formPage?.sections?.get(0)?.fields?.let {
                    // Both rectangles span a full width of 0 to 100, so only vertical overlap
                    // matters. Each field must have a fieldSpecific with at least one value, or
                    // the !! operators throw. For example, A with top 10 and height 5 covers 10 to
                    // 15, and B with top 12 overlaps it, so the two count as one row and the
                    // smaller left value comes first.
                    it.sortedWith { first: PdfFormData.Field, second: PdfFormData.Field ->
                        val firstRect = RectF(
                            0.0f,
                            first.fieldSpecific!!.values!![0].top,
                            100.0f,
                            first.fieldSpecific!!.values!![0].top + first.fieldSpecific!!.values!![0].height
                        )
                        val secondRect = RectF(
                            0.0f,
                            second.fieldSpecific!!.values!![0].top,
                            100.0f,
                            second.fieldSpecific!!.values!![0].top + second.fieldSpecific!!.values!![0].height
                        )
                        if (first.fieldSpecific!!.values!![0].top == second.fieldSpecific!!.values!![0].top || firstRect.intersect(
                                secondRect
                            )
                        ) {
                            // Fields on the same row are ordered by left value, and equal left
                            // values count as equal. Fields on different rows are ordered by top,
                            // with no case for equality.
                            if (first.fieldSpecific!!.values!![0].left > second.fieldSpecific!!.values!![0].left) 1 else if (first.fieldSpecific!!.values!![0].left < second.fieldSpecific!!.values!![0].left) -1 else 0
                        } else if (first.fieldSpecific!!.values!![0].top > second.fieldSpecific!!.values!![0].top) 1 else -1
                    }
                }
                sortedFields?.forEach {
                    // Skips fields that are checked (true) or already hold a value. Those fields
                    // get no element.
                    if (it.fieldSpecific!!.checked == true || hasFilledValue(it.fieldSpecific)) {
                        return@forEach
                    }
                    // A single field can produce several form fields. Each one becomes a
                    // PageElement on this page with a fresh client UUID, so the elements in the
                    // batch can be told apart before the server assigns ids.
                    FormFieldSvgUtil.createSignatureFields(it)?.forEach { formField ->
                        val pageElement = PageElement()
                        pageElement.pageId = page.id
                        pageElement.svgTag = formField.svgTag
                        pageElement.type = formField.dataType
                        pageElement.clientUuid = UUID.randomUUID().toString()
                        elements.add(pageElement)
                    }
                }
            }
        }
        // Elements from all pages are sent in one call, even when the list is empty.
        createSignatureElements(file, elements, signee)
    }

    /**
     * Moves an element, or the viewer's whole group selection, from its current signee to
     * newSignee in one batch update. A null newSignee does nothing.
     */
    private fun reassignSignee(newSignee: SignatureRequest?, elementId: String?) {
        if (newSignee != null) {
            // Builds a SignatureElement from the element id and the new signee's objectId. Its
            // signee property gives the owner the element had before the move.
            val signatureElement = SignatureElement()
            signatureElement.setId(elementId)
            signatureElement.setObjectId(newSignee.objectId)
            // When groupElements is not null, every grouped uniqueId moves. Otherwise only the
            // single element id moves.
            val selectedElements = primaryFragment.groupElements
            val list = ArrayList<SigneeElements>()
            val oldSigneeElements = SigneeElements()
            val oldSignee = signatureElement.signee
            if (oldSignee != null) {
                // Choosing the signee who already owns the element ends the call without sending a
                // request.
                if (oldSignee.id.equals(newSignee.id)) {
                    return
                }
                oldSigneeElements.signeeId = oldSignee.id
                oldSigneeElements.userId = oldSignee.actor?.userId
                val elementIds = ArrayList<String>()
                // The old signee keeps its ids minus the moved ones, and the new signee gets its
                // ids plus the moved ones. For example, if old has [a, b, c] and b moves, old
                // becomes [a, c] and new gets [..., b].
                elementIds.addAll(oldSignee.elements.map {
                    it.id
                })
                if (selectedElements != null) {
                    elementIds.removeAll(selectedElements.map {
                        it.uniqueId
                    })
                } else {
                    elementIds.remove(signatureElement.id)
                }
                oldSigneeElements.elements = elementIds
                oldSigneeElements.orderNumber = oldSignee.orderNumber
                list.add(oldSigneeElements)
            }
            val newSigneeElements = SigneeElements()
            newSigneeElements.signeeId = newSignee.id
            newSigneeElements.userId = newSignee.actor?.userId
            val elementIds = ArrayList<String>()
            elementIds.addAll(newSignee.elements.map {
                it.id
            })
            if (selectedElements != null) {
                elementIds.addAll(selectedElements.map {
                    it.uniqueId
                })
            } else {
                elementIds.add(signatureElement.id)
            }
            newSigneeElements.elements = elementIds
            newSigneeElements.orderNumber = newSignee.orderNumber
            list.add(newSigneeElements)
            // Both the old and the new signee entries go in one request, so the server receives
            // the move as a single change.
            SignatureFileService().batchUpdateSignatureSignees(
                signatureFile,
                null,
                list,
                null,
                object : ResultListener<Void?> {
                    override fun onSuccess(v: Void?) {
                        primaryFragment.showSignSuccess()
                        pageAdapter.requestRefresh()
                        Log.i("onSigneeChanged", "reassign success");
                    }

                    override fun onError2(errorCode: Int, message: String?) {
                        Log.i("onSigneeChanged", "reassign Failed");
                        SnackbarUtils.showWithOffset(
                            bottomLayout,
                            StringRes.update_failed,
                            -1,
                            bottomLayout.height
                        )
                    }
                })
        }
    }

    /**
     * Offers to turn unfilled fields into signature elements. Confirming opens the signee list in
     * convert mode with an empty element id, so no element id is sent.
     */
    private fun showConvertDialog(signatureFileVO: BinderFileVO) {
        val context = requireContext()
        MaterialAlertDialogBuilder(context)
            .setTitle(StringRes.convert_dialog_title)
            .setMessage(StringRes.convert_dialog_message)
            .setNegativeButton(StringRes.dialog_negative, null)
            .setPositiveButton(StringRes.dialog_positive) { _, _ ->
                createSignatureLauncher.launch(
                    createSignatureIntent(
                        signatureFileVO,
                        "",
                        null,
                        "type_pdf_convert_element"
                    )
                )
            }
            .show()
    }

    /**
     * The page menu is shown only when the file has more than one signee.
     */
    open val canShowPageMenu: Boolean
        get() = signatureFile.orderedSignees.size > 1

    /** Enables or disables the screen's action item together with the view that stands in for it. */
    fun setMenuEnabled(enabled: Boolean) {
        signMenuItem?.isEnabled = enabled
        signMenuItem?.actionView?.isEnabled = enabled
    }

    open fun onBackClicked(view: View?) {
        activity?.onBackPressed()
    }

    /** The signees' elements changed: the signee list is redrawn. */
    open fun onSigneesChanged(list: MutableList<Element>?) {
        pageAdapter.requestRefresh()
    }

    /**
     * Leaving the screen keeps the field being placed (as a switch of signee or Next does) and
     * drops the signees placed for assignment.
     */
    fun beforeBack() {
        // The safe call makes this do nothing when primaryFragment is null.
        if (primaryFragment?.hasPendingChanges() == true) {
            primaryFragment.savePendingChanges(null)
        }
        AnnotationState.getInstance().clearCollections()
    }

    /**
     * Readies the loaded file for a next step: its signees become the shapes to place, the first
     * one current; the viewer is at the step of placing their fields (mode 1, whose sign menu goes
     * on to the create-sign screen, which sets it back on its way out), with the file and its
     * signees' strip, whose signee picks the fields to place (once the pager shows its page).
     */
    fun prepareNext(file: SignDocument) {
        prepareSignees(file)
        AnnotationState.getInstance().setMode(1)
        // The signing start is posted to the view's queue so that it runs after the current frame.
        // If the view is already gone, nothing is posted.
        view?.post { signAndStart(file) }
    }

    /** As prepareNext, for the screen that finishes the file: the step of signing it (mode 4). */
    fun prepareFinish(file: SignDocument) {
        prepareSignees(file)
        AnnotationState.getInstance().setMode(4)
        view?.post { signAndStart(file) }
    }

    /**
     * Empties the shape collections, adds every ordered signee as a shape and makes the first one
     * current. If there are no signees, the current shape becomes null.
     */
    private fun prepareSignees(file: SignDocument) {
        val state = AnnotationState.getInstance()
        state.clearCollections()
        for (signee in file.orderedSignees) {
            state.addShape(signee)
        }
        state.setCurrentShape(file.orderedSignees.firstOrNull())
    }

    override fun onClick(view: View?) {
        super.onClick(view)
        // Reassignment targets the owner of the current element when one is selected. Otherwise it
        // targets the current shape, and in that case no element id is passed.
        if (view?.id == IdRes.reassign_button) {
            val vo = BinderFileVO()
            vo.copyFrom(signatureFile)
            val elementId = primaryFragment.currentElementId
            val signee: SignatureRequest?
            if (elementId != null) {
                val signatureElement = SignatureElement()
                signatureElement.setId(primaryFragment.currentElementId)
                signatureElement.setObjectId(signatureFile.objectId)
                signee = signatureElement.signee
            } else {
                signee = AnnotationState.getInstance().currentShape
            }
            createSignatureLauncher.launch(
                createSignatureIntent(
                    vo,
                    elementId,
                    signee,
                    "type_reassign_signee"
                )
            )
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The bar's arrow leaves the screen as its onBackClicked does, not through the viewer's Home.
        actionPanel.toolbar.setNavigationOnClickListener(::onBackClicked)
        // API 33 and later uses the typed getParcelable. Older versions use the untyped overload.
        // Parceler then unwraps the BinderFileVO.
        val binderFileVO = Parcels.unwrap<BinderFileVO>(arguments?.let {
            if (Build.VERSION.SDK_INT >= 33) it.getParcelable(
                "BinderFileVO",
                Parcelable::class.java
            ) else it.getParcelable("BinderFileVO")
        })
        // Must run before onSignatureLoaded and needsFormFilling, because both read signatureFile.
        signatureFile = binderFileVO.toSignatureFile()
        onSignatureLoaded()
        if (needsFormFilling(signatureFile)){
            showConvertDialog(binderFileVO)
        }
    }


    /**
     * A hook that runs after signatureFile is set and before the conversion check. It is empty
     * here.
     */
    open fun onSignatureLoaded() { }

    private fun onSignatureResult(result: ActivityResult?) {
        // -1 is Activity.RESULT_OK. A cancelled result, or one with no data, is ignored.
        if (result != null && result.resultCode == -1 && result.data != null) {
            val intent = result.data
            val vo: BinderSigneeVO? = Parcels.unwrap<BinderSigneeVO>(intent?.let {
                if (Build.VERSION.SDK_INT >= 33) it.getParcelableExtra(
                    "BinderSigneeVO",
                    Parcelable::class.java
                ) else it.getParcelableExtra("BinderSigneeVO")
            })
            val signee = vo?.toBinderSignee()
            val elementId = intent?.getStringExtra("element_id")
            when (intent?.getStringExtra("type")) {
                "type_pdf_convert_element" -> {
                    // Conversion uses the signee returned from the list. A null signee does
                    // nothing.
                    startConvertSigning(signee)
                }
                else -> {
                    if (StringUtil.isEmpty(elementId)) {
                        // A signee that is not found in the adapter falls back to position 0
                        // before it is selected.
                        val position = pageAdapter.indexOfItem(signee)
                        if (position == -1) {
                            0
                        } else {
                            position
                        }.also { onItemSelected(signee, it, false) }
                        primaryFragment.refreshSignatures()
                        pageAdapter.requestRefresh()
                    } else {
                        // A returned element id means an existing element changes owner, not that
                        // a signee is selected.
                        reassignSignee(signee, elementId)
                    }
                }
            }
        }
    }

    private fun startConvertSigning(signee: SignatureRequest?) {
        if (signee == null) {
            return
        }
        // Signing runs against the signee's currentSignature, not against signatureFile.
        val signFile = signee.currentSignature
        startSigning(signFile, signee)
    }

    /**
     * Saves the signee-to-element links. On success it refreshes the strip, and in the finishing
     * step it also makes the new elements signable right away.
     */
    private fun saveSigneeElements(
        file: SignDocument,
        signeeElementsList: List<SigneeElements>,
        signee: SignatureRequest
    ) {
        SignatureFileService().batchUpdateSignatureSignees(file, null, signeeElementsList, null,
            object : ResultListener<Void?> {
                override fun onSuccess(v: Void?) {
                    SnackbarUtils.showWithOffset(
                        bottomLayout,
                        StringRes.update_succeeded,
                        -1,
                        bottomLayout.height
                    )
                    pageAdapter.requestRefresh()
                    // Mode 4 is the finishing step set by prepareFinish. Only there is the signee
                    // added as a shape and are its signable elements processed, and the viewer is
                    // told its data changed only when some exist.
                    if (AnnotationState.getInstance().getMode() == 4) {
                        AnnotationState.getInstance().addShape(signee)
                        val signableElements = SignElementUtil.getSignableElements(signee)
                        if (signableElements != null) {
                            SignElementUtil.processElements(signableElements)
                            primaryFragment.onDataChanged(true)
                        }
                    }
                }

                override fun onError2(errorCode: Int, message: String?) {
                    SnackbarUtils.showWithOffset(
                        bottomLayout,
                        StringRes.update_failed,
                        -1,
                        bottomLayout.height
                    )
                }
            })
    }

}
