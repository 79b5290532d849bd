/*
 * Serializable image with a start_date and an end_date stored as long values.
 */
package com.elnenia.xd.user.model;

import java.io.Serializable;

public class PicInfo implements Serializable
{

    private static final long serialVersionUID = -6944257831528477470L;
    public long start_date;
    public long end_date;
    public String image;

}
