/*
 * Looks up the launcher label and icon for one package name off the UI thread, then builds a row
 * of icon-and-label items in the activity's app list view. loadAppInfo fills the two lists in the
 * background; onPostExecute reads them on the UI thread, sizes each item in dp from the screen
 * width and item count, and inflates one item per entry.
 */
package com.lanretix.familysmile.mvno.appwatch;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanretix.familysmile.mvno.R;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * アプリ一覧を表示する。
 */
final class AppListTask extends AsyncTask<String, Void, Void> {
    final AppWatchBlockActivity activity;
    /**
     * Null until loadAppInfo runs; then parallel lists, since each match adds to both, so index i
     * of each describes the same entry.
     */
    private ArrayList<Drawable> icons = null;
    private ArrayList<String> labels = null;

    AppListTask(AppWatchBlockActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    protected final Void doInBackground(String... targetApps) {
        try {
            Context context = activity.getApplicationContext();
            // Only the first argument is used. An exception, including one from calling execute
            // with no arguments, is caught and dropped; lists never created stay null and nothing
            // is drawn.
            loadAppInfo(context, targetApps[0]);
        } catch (Exception e) {
        }

        return null;
    }

    @Override
    protected final void onPostExecute(Void result) {
        // Null or empty lists leave the existing app list views untouched, because removeAllViews
        // is reached only with at least one entry.
        if (icons != null && labels != null) {
            int appCount = icons.size();
            final double appNameWidth = 100.0;

            if (appCount > 0) {
                final int gap = 10;

                // 横幅を算出
                WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                float density = activity.getResources().getDisplayMetrics().density;
                // Screen width in dp, rounded, minus a 10 dp gap: 1080 px at density 3.0 gives 360
                // dp, so controlWidth is 350.
                int controlWidth = (int) (size.x / density + 0.5F) - gap;

                // Integer division: 350 dp over 5 entries gives 70, below the 100 dp label width,
                // so the shrinking loop runs.
                int appWidth = controlWidth / appCount;

                BigDecimal calcPerWidth = new BigDecimal(String.valueOf(appWidth));
                boolean overflow;

                // 1行で表示できる範囲を算出
                if (!(calcPerWidth.doubleValue() >= appNameWidth)) {
                    // 幅が足りない場合は表示数を減らしながら幅を再計算する
                    for (BigDecimal calcItems = new BigDecimal(String.valueOf(appCount - 0.5));
                            !(calcItems.doubleValue() < 1.0);
                            calcItems = calcItems.subtract(new BigDecimal(1))) {
                        // For 5 entries the loop tries counts 4.5, 3.5, 2.5, 1.5 and stops at the
                        // first width reaching 100 dp: 350/4.5 is about 77.8, then 350/3.5 is
                        // 100.0. If none fits, the last width tried stays; with one entry the loop
                        // never runs and appWidth stays.
                        calcPerWidth = new BigDecimal(String.valueOf(controlWidth / calcItems.doubleValue()));
                        if (calcPerWidth.doubleValue() >= appNameWidth) {
                            break;
                        }
                    }
                    overflow = true;
                } else {
                    // 1行で表示可能
                    calcPerWidth = new BigDecimal(String.valueOf(appNameWidth));
                    overflow = false;
                }

                // Viewを作成
                LinearLayout col = (LinearLayout) activity.findViewById(R.id.app_list);
                col.removeAllViews();

                // Overflowing rows start at the left edge and rows that fit are centred; the cast
                // needs a FrameLayout parent.
                if (overflow) {
                    ((FrameLayout.LayoutParams) col.getLayoutParams()).gravity = Gravity.NO_GRAVITY;
                } else {
                    ((FrameLayout.LayoutParams) col.getLayoutParams()).gravity = Gravity.CENTER_HORIZONTAL;
                }

                LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                for (int i = 0; i < appCount; i++) {
                    // Each item's width turns the chosen dp back into pixels: 100 dp at density
                    // 3.0 gives 300 px.
                    View layout = inflater.inflate(R.layout.block_applist, null);

                    // 各項目幅の指定
                    layout.findViewById(R.id.app_layout).getLayoutParams().width = (int) (calcPerWidth.floatValue()
                            * density + 0.5F);

                    // イメージを表示する
                    ((ImageView) layout.findViewById(R.id.app_icon)).setImageDrawable(icons.get(i));

                    // テキストを表示する
                    TextView labelTextView = (TextView) layout.findViewById(R.id.app_name);
                    labelTextView.setText(labels.get(i));

                    // Each label gets its own global-layout listener, built from this task and
                    // that label.
                    labelTextView.getViewTreeObserver().addOnGlobalLayoutListener(
                            new TextEllipsizeListener(this, labelTextView));

                    col.addView(layout);
                }
            }
        }
    }

    /**
     * 制限対象アプリ情報を取得する。
     */
    private synchronized void loadAppInfo(Context context, String targetApps) {
        // Fresh lists on each call, so a rerun replaces entries instead of appending to them.
        icons = new ArrayList<Drawable>();
        labels = new ArrayList<String>();

        final PackageManager packageManager = context.getPackageManager();
        if (packageManager == null) {
            return;
        }

        // インストール済み一覧の取得
        List<ApplicationInfo> appList = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);

        // ランチャーから対象を取得
        final Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> resInfo = packageManager.queryIntentActivities(intent, 0);

        // A package with several launcher activities adds one entry per activity.
        for (ResolveInfo info : resInfo) {
            if (info.activityInfo.packageName.equals(targetApps)) {
                labels.add(info.loadLabel(packageManager).toString());
                icons.add(info.activityInfo.loadIcon(packageManager));
            }
        }

        // ランチャーに無い場合はインストール済み一覧から取得
        if (labels.size() == 0) {
            // Only reached when no launcher activity matched, so an app without one still shows
            // its application label and icon.
            for (ApplicationInfo applicationInfo : appList) {
                if (applicationInfo.packageName.equals(targetApps)) {
                    labels.add(applicationInfo.loadLabel(packageManager).toString());
                    icons.add(applicationInfo.loadIcon(packageManager));
                }
            }
        }
    }
}
