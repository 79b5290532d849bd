/*
 * Inflates a three-tile topic block, binding topics 0, 1 and 2 to tiles topic_1 to topic_3 through
 * SubTopic, which loads content and sets click behaviour as each is built.
 */
package com.elnenia.xd.user.view.home;

import android.app.Activity;
import android.view.View;

import com.elnenia.xd.user.R;
import com.elnenia.xd.user.model.Topic;

import java.util.List;

public class HomeTopic3 {

    public List<Topic> dataList;

    public View viewLayout;
    public View subTopic1Layout;
    public View subTopic2Layout;
    public View subTopic3Layout;

    public SubTopic subTopic1;
    public SubTopic subTopic2;
    public SubTopic subTopic3;

    /**
     * A list with fewer than three topics makes get throw IndexOutOfBoundsException; entries past
     * the third are not shown.
     */
    public HomeTopic3(Activity _Activity, List<Topic> _dataList) {
        dataList = _dataList;
        viewLayout = View.inflate(_Activity, R.layout.home_topic_3, null);

        subTopic1Layout = viewLayout.findViewById(R.id.topic_1);
        subTopic1 = new SubTopic(_Activity, dataList.get(0), subTopic1Layout);

        subTopic2Layout = viewLayout.findViewById(R.id.topic_2);
        subTopic2 = new SubTopic(_Activity, dataList.get(1), subTopic2Layout);

        subTopic3Layout = viewLayout.findViewById(R.id.topic_3);
        subTopic3 = new SubTopic(_Activity, dataList.get(2), subTopic3Layout);
    }


}
