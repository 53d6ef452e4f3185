/*
 * Handles the answer from the mobile-network prompt that InsertUndActivity.showNetworkDialog
 * opens. It passes the confirm flag unchanged to handleAdOrder, then closes the activity when it
 * shows only one ad.
 */
package com.renvanex.display.und.activity;

import android.app.Dialog;

import com.renvanex.display.und.managers.AdOrderManager;
import com.renvanex.display.und.views.CommomDialog;
import com.renvanex.display.und.vo.AdOrderInfo;

final class NetworkConfirmListener implements CommomDialog.OnCloseListener {
    final InsertUndActivity activity;
    final AdOrderInfo info;

    NetworkConfirmListener(InsertUndActivity activity, AdOrderInfo info) {
        this.activity = activity;
        this.info = info;
    }

    @Override
    public void onClick(Dialog dialog, boolean confirm) {
        // Unlike DownloadConfirmListener, this does not check confirm, so a false answer still
        // reaches handleAdOrder.
        AdOrderManager.getInstance().handleAdOrder(info, confirm);
        if (activity.adOrderInfos != null &&
            activity.adOrderInfos.size() == 1) {
            activity.finish();
        }
    }

    @Override
    public void onClickCancel() {
    }
}
