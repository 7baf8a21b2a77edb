/*
 * A static screen built in code that explains which health data the app reads and what it sends;
 * the back button closes it.
 */
package tw.galdanex.ro.walk;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Explains which health data the app reads and what it sends. */
public final class HealthPrivacyActivity extends Activity {
    /**
     * Builds the layout in code with no resource file; finish() returns to the previous screen.
     */
    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        LinearLayout layout=new LinearLayout(this); layout.setOrientation(LinearLayout.VERTICAL); layout.setPadding(32,48,32,32);
        TextView text=new TextView(this); text.setTextSize(17);
        text.setText("山境健行只讀取步數，用於手機上的冒險進度與體幣換算。\n\n畫面開啟時，以體能活動權限即時讀取步行感測器；背景透過Health Connect補算，按時間區段對帳，不重複計步。\n\n不讀取定位、心率或其他健康項目。手機保存累積步數與冒險進度，綁定後才批次傳送這些合計成果至山境健行服務；不傳送健康紀錄逐筆內容或Google帳號。\n\n可在Health Connect隨時撤回權限。撤回後不再新增步數，既有遊戲進度保留。");
        layout.addView(text); Button back=new Button(this); back.setText("返回"); back.setOnClickListener(v->finish()); layout.addView(back); setContentView(layout);
    }
}
