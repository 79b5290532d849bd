/*
 * Serializable day with its date and a list of time strings; PreSubmitOrder keeps a list of these.
 */
package com.elnenia.xd.user.model;

import java.io.Serializable;
import java.util.ArrayList;

public class ExpressTime implements Serializable
{
    public String day = "";
    public String date = "";
    public ArrayList<String> times = new ArrayList<String>();
}
