/*
 * Inflates a four-slot category row and keeps its views in parallel arrays indexed 0 to 3, holding
 * a clickable container, an icon and a name per slot. The holder only looks views up; callers fill
 * images, text and click listeners through the public arrays.
 */
package com.elnenia.xd.user.view.home;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnenia.xd.user.R;

public class HomeClassView {

    public Context context;
    public View viewLayout;
    public View[] clickLayouts;
    public ImageView[] imageViews;
    public TextView[] textViews;

    public HomeClassView(Context _context) {
        context = _context;
        viewLayout = View.inflate(context, R.layout.home_class, null);
        // The three arrays share one index, so slot i is clickLayouts[i], imageViews[i] and
        // textViews[i].
        clickLayouts = new View[4];
        imageViews = new ImageView[4];
        textViews = new TextView[4];

        clickLayouts[0] = viewLayout.findViewById(R.id.home_class_1);
        clickLayouts[1] = viewLayout.findViewById(R.id.home_class_2);
        clickLayouts[2] = viewLayout.findViewById(R.id.home_class_3);
        clickLayouts[3] = viewLayout.findViewById(R.id.home_class_4);

        imageViews[0] = (ImageView)viewLayout.findViewById(R.id.home_class_image_1);
        imageViews[1] = (ImageView)viewLayout.findViewById(R.id.home_class_image_2);
        imageViews[2] = (ImageView)viewLayout.findViewById(R.id.home_class_image_3);
        imageViews[3] = (ImageView)viewLayout.findViewById(R.id.home_class_image_4);

        textViews[0] = (TextView)viewLayout.findViewById(R.id.home_class_name_1);
        textViews[1] = (TextView)viewLayout.findViewById(R.id.home_class_name_2);
        textViews[2] = (TextView)viewLayout.findViewById(R.id.home_class_name_3);
        textViews[3] = (TextView)viewLayout.findViewById(R.id.home_class_name_4);
    }
}
