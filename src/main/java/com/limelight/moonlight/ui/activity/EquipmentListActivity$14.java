package com.limelight.moonlight.ui.activity;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.limelight.LimeLog;
import com.limelight.R;
import com.limelight.moonlight.constant.DeviceConstant;
import com.limelight.moonlight.model.entity.RenewPriceOption;
import com.limelight.moonlight.service.Device.DeviceGroupService;
import com.limelight.nvstream.http.ComputerDetails;

import java.util.List;

/**
 * Handles the renew price list. The dialog's OK, radio, decrease and increase controls get their
 * listeners only here, after a non-empty list arrives.
 */
class EquipmentListActivity$14 implements DeviceGroupService.GetRenewPriceCallback {
    final EquipmentListActivity this$0;
    final Long val$deviceId;
    final TextView val$tv_renew_number_of_gold;
    /**
     * One-element arrays let the listener methods below share and mutate the selected index and
     * the quantity.
     */
    final int[] val$currentSelectedIndex;
    final int[] val$quantity;
    final TextView val$btnOk;
    final RadioGroup val$radioGroup;
    final ComputerDetails val$computer;
    final AlertDialog val$dialog;
    final Button val$btnDecrease;
    final TextView val$tvQuantity;
    final Button val$btnIncrease;

    EquipmentListActivity$14(EquipmentListActivity equipmentListActivity, Long l, TextView textView, int[] iArr, int[] iArr2, TextView textView2, RadioGroup radioGroup, ComputerDetails computerDetails, AlertDialog alertDialog, Button button, TextView textView3, Button button2) {
        this.this$0 = equipmentListActivity;
        this.val$deviceId = l;
        this.val$tv_renew_number_of_gold = textView;
        this.val$currentSelectedIndex = iArr;
        this.val$quantity = iArr2;
        this.val$btnOk = textView2;
        this.val$radioGroup = radioGroup;
        this.val$computer = computerDetails;
        this.val$dialog = alertDialog;
        this.val$btnDecrease = button;
        this.val$tvQuantity = textView3;
        this.val$btnIncrease = button2;
    }

    @Override // com.limelight.moonlight.service.Device.DeviceGroupService.GetRenewPriceCallback
    public void onSuccess(final List renewPriceList) {
        // Null and empty lists are treated alike. The user gets a toast, but the dialog is not
        // dismissed, unlike onFailure.
        if (renewPriceList == null || renewPriceList.size() == 0) {
            LimeLog.debug("[SEVERE] getPriceByDeviceId 返回空: deviceId=" + String.valueOf(this.val$deviceId));
            this.this$0.runOnUiThread(new Runnable() {
                @Override // java.lang.Runnable
                public void run() {
                    Toast.makeText(EquipmentListActivity$14.this.this$0, "获取费用信息失败", 1).show();
                }
            });
            return;
        }
        this.this$0.runOnUiThread(new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                EquipmentListActivity$14.this.lambda$onSuccess$1(renewPriceList);
            }
        });
    }

    private void lambda$onSuccess$1(final List renewPriceList) {
        // The cost shown first uses whatever index and quantity the arrays hold when the list
        // arrives.
        this.this$0.updateRenewCost(this.val$tv_renew_number_of_gold, renewPriceList, this.val$currentSelectedIndex[0], this.val$quantity[0]);
        this.val$btnOk.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View v) {
                EquipmentListActivity$14.this.lambda$onSuccess$2(renewPriceList, v);
            }
        });
        this.val$radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override // android.widget.RadioGroup.OnCheckedChangeListener
            public final void onCheckedChanged(RadioGroup radioGroup, int i) {
                EquipmentListActivity$14.this.lambda$onSuccess$3(renewPriceList, radioGroup, i);
            }
        });
        this.val$btnDecrease.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View v) {
                EquipmentListActivity$14.this.lambda$onSuccess$4(renewPriceList, v);
            }
        });
        this.val$btnIncrease.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View v) {
                EquipmentListActivity$14.this.lambda$onSuccess$5(renewPriceList, v);
            }
        });
    }

    private void lambda$onSuccess$2(List renewPriceList, View v) {
        // -1 means no radio button is checked, so no renew request is sent.
        if (this.val$radioGroup.getCheckedRadioButtonId() != -1) {
            int[] iArr = this.val$currentSelectedIndex;
            // The index is the billing type value minus one (set in the radio listener), so adding
            // one restores it: index 2 gives type 3. Index 0 is sent as BYHOUR instead.
            int billingType = iArr[0] + 1;
            if (iArr[0] == 0) {
                billingType = DeviceConstant.BillingTypes.BYHOUR.getValue();
            }
            RenewPriceOption selectedPriceOption = this.this$0.findRenewPriceByIndex(renewPriceList, this.val$currentSelectedIndex[0]);
            // A missing option or price id sends no request and leaves the dialog open, so another
            // plan can be chosen.
            if (selectedPriceOption == null || selectedPriceOption.getDevicePriceId() == null) {
                Toast.makeText(this.this$0, "该套餐暂不可续费", 0).show();
                return;
            }
            this.this$0.deviceService.reChargeOrder(this.val$quantity[0], billingType, this.val$computer.orderInfo.getOrderId(), selectedPriceOption.getDevicePriceId(), new EquipmentListActivity$14$1(this, this.val$computer, this.val$quantity));
            // The dialog closes as soon as the request is issued. The outcome is reported later by
            // toast from the callback.
            this.val$dialog.dismiss();
            return;
        }
        LimeLog.debug("[WARNING] 续费：未选择计费方式");
        Toast.makeText(this.this$0, "请先选择续费方式", 0).show();
    }

    /**
     * Every branch stores a billing type value minus one, which lookups and the OK handler use as
     * the index. An unknown id falls back to the same value as rb_hour.
     */
    private void lambda$onSuccess$3(List renewPriceList, RadioGroup group2, int checkedId) {
        if (checkedId == R.id.rb_hour) {
            this.val$currentSelectedIndex[0] = DeviceConstant.BillingTypes.TIMING.getValue() - 1;
        } else if (checkedId == R.id.rb_day) {
            this.val$currentSelectedIndex[0] = DeviceConstant.BillingTypes.BYDAY.getValue() - 1;
        } else if (checkedId == R.id.rb_week) {
            this.val$currentSelectedIndex[0] = DeviceConstant.BillingTypes.BYWEEK.getValue() - 1;
        } else if (checkedId == R.id.rb_month) {
            this.val$currentSelectedIndex[0] = DeviceConstant.BillingTypes.BYMONTH.getValue() - 1;
        } else {
            this.val$currentSelectedIndex[0] = DeviceConstant.BillingTypes.TIMING.getValue() - 1;
        }
        this.this$0.updateRenewCost(this.val$tv_renew_number_of_gold, renewPriceList, this.val$currentSelectedIndex[0], this.val$quantity[0]);
    }

    private void lambda$onSuccess$4(List renewPriceList, View v) {
        int[] iArr = this.val$quantity;
        // The quantity never drops below 1, and a click at 1 does nothing.
        if (iArr[0] > 1) {
            int i = iArr[0] - 1;
            iArr[0] = i;
            this.val$tvQuantity.setText(String.valueOf(i));
            this.this$0.updateRenewCost(this.val$tv_renew_number_of_gold, renewPriceList, this.val$currentSelectedIndex[0], this.val$quantity[0]);
        }
    }

    /**
     * There is no upper bound here: each click adds one and recalculates the cost.
     */
    private void lambda$onSuccess$5(List renewPriceList, View v) {
        int[] iArr = this.val$quantity;
        int i = iArr[0] + 1;
        iArr[0] = i;
        this.val$tvQuantity.setText(String.valueOf(i));
        this.this$0.updateRenewCost(this.val$tv_renew_number_of_gold, renewPriceList, this.val$currentSelectedIndex[0], this.val$quantity[0]);
    }

    @Override // com.limelight.moonlight.service.Device.DeviceGroupService.GetRenewPriceCallback
    public void onFailure(final String errorMsg) {
        LimeLog.debug("[SEVERE] getPriceByDeviceId 失败: deviceId=" + String.valueOf(this.val$deviceId) + ", errorMsg=" + errorMsg);
        this.this$0.runOnUiThread(new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                EquipmentListActivity$14.this.lambda$onFailure$6(errorMsg);
            }
        });
    }

    /**
     * A failed price fetch closes the dialog, because its controls were never wired.
     */
    private void lambda$onFailure$6(String errorMsg) {
        Toast.makeText(this.this$0, errorMsg, 1).show();
        this.val$dialog.dismiss();
    }
}
