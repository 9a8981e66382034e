// Stand-in for the 穿山甲 content SDK, the short-drama content service and player that no
// registry serves. It is not a rebuild: each widget is a plain view naming the kind asked for.
package contentsdk;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public final class ContentSdk {
    public static View createWidget(Context context, String kind) {
        TextView view = new TextView(context);
        view.setText("内容组件：" + kind);
        view.setTextSize(16);
        // Grey reads on the black home tab and on the light tabs alike.
        view.setTextColor(0xff808080);
        view.setGravity(Gravity.CENTER);
        return view;
    }
}
