/*
 * Handles the answer from the download-confirm dialog that InsertUndActivity shows. On
 * confirmation it reads the current network type from NetWorkManager. It then either hands the ad
 * order to AdOrderManager at once or defers to the activity's mobile-network prompt.
 */
package com.renvanex.display.und.activity;

import android.app.Dialog;
import android.widget.Toast;

import com.renvanex.display.und.R;
import com.renvanex.display.und.managers.AdOrderManager;
import com.renvanex.display.und.managers.NetWorkManager;
import com.renvanex.display.und.views.CommomDialog;
import com.renvanex.display.und.vo.AdOrderInfo;

final class DownloadConfirmListener implements CommomDialog.OnCloseListener {
    final InsertUndActivity activity;
    final AdOrderInfo info;

    DownloadConfirmListener(InsertUndActivity activity, AdOrderInfo info) {
        this.activity = activity;
        this.info = info;
    }

    @Override
    public void onClick(Dialog dialog, boolean confirm) {
        // A declined prompt does nothing, and onClickCancel is empty as well.
        if (confirm) {
            switch (NetWorkManager.getInstance().networkType) {
                // Type 0 still queues the order, then warns with a long toast.
                case 0:
                    AdOrderManager.getInstance().handleAdOrder(info, false);
                    Toast.makeText(activity, activity.getString(
                        R.string.union_ad_wifi_auto_download_no_network), Toast.LENGTH_LONG
                    ).show();
                    break;
                case 1:
                case 2:
                    AdOrderManager.getInstance().handleAdOrder(info, false);
                    break;
                // Types 3 to 5 open the second prompt, whose NetworkConfirmListener makes the
                // final handleAdOrder call.
                case 3:
                case 4:
                case 5:
                    activity.showNetworkDialog(info);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onClickCancel() {
    }
}
