/*
 * Receives the renewal price list for one device and, on the UI thread, wires the renewal dialog's
 * controls to it. The selection index and the quantity live in one-element arrays shared with the
 * code that built the dialog, so every listener reads and writes the same cells. Each change
 * recomputes the shown cost through updateRenewCost. The OK button checks the choice and sends
 * reChargeOrder. A null or empty list only shows a toast and leaves the controls unwired, and a
 * fetch failure shows the error and dismisses the dialog.
 */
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

class EquipmentListActivity$14 implements DeviceGroupService.GetRenewPriceCallback {
    final EquipmentListActivity activity;
    final Long deviceId;
    final TextView tv_renew_number_of_gold;
    /**
     * currentSelectedIndex[0] holds a zero-based price-list index taken from the checked radio
     * button. quantity[0] holds the number of billing units, which the decrease button never
     * lowers below 1.
     */
    final int[] currentSelectedIndex;
    final int[] quantity;
    final TextView btnOk;
    final RadioGroup radioGroup;
    final ComputerDetails computer;
    final AlertDialog dialog;
    final Button btnDecrease;
    final TextView tvQuantity;
    final Button btnIncrease;

    EquipmentListActivity$14(EquipmentListActivity activity, Long deviceId, TextView tv_renew_number_of_gold, int[] currentSelectedIndex, int[] quantity, TextView btnOk, RadioGroup radioGroup, ComputerDetails computer, AlertDialog dialog, Button btnDecrease, TextView tvQuantity, Button btnIncrease) {
        this.activity = activity;
        this.deviceId = deviceId;
        this.tv_renew_number_of_gold = tv_renew_number_of_gold;
        this.currentSelectedIndex = currentSelectedIndex;
        this.quantity = quantity;
        this.btnOk = btnOk;
        this.radioGroup = radioGroup;
        this.computer = computer;
        this.dialog = dialog;
        this.btnDecrease = btnDecrease;
        this.tvQuantity = tvQuantity;
        this.btnIncrease = btnIncrease;
    }

    @Override // com.limelight.moonlight.service.Device.DeviceGroupService.GetRenewPriceCallback
    public void onSuccess(final List renewPriceList) {
        // A null list and an empty list both stop here, so OK, the radio group and the quantity
        // buttons do not get the listeners below.
        if (renewPriceList == null || renewPriceList.size() == 0) {
            LimeLog.debug("[SEVERE] getPriceByDeviceId 返回空: deviceId=" + String.valueOf(this.deviceId));
            this.activity.runOnUiThread(new Runnable() {
                @Override // java.lang.Runnable
                public void run() {
                    Toast.makeText(EquipmentListActivity$14.this.activity, "获取费用信息失败", Toast.LENGTH_LONG).show();
                }
            });
            return;
        }
        this.activity.runOnUiThread(new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                EquipmentListActivity$14.this.wireControls(renewPriceList);
            }
        });
    }

    private void wireControls(final List renewPriceList) {
        // Shows the cost for the starting selection and quantity before the user touches anything.
        this.activity.updateRenewCost(this.tv_renew_number_of_gold, renewPriceList, this.currentSelectedIndex[0], this.quantity[0]);
        this.btnOk.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View v) {
                EquipmentListActivity$14.this.renew(renewPriceList, v);
            }
        });
        this.radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override // android.widget.RadioGroup.OnCheckedChangeListener
            public final void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                EquipmentListActivity$14.this.selectBillingType(renewPriceList, radioGroup, checkedId);
            }
        });
        this.btnDecrease.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View v) {
                EquipmentListActivity$14.this.decreaseQuantity(renewPriceList, v);
            }
        });
        this.btnIncrease.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View v) {
                EquipmentListActivity$14.this.increaseQuantity(renewPriceList, v);
            }
        });
    }

    private void renew(List renewPriceList, View v) {
        // -1 is RadioGroup's value for no checked button, and it is the only case that gets the
        // choose-a-plan toast.
        if (this.radioGroup.getCheckedRadioButtonId() != -1) {
            // selectBillingType stores an enum value minus one, so adding one gets that value
            // back: for example, index 2 sends billingType 3. Only index 0 is replaced by the
            // BYHOUR value instead.
            int billingType = this.currentSelectedIndex[0] + 1;
            if (this.currentSelectedIndex[0] == 0) {
                billingType = DeviceConstant.BillingTypes.BYHOUR.getValue();
            }
            RenewPriceOption selectedPriceOption = this.activity.findRenewPriceByIndex(renewPriceList, this.currentSelectedIndex[0]);
            // A missing option or a missing devicePriceId stops here with the dialog still open,
            // so the user can pick another plan.
            if (selectedPriceOption == null || selectedPriceOption.getDevicePriceId() == null) {
                Toast.makeText(this.activity, "该套餐暂不可续费", Toast.LENGTH_SHORT).show();
                return;
            }
            this.activity.deviceService.reChargeOrder(this.quantity[0], billingType, this.computer.orderInfo.getOrderId(), selectedPriceOption.getDevicePriceId(), new EquipmentListActivity$14$1(this, this.computer, this.quantity));
            // The dialog closes as soon as the request is sent, and the callback reports the
            // outcome later with toasts.
            this.dialog.dismiss();
            return;
        }
        LimeLog.debug("[WARNING] 续费：未选择计费方式");
        Toast.makeText(this.activity, "请先选择续费方式", Toast.LENGTH_SHORT).show();
    }

    private void selectBillingType(List renewPriceList, RadioGroup group, int checkedId) {
        if (checkedId == R.id.rb_hour) {
            // Each branch stores the enum value minus one, which matches the index that renew
            // turns back into a billing type.
            this.currentSelectedIndex[0] = DeviceConstant.BillingTypes.TIMING.getValue() - 1;
        } else if (checkedId == R.id.rb_day) {
            this.currentSelectedIndex[0] = DeviceConstant.BillingTypes.BYDAY.getValue() - 1;
        } else if (checkedId == R.id.rb_week) {
            this.currentSelectedIndex[0] = DeviceConstant.BillingTypes.BYWEEK.getValue() - 1;
        } else if (checkedId == R.id.rb_month) {
            this.currentSelectedIndex[0] = DeviceConstant.BillingTypes.BYMONTH.getValue() - 1;
        } else {
            // An unrecognised button id falls back to the same index as rb_hour.
            this.currentSelectedIndex[0] = DeviceConstant.BillingTypes.TIMING.getValue() - 1;
        }
        this.activity.updateRenewCost(this.tv_renew_number_of_gold, renewPriceList, this.currentSelectedIndex[0], this.quantity[0]);
    }

    private void decreaseQuantity(List renewPriceList, View v) {
        // Taps at 1 or below are ignored. For example, 2 becomes 1, and further taps change
        // nothing.
        if (this.quantity[0] > 1) {
            this.quantity[0]--;
            this.tvQuantity.setText(String.valueOf(this.quantity[0]));
            this.activity.updateRenewCost(this.tv_renew_number_of_gold, renewPriceList, this.currentSelectedIndex[0], this.quantity[0]);
        }
    }

    private void increaseQuantity(List renewPriceList, View v) {
        // Each tap adds one and refreshes both the count text and the cost.
        this.quantity[0]++;
        this.tvQuantity.setText(String.valueOf(this.quantity[0]));
        this.activity.updateRenewCost(this.tv_renew_number_of_gold, renewPriceList, this.currentSelectedIndex[0], this.quantity[0]);
    }

    @Override // com.limelight.moonlight.service.Device.DeviceGroupService.GetRenewPriceCallback
    public void onFailure(final String errorMsg) {
        LimeLog.debug("[SEVERE] getPriceByDeviceId 失败: deviceId=" + String.valueOf(this.deviceId) + ", errorMsg=" + errorMsg);
        this.activity.runOnUiThread(new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                EquipmentListActivity$14.this.showFailure(errorMsg);
            }
        });
    }

    private void showFailure(String errorMsg) {
        Toast.makeText(this.activity, errorMsg, Toast.LENGTH_LONG).show();
        // The dialog is dismissed right after the error toast, because without prices its controls
        // are never wired.
        this.dialog.dismiss();
    }
}
