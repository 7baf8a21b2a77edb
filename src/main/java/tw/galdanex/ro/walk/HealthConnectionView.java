/*
 * Shows a health-data connection check: the granted state of three permissions, the time of the
 * last successful read, the monthly update time and a stored message, all read from WalkStore
 * preferences. The two buttons only run the Runnables passed in by the caller, and the text
 * changes only when refresh() is called again.
 */
package tw.galdanex.ro.walk;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.format.DateUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class HealthConnectionView extends LinearLayout {
    private final WalkStore store; private final Context context; private final TextView detail;

    public HealthConnectionView(Context context, WalkStore store, Runnable update, Runnable guide) {
        super(context); this.context=context; this.store=store; setOrientation(VERTICAL);
        TextView title=new TextView(context); title.setText("健康連線檢查"); title.setTextColor(-1051396); title.setTextSize(19); addView(title);
        detail=new TextView(context); detail.setTextColor(-5654067); detail.setTextSize(13); detail.setPadding(0,12,0,12); addView(detail);
        Button button=new Button(context); button.setText("更新健康步數與同步狀態"); button.setOnClickListener(v->update.run()); addView(button);
        Button help=new Button(context); help.setText("開啟健康資料設定／連線說明"); help.setOnClickListener(v->guide.run()); addView(help); refresh();
    }

    public void refresh() {
        boolean steps=HealthSteps.permitted(context);
        // Activity recognition is a runtime permission only from Android Q; on older versions it
        // counts as granted.
        boolean activity=Build.VERSION.SDK_INT<Build.VERSION_CODES.Q || context.checkSelfPermission(Manifest.permission.ACTIVITY_RECOGNITION)==PackageManager.PERMISSION_GRANTED;
        // Background reading counts as granted only when HealthSteps reports the source available.
        boolean background=HealthSteps.available() && context.checkSelfPermission(
                "android.permission.health.READ_HEALTH_DATA_IN_BACKGROUND")==PackageManager.PERMISSION_GRANTED;
        // 0 means no read has succeeded yet.
        long last=store.preferences.getLong("healthLastSuccessfulRead",0L);
        // The first failing check decides the state, so an unsupported source hides permission
        // problems; a read 61 minutes old is reported as stale because it is past one hour.
        String state = !HealthSteps.available() ? "此手機版本不支援目前的健康資料來源" :
                !steps ? "需要允許讀取步數" :
                last==0 ? "已授權，等待第一次成功讀取" :
                System.currentTimeMillis()-last>DateUtils.HOUR_IN_MILLIS ? "步數較久未更新，請確認Google Fit已同步至Health Connect" :
                "健康步數連線正常";
        detail.setText(state+"\n\n健康步數權限："+(steps?"已允許":"未允許")
                +"\n即時步行權限："+(activity?"已允許":"未允許")
                +"\n背景讀取權限："+(background?"已允許":"未允許，開啟APP後仍可補讀")
                +"\n最後成功讀取："+CompanionCloud.stamp(last)
                +"\n本月資料更新："+CompanionCloud.stamp(store.preferences.getLong("healthMonthUpdated",0L))
                +"\n\n"+store.preferences.getString("healthMessage","等待健康資料。"));
    }
}
