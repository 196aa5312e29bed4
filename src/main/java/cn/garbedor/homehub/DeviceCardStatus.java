package cn.garbedor.homehub;

import android.widget.TextView;

/**
 * Runnable that refreshes the status line of a home device card, passing the captured group,
 * entity id, status view and area name to the activity.
 */
public final class DeviceCardStatus implements Runnable {
    public final NativeActivity activity;
    public final DeviceModel.Group group;
    public final String id;
    public final TextView status;
    public final String area;

    public DeviceCardStatus(NativeActivity activity, DeviceModel.Group group, String id, TextView status, String area) {
        this.activity = activity;
        this.group = group;
        this.id = id;
        this.status = status;
        this.area = area;
    }

    @Override
    public final void run() {
        this.activity.cardStatus(this.group, this.id, this.status, this.area);
    }
}
