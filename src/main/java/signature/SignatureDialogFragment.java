/*
 * Hosts a signature editor where the user either draws on a SignaturePad or taps one of four font
 * previews that render a name as a bitmap, then saves, clears or cancels. onCreate reads the
 * argument flags and builds the SignatureModel and the presenter. onCreateView wires the buttons
 * and previews, and onViewCreated restores the font choice and attaches the view, so the presenter
 * calls back showSignature with the file to preload. On Done, saveSignature exports the pad to a
 * file and records its path in the AnnotationState singleton or through the presenter. It then
 * finishes the host activity with a result intent carrying that path.
 */
package signature;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;

import com.github.gcacace.signaturepad.views.SignaturePad;

import java.io.File;

import app.annotation.AnnotationState;
import app.kit.ApplicationDelegate;
import app.meet3.MyProfileInteractorImpl;
import app.meet3.ResultListener;
import app.res.IdRes;
import app.res.IdResources;
import app.res.LayoutRes;
import app.signature.SignatureModel;
import app.ui.base.PresenterFragment;
import app.util4.ActorNameUtils;

public class SignatureDialogFragment extends PresenterFragment<SignaturePresenter> implements
        SignatureView, View.OnClickListener {

    private static final String TAG = SignatureDialogFragment.class.getSimpleName();

    /**
     * Built in onCreate from the data path and the initials flag; saveSignature writes the pad
     * image through it and reads back the exported file path.
     */
    private SignatureModel signatureFileManager;

    private View rootView;
    private SignaturePad signaturePad;
    private TextView fontTextOne;
    private TextView fontTextTwo;
    private TextView fontTextThree;
    private TextView fontTextFour;

    /**
     * Font resource id from the "last_font_id" argument (0 when absent), compared with each
     * preview's tag in restoreFontSelection; when it matches none, no preview is selected.
     */
    private int lastFontId;

    /**
     * Read only on first creation, when savedInstanceState is null; after recreation it stays
     * null, so showSignature uses the presenter's path instead.
     */
    private Uri tempTextSignatureUri;
    /**
     * Last bitmap rendered from a font preview, recycled before it is replaced.
     */
    private Bitmap signatureBitmap;
    /**
     * True when editing initials rather than a full signature; it picks the hyperlink slot of
     * AnnotationState instead of the placeholder, and the initials presenter calls.
     */
    private boolean initialEdit = false;
    /**
     * Set only by the Clear button; when the pad is empty on Done, it tells saveSignature to
     * delete the stored file rather than return the existing path.
     */
    private boolean drawn = false;
    /**
     * From "isAnonymous": the result lives only in AnnotationState, and saveSignature skips the
     * presenter's update and delete calls.
     */
    private boolean anonymous;

    /**
     * Path shown on open for a non-anonymous user, used by saveSignature as the fallback when the
     * placeholder is empty.
     */
    private String signaturePath;

    public SignatureDialogFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null && getArguments().getBoolean("KEY_IS_INITIAL_EDIT", false)) {
            this.initialEdit = true;
        }
        if(getArguments() != null && getArguments().getBoolean("isAnonymous",false)) {
            this.anonymous = true;
            // Marking the state filled makes the presenter's attachView take the stored-path
            // branch even when the store has no signature or initials.
            AnnotationState.getInstance().setFilled(true);
        }
        if (savedInstanceState == null) {
            tempTextSignatureUri = getTempTextSignatureUri();
        }

        lastFontId = getLastFontId();

        // The presenter must be bound here, before onViewCreated attaches the view, because
        // attachView reads the initials flag set by bindModel.
        signatureFileManager = new SignatureModel(ApplicationDelegate.getDataPath(), initialEdit);

        presenter = new SignaturePresenterImpl();
        presenter.bindModel(initialEdit);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(LayoutRes.signatureDialog, container, false);
        rootView.findViewById(IdRes.clearButton).setOnClickListener(this);
        rootView.findViewById(IdRes.cancelButton).setOnClickListener(this);
        rootView.findViewById(IdRes.doneButton).setOnClickListener(this);
        signaturePad = rootView.findViewById(IdRes.signaturePad);
        // All callbacks are empty, so drawing by hand does not set drawn; only Clear does.
        signaturePad.setOnSignedListener(new SignaturePad.OnSignedListener() {
            @Override
            public void onStartSigning() {
            }

            @Override
            public void onSigned() {
            }

            @Override
            public void onClear() {
            }
        });

        // The same name fills all four previews; when it is empty, each preview keeps the text
        // from the layout.
        String name = getDefaultName();

        fontTextOne = rootView.findViewById(IdRes.fontTextOne);
        // The tag is keyed by the view's own id and holds the font resource id; putFontId and
        // restoreFontSelection read it back with the same key.
        fontTextOne.setTag(IdRes.fontTextOne, IdResources.fontOne);
        fontTextOne.setTypeface(
                ResourcesCompat.getFont(getContext(), IdResources.fontOne));
        fontTextOne.setOnClickListener(this);
        if (!TextUtils.isEmpty(name)) {
            fontTextOne.setText(name);
        }

        fontTextTwo = rootView.findViewById(IdRes.fontTextTwo);
        fontTextTwo.setTag(IdRes.fontTextTwo, IdResources.fontTwo);
        fontTextTwo.setTypeface(
                ResourcesCompat.getFont(getContext(), IdResources.fontTwo));
        fontTextTwo.setOnClickListener(this);
        if (!TextUtils.isEmpty(name)) {
            fontTextTwo.setText(name);
        }

        fontTextThree = rootView.findViewById(IdRes.fontTextThree);
        fontTextThree.setTag(IdRes.fontTextThree, IdResources.fontThree);
        fontTextThree.setTypeface(
                ResourcesCompat.getFont(getContext(), IdResources.fontThree));
        fontTextThree.setOnClickListener(this);
        if (!TextUtils.isEmpty(name)) {
            fontTextThree.setText(name);
        }

        fontTextFour = rootView.findViewById(IdRes.fontTextFour);
        fontTextFour.setTag(IdRes.fontTextFour, IdResources.fontFour);
        fontTextFour.setTypeface(
                ResourcesCompat.getFont(getContext(), IdResources.fontFour));
        fontTextFour.setOnClickListener(this);
        if (!TextUtils.isEmpty(name)) {
            fontTextFour.setText(name);
        }

        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Runs here because it needs the tags set in onCreateView; it only highlights a preview
        // and does not render it on the pad.
        restoreFontSelection();

        // Attached last, so the showSignature callback finds the pad already set up.
        presenter.attachView(this);
    }


    /**
     * Disabling the pad keeps hand drawing from being mixed into the rendered name; the previous
     * bitmap is recycled first.
     */
    private void renderTextSignature(String text, Typeface typeface) {
        if (signatureBitmap != null) {
            signatureBitmap.recycle();
            signatureBitmap = null;
        }
        signatureBitmap = SignatureModel.createTextBitmap(text, typeface);
        signaturePad.setEnabled(false);
        signaturePad.setSignatureBitmap(signatureBitmap);
    }

    /**
     * Priority is the "full_name" argument, then the profile status message, then the fallback
     * name from the profile config; for example, with no arguments and an empty status, the
     * fallback name is used.
     */
    private String getDefaultName() {
        String statusMessage = MyProfileInteractorImpl.getInstance().getStatusMessage();
        String name = statusMessage;
        if (TextUtils.isEmpty(statusMessage)) {
            name = ActorNameUtils.getFallbackName(
                    MyProfileInteractorImpl.getInstance().getConfig());
        }

        if (getArguments() == null) {
            return name;
        }
        String fullName = getArguments().getString("full_name");
        if (TextUtils.isEmpty(fullName)) {
            return name;
        }
        return fullName;
    }

    private int getLastFontId() {
        if (getArguments() == null) {
            return 0;
        }
        return getArguments().getInt("last_font_id", 0);
    }

    private Uri getTempTextSignatureUri() {
        if (getArguments() == null) {
            return null;
        }
        return getArguments().getParcelable("temp_text_signature_uri");
    }

    /**
     * saveSignature maps this to the form type it passes on: 10 when a font preview is selected,
     * 20 for a drawn signature.
     */
    private boolean isFontSelected() {
        return fontTextOne.isSelected()
                || fontTextTwo.isSelected()
                || fontTextThree.isSelected()
                || fontTextFour.isSelected();
    }

    /**
     * Adds "font_id" for the first selected preview only; with none selected the intent gets no
     * font extra.
     */
    private void putFontId(Intent intent) {
        if (fontTextOne.isSelected()) {
            intent.putExtra("font_id", (Integer) fontTextOne.getTag(IdRes.fontTextOne));
        } else if (fontTextTwo.isSelected()) {
            intent.putExtra("font_id", (Integer) fontTextTwo.getTag(IdRes.fontTextTwo));
        } else if (fontTextThree.isSelected()) {
            intent.putExtra("font_id", (Integer) fontTextThree.getTag(IdRes.fontTextThree));
        } else if (fontTextFour.isSelected()) {
            intent.putExtra("font_id", (Integer) fontTextFour.getTag(IdRes.fontTextFour));
        }
    }

    /**
     * Selects the preview whose id equals viewId and deselects the rest; -1 matches none, clearing
     * all four.
     */
    private void selectFont(int viewId) {
        fontTextOne.setSelected(viewId == IdRes.fontTextOne);
        fontTextTwo.setSelected(viewId == IdRes.fontTextTwo);
        fontTextThree.setSelected(viewId == IdRes.fontTextThree);
        fontTextFour.setSelected(viewId == IdRes.fontTextFour);
    }

    /**
     * The first preview whose font tag equals lastFontId wins; with no match, every preview is
     * deselected.
     */
    private void restoreFontSelection() {
        if ((int) fontTextOne.getTag(IdRes.fontTextOne) == lastFontId) {
            selectFont(IdRes.fontTextOne);
        } else if ((int) fontTextTwo.getTag(IdRes.fontTextTwo) == lastFontId) {
            selectFont(IdRes.fontTextTwo);
        } else if ((int) fontTextThree.getTag(IdRes.fontTextThree) == lastFontId) {
            selectFont(IdRes.fontTextThree);
        } else if ((int) fontTextFour.getTag(IdRes.fontTextFour) == lastFontId) {
            selectFont(IdRes.fontTextFour);
        } else {
            selectFont(-1);
        }
    }

    /**
     * The pad is disabled even for an empty path, so the shown image can only be replaced through
     * Clear or a font preview.
     */
    private void showSignatureFile(String filePath) {
        signaturePad.setEnabled(false);
        if (!TextUtils.isEmpty(filePath)) {
            signaturePad.setSignatureBitmap(BitmapFactory.decodeFile(filePath));
        }
    }

    private void showEmptyState() {
    }

    /**
     * The temp URI takes priority over the presenter's path. For anonymous users the file is shown
     * only when AnnotationState holds a placeholder. Only the non-anonymous branch records
     * signaturePath.
     */
    @Override
    public void showSignature(String filePath) {
        if (tempTextSignatureUri != null) {
            showSignatureFile(tempTextSignatureUri.getPath());
        } else if(anonymous) {
            if(TextUtils.isEmpty(AnnotationState.getInstance().getPlaceholder())) {
                showEmptyState();
            } else {
                showSignatureFile(filePath);
            }
        }else {
            if (TextUtils.isEmpty(filePath)) {
                showEmptyState();
            } else {
                signaturePath = filePath;
                showSignatureFile(filePath);
            }
        }
    }

    /**
     * Closes the editor by finishing the host activity, so any result must be set before this
     * call.
     */
    protected void dismiss() {
        getHostActivity().finish();
    }

    /**
     * A non-empty pad is exported and stored. An empty, untouched pad returns the existing path. A
     * pad emptied by Clear deletes the stored signature or initials and returns an empty path.
     */
    protected void saveSignature() {
        if (!signaturePad.isEmpty()) {
            Bitmap bitmap = signaturePad.getTransparentSignatureBitmap();
            signatureFileManager.saveSignatureImage(bitmap);
            String exportPath = signatureFileManager.exportSignatureFile();
            if (!TextUtils.isEmpty(exportPath)) {
                File exportFile = new File(exportPath);
                if (exportFile.isFile() && exportFile.exists()) {
                    // Initials go to the hyperlink slot when the state is filled, otherwise to the
                    // presenter. Signatures go to the placeholder slot when anonymous, otherwise
                    // to the presenter with form type 10 or 20.
                    if(initialEdit) {
                        if(AnnotationState.getInstance().isFilled()) {
                            AnnotationState.getInstance().setHyperlink(exportPath);
                        }else   {
                            presenter.updateUserInitials(exportPath);
                        }
                    }else   {
                        if(anonymous) {
                            AnnotationState.getInstance().setPlaceholder(exportPath);
                        }else   {
                            presenter.updateUserSignature(exportPath, isFontSelected() ? 10 : 20);
                        }
                    }
                    // The result is set only when the exported file exists; otherwise the activity
                    // finishes without setting a result here.
                    final Intent result = new Intent();
                    result.putExtra("KEY_SIGN_FILE_PATH", exportPath);
                    putFontId(result);
                    getHostActivity().setResult(Activity.RESULT_OK, result);
                }
            }
            // Dismisses straight away, so any presenter update finishes after the editor has
            // closed.
            dismiss();
        } else {
            final Intent result = new Intent();
            // Without Clear, an empty pad means nothing was drawn, so the current path is
            // returned: the hyperlink for initials, else the placeholder, falling back to
            // signaturePath.
            if (!drawn) {
                String exportPath;
                if (initialEdit) {
                    exportPath = AnnotationState.getInstance().getHyperlink();
                } else {
                    exportPath = AnnotationState.getInstance().getPlaceholder();
                    if (TextUtils.isEmpty(exportPath)) {
                        exportPath = signaturePath;
                    }
                }
                result.putExtra("KEY_SIGN_FILE_PATH", exportPath);
                getHostActivity().setResult(Activity.RESULT_OK, result);
                dismiss();
            } else {
                // For a signed-in user the server copy is deleted first, and the editor closes
                // only in onSuccess.
                if(!anonymous) {
                    ResultListener<Void> listener = new ResultListener<Void>() {
                        @Override
                        public void onSuccess(Void body) {
                            if (initialEdit) {
                                AnnotationState.getInstance().setHyperlink(null);
                            } else {
                                AnnotationState.getInstance().setPlaceholder(null);
                            }
                            // An empty path tells the caller the signature or initials were
                            // cleared.
                            result.putExtra("KEY_SIGN_FILE_PATH", "");
                            getHostActivity().setResult(Activity.RESULT_OK, result);
                            dismiss();
                        }

                        @Override
                        public void onError2(int errorCode, String errorMessage) {

                        }
                    };
                    if (initialEdit) {

                        presenter.deleteInitials2(listener);
                    } else {
                        presenter.deleteSignature2(listener);
                    }
                } else {
                    // Anonymous results exist only in AnnotationState, so clearing the slot and
                    // closing happen immediately.
                    if (initialEdit) {
                        AnnotationState.getInstance().setHyperlink(null);
                    } else {
                        AnnotationState.getInstance().setPlaceholder(null);
                    }
                    result.putExtra("KEY_SIGN_FILE_PATH", "");
                    getHostActivity().setResult(Activity.RESULT_OK, result);
                    dismiss();
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == IdRes.cancelButton) {
            dismiss();
        } else if (id == IdRes.doneButton) {
            saveSignature();
        } else if (id == IdRes.clearButton) {
            // Marks the pad as deliberately cleared, re-enables drawing after a shown file or font
            // disabled it, and drops any font selection.
            drawn = true;
            signaturePad.setEnabled(true);
            selectFont(-1);
            signaturePad.clear();
        } else if (id == IdRes.fontTextOne) {
            // Each preview tap selects that preview and draws its text onto the pad in the
            // preview's own typeface.
            selectFont(id);
            renderTextSignature(fontTextOne.getText().toString(),
                    fontTextOne.getTypeface());
        } else if (id == IdRes.fontTextTwo) {
            selectFont(id);
            renderTextSignature(fontTextTwo.getText().toString(),
                    fontTextTwo.getTypeface());
        } else if (id == IdRes.fontTextThree) {
            selectFont(id);
            renderTextSignature(fontTextThree.getText().toString(),
                    fontTextThree.getTypeface());
        } else if (id == IdRes.fontTextFour) {
            selectFont(id);
            renderTextSignature(fontTextFour.getText().toString(),
                    fontTextFour.getTypeface());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
