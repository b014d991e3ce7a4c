/*
 * A screen where the user picks one signee of a file, with the choice returned to the calling
 * activity. onViewCreated unwraps a required BinderFileVO and an optional BinderSigneeVO from the
 * arguments. It shows a warning when no signee was passed and fills a SigneeAdapter with the
 * file's ordered signees. The confirm button in the menu wraps the adapter's selection in a
 * BinderSigneeVO, echoes back element_id and type, sets RESULT_OK and finishes. The home item
 * finishes without setting a result.
 */
package esign

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.MenuProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.model.SignatureRequest
import org.parceler.Parcels
import app.res.IdRes
import app.res.LayoutRes
import app.res.MenuRes
import app.res.StringRes
import app.ui.base.BaseViewFragment
import com.google.android.material.appbar.MaterialToolbar
import com.belrazo.binder.ui.vo.BinderFileVO
import com.belrazo.binder.ui.vo.BinderSigneeVO

class SigneeListFragment : BaseViewFragment() {
    private lateinit var toolbar: MaterialToolbar
    private lateinit var recyclerView: RecyclerView
    /**
     * Assigned when the menu is created, taken from the confirm item's action view.
     */
    private var actionButton: Button? = null

    /**
     * The signee the caller passed in. Null means none was given, which shows the warning layout.
     */
    private var signee: SignatureRequest? = null

    /**
     * Created in onViewCreated. The confirm click reads its selection.
     */
    private var adapter: SigneeAdapter? = null
    private lateinit var warningLayout: View

    private fun setupToolbar() {
        // The cast requires the host to be an AppCompatActivity. The up arrow enabled here reaches
        // the menu provider as android.R.id.home.
        if (getActivity() != null) {
            (getActivity() as AppCompatActivity).setSupportActionBar(toolbar)
            (getActivity() as AppCompatActivity).getSupportActionBar()!!.setDisplayHomeAsUpEnabled(true)
        }
    }

    private fun setupMenu() {
        // Tied to the view lifecycle owner, so the provider is removed when the view is destroyed
        // and is not added twice when the view is recreated.
        requireActivity().addMenuProvider(object : MenuProvider {
            override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
                menuInflater.inflate(MenuRes.menu_signee_list, menu)
                val item = menu.findItem(IdRes.menu_confirm)
                actionButton = item.getActionView()!!.findViewById<Button?>(IdRes.btn_confirm)
                actionButton?.setText(getText(StringRes.confirm_selection))
                actionButton?.setOnClickListener(View.OnClickListener { v: View? ->
                    val resultData = Intent()

                    val vo = BinderSigneeVO()
                    // Null is passed here when no signee came in and the file had no signees, or
                    // when the adapter does not exist yet.
                    vo.copyFrom(adapter?.getSelectedSignee())

                    // Wrapped with Parceler so the result carries a Parcelable under the same key
                    // the arguments use.
                    resultData.putExtra("BinderSigneeVO", Parcels.wrap(vo))

                    val args = getArguments()
                    // Each key is copied into the result only if the arguments contain it, and its
                    // value is passed back unchanged.
                    if (args != null && args.containsKey("element_id")) {
                        resultData.putExtra("element_id", args.getString("element_id"))
                    }
                    if (args != null && args.containsKey("type")) {
                        resultData.putExtra("type", args.getString("type"))
                    }
                    getActivity()?.setResult(Activity.RESULT_OK, resultData)
                    getActivity()?.finish()
                })
            }

            override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
                when (menuItem.getItemId()) {
                    // Finishing without setResult leaves the caller with the activity's default
                    // canceled result.
                    android.R.id.home -> {
                        getActivity()?.finish()
                        return true
                    }

                    else -> return false
                }
            }
        }, getViewLifecycleOwner())
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        toolbar = view.findViewById<MaterialToolbar>(IdRes.toolbar)
        setupToolbar()
        setupMenu()

        val args = arguments
        // The typed getParcelable overload exists only from API 33 on
        val fileParcelable: Parcelable? = if (args == null) {
            null
        } else if (Build.VERSION.SDK_INT >= 33) {
            args.getParcelable("BinderFileVO", Parcelable::class.java)
        } else {
            args.getParcelable("BinderFileVO")
        }
        // The non-null cast means the arguments must carry a wrapped BinderFileVO. The signee
        // below is optional and is cast to a nullable type.
        val binderFileVO = Parcels.unwrap<Any>(fileParcelable) as BinderFileVO
        val file = binderFileVO.toSignatureFile()

        val signeeParcelable: Parcelable? = if (args == null) {
            null
        } else if (Build.VERSION.SDK_INT >= 33) {
            args.getParcelable("BinderSigneeVO", Parcelable::class.java)
        } else {
            args.getParcelable("BinderSigneeVO")
        }
        val vo = Parcels.unwrap<Any>(signeeParcelable) as BinderSigneeVO?
        if (vo != null) {
            signee = vo.toBinderSignee()
        }

        warningLayout = view.findViewById<View>(IdRes.warning_layout)
        if (signee != null) {
            warningLayout.setVisibility(View.GONE)
        } else {
            warningLayout.setVisibility(View.VISIBLE)
        }

        recyclerView = view.findViewById<RecyclerView>(IdRes.signees_recyclerview)
        recyclerView.setLayoutManager(LinearLayoutManager(requireContext()))
        adapter = SigneeAdapter(requireContext())
        recyclerView.setAdapter(adapter)

        // file!! requires toSignatureFile to return a file. The signee passed in becomes the
        // initial selection, or the first signee when none was passed.
        adapter?.updateSignees(file!!.getOrderedSignees(), signee)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(LayoutRes.fragment_signee_list, container, false)
    }

    companion object
}
