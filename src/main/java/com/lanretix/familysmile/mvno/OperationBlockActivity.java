/*
 * Shows the block screen when a restricted app is launched. onCreate loads the block layout,
 * clears the detail texts, hides the app-info and parent-message areas, and wires the terminate
 * button to ButtonClickListener. Pressing back finishes the screen. When the starting intent
 * carries a pkg extra, back also sends the user to the home screen and kills that package's
 * background processes.
 */
package com.lanretix.familysmile.mvno;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * 制限対象アプリ起動を止めるためのアクティビティです。
 */
public class OperationBlockActivity extends Activity {

    // パッケージ名が渡されていれば、ホーム画面に戻して
    // そのアプリのバックグラウンドプロセスを終了させます。
    final void killBlockedApp() {
        // インテントを取得して、パッケージ名を取り出します。
        Intent intent = super.getIntent();
        if (null != intent) {
            // Without a pkg extra nothing else happens here, though onBackPressed still finishes
            // the activity.
            String pkg = intent.getStringExtra("pkg");
            if (null != pkg) {
                // ホーム画面を起動します。
                moveTaskToBack(true);
                intent = new Intent(Intent.ACTION_MAIN);
                intent.addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                intent.addCategory(Intent.CATEGORY_HOME);
                super.startActivity(intent);

                // 起動を試みたアプリを終了させます。
                ActivityManager activityManager =
                        (ActivityManager)super.getSystemService(Context.ACTIVITY_SERVICE);
                // This call needs the KILL_BACKGROUND_PROCESSES permission.
                activityManager.killBackgroundProcesses(pkg);
            }
        }
    }

    @Override
    public final void onBackPressed() {
        super.onBackPressed();
        // finish only schedules the close, so killBlockedApp still runs afterwards and reads this
        // activity's intent.
        super.finish();
        killBlockedApp();
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // ブロック用のlayoutファイルを読み込みます。
        super.setContentView(R.layout.block_app);

        ((TextView)super.findViewById(R.id.message_block)).setText(R.string.block_message);
        ((TextView)super.findViewById(R.id.message_block_detail)).setText("");
        ((TextView)super.findViewById(R.id.message_block_detail_footer)).setText("");
        ((HorizontalScrollView)super.findViewById(R.id.app_info)).setVisibility(View.GONE);
        ((RelativeLayout)super.findViewById(R.id.to_parent_message_layout)).setVisibility(View.GONE);
        ((TextView)super.findViewById(R.id.message_block_to_parent)).setVisibility(View.GONE);

        ((Button)super.findViewById(R.id.button_terminate)).setOnClickListener(
                new ButtonClickListener(this, 1));
    }

}
