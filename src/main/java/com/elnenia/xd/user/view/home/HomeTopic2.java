/*
 * Inflates a two-tile topic block and binds the first two topics of the list to its tiles through
 * SubTopic.
 */
package com.elnenia.xd.user.view.home;

import android.app.Activity;
import android.view.View;

import com.elnenia.xd.user.R;
import com.elnenia.xd.user.model.Topic;

import java.util.List;

public class HomeTopic2 {

    public List<Topic> dataList;

    public View viewLayout;
    public View subTopic1Layout;
    public View subTopic2Layout;

    public SubTopic subTopic1;
    public SubTopic subTopic2;

    /**
     * The list needs at least two entries, or get throws IndexOutOfBoundsException; extra entries
     * are ignored.
     */
    public HomeTopic2(Activity _Activity, List<Topic> _dataList) {
        dataList = _dataList;
        viewLayout = View.inflate(_Activity, R.layout.home_topic_2, null);

        subTopic1Layout = viewLayout.findViewById(R.id.topic_1);
        subTopic1 = new SubTopic(_Activity, dataList.get(0), subTopic1Layout);

        subTopic2Layout = viewLayout.findViewById(R.id.topic_2);
        subTopic2 = new SubTopic(_Activity, dataList.get(1), subTopic2Layout);
    }
}
