/*
 * Hosts two tabs in a ViewPager2, the folder list and account info, titled through
 * TabLayoutMediator by position. TemplatesPagerAdapter creates DSFoldersFragment with this
 * fragment's arguments at position 0 and DocuSignAccountFragment at position 1, and both tabs
 * share the activity-scoped view model.
 */
package docusign

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.talmelor.pestdaily.R
import app.ui.base.BaseViewFragment
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

class DSTemplatesFragment : BaseViewFragment() {
    companion object {
        fun newInstance(): DSTemplatesFragment {
            // Always attaches a bundle, even an empty one, so arguments is non-null when forwarded
            // to DSFoldersFragment.
            val args = Bundle()
            val fragment = DSTemplatesFragment()
            fragment.arguments = args
            return fragment
        }
    }

    private lateinit var viewModel: DSTemplateListViewModel
    private lateinit var tabLayout: TabLayout
    private lateinit var viewPager: ViewPager2
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fg_docusigns_templates, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Same activity-scoped instance that DSFoldersFragment observes.
        viewModel =
            ViewModelProvider(requireActivity()).get(DSTemplateListViewModel::class.java)
        tabLayout = view.findViewById(R.id.tabs)
        viewPager = view.findViewById(R.id.view_pager)

        // Built on the activity, so the page fragments are managed by the activity's
        // FragmentManager rather than this fragment's child manager.
        val adapter = TemplatesPagerAdapter(requireActivity(), arguments)
        viewPager.adapter = adapter
        // attach must come after the adapter is set, since the mediator needs the pager's adapter
        // to build tabs.
        TabLayoutMediator(tabLayout, viewPager) { tab, position ->
            when (position) {
                0 -> tab.text = getString(R.string.docu_templates)
                1 -> tab.text = getString(R.string.docu_toolbar_acc_info)
            }
        }.attach()
    }

    class TemplatesPagerAdapter(
        fragmentActivity: FragmentActivity,
        private val args: Bundle?
    ) : FragmentStateAdapter(fragmentActivity) {
        /**
         * Must match the positions handled in createFragment and the tab titles above.
         */
        override fun getItemCount(): Int = 2

        override fun createFragment(position: Int): Fragment {
            // Position 0 gives the folder list with the forwarded bundle; any other position gives
            // the account page.
            return if (position == 0) {
                DSFoldersFragment.newInstance(args)
            } else {
                DocuSignAccountFragment()
            }
        }

    }
}
