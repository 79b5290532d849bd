/*
 * Inflates a four-tile topic block and pairs topics 0 to 3 with tiles topic_1 to topic_4. Each
 * tile is bound through SubTopic as soon as it is created, so the whole block is ready when the
 * constructor returns.
 */
package com.elnenia.xd.user.view.home;

import android.app.Activity;
import android.view.View;

import com.elnenia.xd.user.R;
import com.elnenia.xd.user.model.Topic;

import java.util.List;

public class HomeTopic4 {

    public List<Topic> dataList;

    public View viewLayout;
    public View subTopic1Layout;
    public View subTopic2Layout;
    public View subTopic3Layout;
    public View subTopic4Layout;

    public SubTopic subTopic1;
    public SubTopic subTopic2;
    public SubTopic subTopic3;
    public SubTopic subTopic4;

    /**
     * Needs at least four topics, since each tile reads a fixed index; a shorter list makes get
     * throw IndexOutOfBoundsException.
     */
    public HomeTopic4(Activity _Activity, List<Topic> _dataList) {
        dataList = _dataList;
        viewLayout = View.inflate(_Activity, R.layout.home_topic_4, null);

        subTopic1Layout = viewLayout.findViewById(R.id.topic_1);
        subTopic1 = new SubTopic(_Activity, dataList.get(0), subTopic1Layout);

        subTopic2Layout = viewLayout.findViewById(R.id.topic_2);
        subTopic2 = new SubTopic(_Activity, dataList.get(1), subTopic2Layout);

        subTopic3Layout = viewLayout.findViewById(R.id.topic_3);
        subTopic3 = new SubTopic(_Activity, dataList.get(2), subTopic3Layout);

        subTopic4Layout = viewLayout.findViewById(R.id.topic_4);
        subTopic4 = new SubTopic(_Activity, dataList.get(3), subTopic4Layout);
    }
}
