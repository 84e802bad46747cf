package accounts

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import flipboard.activities.BaseFragment
import flipboard.core.R
import flipboard.service.Account
import flipboard.service.FlipboardManager

/**
 * The accounts of other services the user connected to the app (GenericFragmentActivity type 2):
 * one row per account with the service and the name used there; tapping a row offers to disconnect
 * that service. The app's own account is listed only when [ARG_INCLUDE_APP_ACCOUNT] is set.
 */
class AccountsFragment : BaseFragment() {

    private lateinit var listView: ListView
    private lateinit var emptyView: TextView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val context = inflater.context
        emptyView = TextView(context).apply {
            setText(R.string.no_connected_accounts)
            val padding = resources.getDimensionPixelSize(R.dimen.spacing_16)
            setPadding(padding, padding, padding, padding)
        }
        listView = ListView(context).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
        return android.widget.FrameLayout(context).apply {
            addView(listView)
            addView(emptyView)
            listView.emptyView = emptyView
        }
    }

    override fun onResume() {
        super.onResume()
        showAccounts()
    }

    private fun showAccounts() {
        val includeAppAccount = arguments?.getBoolean(ARG_INCLUDE_APP_ACCOUNT, false) ?: false
        val manager = FlipboardManager.instance
        val accounts: List<Account> = manager.currentUser.accounts.values
            .filter { includeAppAccount || it.service != "flipboard" }
            .sortedBy { it.service }
        val rows = accounts.map { account ->
            val serviceName = manager.getConfigServiceOrDefault(account.service).getName() ?: account.service
            val userName = account.screenname ?: account.name
            if (userName.isNullOrBlank()) serviceName else "$serviceName · $userName"
        }
        listView.adapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1, rows)
        listView.setOnItemClickListener { _, _, position, _ ->
            val account = accounts[position]
            if (account.service != "flipboard") {
                confirmDisconnect(account, rows[position])
            }
        }
    }

    private fun confirmDisconnect(account: Account, label: String) {
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(label)
            .setMessage(R.string.disconnect_account_message)
            .setPositiveButton(R.string.disconnect_account_button) { _, _ ->
                FlipboardManager.instance.removeServiceAccount(account.service)
                showAccounts()
            }
            .setNegativeButton(R.string.cancel_button, null)
            .show()
    }

    companion object {
        private const val ARG_INCLUDE_APP_ACCOUNT = "include_app_account"

        @JvmStatic
        fun newInstance(includeAppAccount: Boolean): AccountsFragment = AccountsFragment().apply {
            arguments = Bundle().apply { putBoolean(ARG_INCLUDE_APP_ACCOUNT, includeAppAccount) }
        }
    }
}
