/*
 * Shows a dialog listing the device's Google accounts by name and passes the tapped account to the
 * listener given at construction.
 */
package ly.apps.android.connectors.google.dialogs;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import javax.inject.Inject;

import ly.apps.android.connectors.google.GoogleConnector;
import ly.apps.api.context.AbstractDialogFragment;
import ly.apps.api.services.ContextUtils;

public class AccountsDialog extends AbstractDialogFragment {

    private AccountManager accountManager;
    private AccountListener accountListener;

    public AccountsDialog(AccountManager accountManager, AccountListener accountListener) {
        this.accountManager = accountManager;
        this.accountListener = accountListener;
    }

    @Inject
    ContextUtils contextUtils;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Accounts are read each time the dialog is created, and names is built in the same order,
        // so index which picks the matching Account. With no accounts the list is empty and only
        // cancel remains.
        final Account[] accounts = accountManager.getAccountsByType(GoogleConnector.ACCOUNT_TYPE);
        CharSequence[] names = new CharSequence[accounts.length];
        for (int i = 0; i < accounts.length; i++) {
            names[i] = accounts[i].name;
        }
        // The title and cancel label come from theme strings. Tapping an item dismisses the dialog
        // and calls the listener. Cancel only dismisses, because its listener is null.
        return new AlertDialog.Builder(getActivity())
                .setTitle(contextUtils.getStringFromTheme("accounts"))
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        accountListener.onSelectedAccount(accounts[which]);
                    }
                })
                .setNegativeButton(contextUtils.getStringFromTheme("cancel"), null)
                .create();
    }

    public static interface AccountListener {
        public void onSelectedAccount(Account account);
    }
}
