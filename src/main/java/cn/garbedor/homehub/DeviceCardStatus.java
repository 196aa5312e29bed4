package cn.garbedor.homehub;

import android.widget.TextView;

/**
 * Runnable that passes the captured group, strings and text view to the activity method, in
 * constructor order.
 */
public final class DeviceCardStatus implements Runnable {
    public final NativeActivity f$0;
    public final DeviceModel.Group f$1;
    public final String f$2;
    public final TextView f$3;
    public final String f$4;

    public DeviceCardStatus(NativeActivity activity, DeviceModel.Group group, String first, TextView view, String second) {
        this.f$0 = activity;
        this.f$1 = group;
        this.f$2 = first;
        this.f$3 = view;
        this.f$4 = second;
    }

    @Override
    public final void run() {
        this.f$0._lambda$deviceCard$59$cn_garbedor_homehub_NativeActivity(this.f$1, this.f$2, this.f$3, this.f$4);
    }
}
